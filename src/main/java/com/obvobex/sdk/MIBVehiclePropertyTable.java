package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Vehicle value table class.
 *
 */
public class MIBVehiclePropertyTable extends Hashtable<MIBVehicle.Property, Object> {

    /**
     * Returns the list of vehicle values.
     *
     * @return A list of vehicle values
     */
    public List<Object> getValues() {
        return new ArrayList<>(values());
    }

    /**
     * Converts vehicle properties table to a JSON object.
     *
     * @return JSON object of the table.
     */
    public JSONObject toJSON()  {
        JSONObject internalJSON =  new JSONObject();
        // Keys are written by enum name. A value the JSON library rejects is skipped silently, so
        // the output can hold fewer entries than the table.
        for (Iterator<MIBVehicle.Property> iter = keySet().iterator(); iter.hasNext(); ) {
            MIBVehicle.Property key = iter.next();
            try {
                internalJSON.put(key.name(),this.get(key));
            } catch (Exception e) {

            }
        }
        return internalJSON;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

}
