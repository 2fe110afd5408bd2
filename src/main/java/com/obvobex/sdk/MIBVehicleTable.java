/*
 * Keeps vehicles in a Hashtable keyed by each vehicle's own vehicle key, so adding a vehicle
 * through put(MIBVehicle) replaces any earlier entry with that key. copy and
 * getVehiclesAtProximity build new tables through the same put. The new tables hold the same
 * vehicle objects, not duplicates. lookForVehicleWithCidpu scans the values one by one, and toJSON
 * nests each vehicle's own JSON under its key.
 */
package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Vehicle table class.
 *
 */
public class MIBVehicleTable extends Hashtable<String, MIBVehicle>{


    /*-------------------
      -- Private methods
      ------------------- */
    private String keyFor(MIBVehicle vehicle) {
        MIBLog.logEnter("MIBVehicleTable");
        // The key comes from the vehicle itself. A null key would make Hashtable.put throw
        // NullPointerException.
        return vehicle.getVehicleKey();
    }

    /**
     * Shallow copy: the new table is separate, but its entries are the same vehicle objects, so a
     * change to a vehicle shows in both tables.
     */
    MIBVehicleTable copy(){
        List<MIBVehicle> vehiclesList = getValues();
        MIBVehicleTable result = new MIBVehicleTable();
        for (MIBVehicle vehicle : vehiclesList) {
            result.put(vehicle);
        }
        return result;
    }

    /*-------------------
     - Package methods
     ------------------- */
    List<String> getKeys()
    {
        return new ArrayList<>(keySet());
    }

    /*-------------------
     - Public methods
     ------------------- */

    //retrieve the vehicles list from table and returns it
    public List<MIBVehicle> getValues() {
        return new ArrayList<>(values());
    }


    //dedicated method to retrieve vehicles are at proximity
    public MIBVehicleTable getVehiclesAtProximity(){
        final String methodName="getVehiclesAtProximity";
        MIBLog.logEnter("MIBVehicleTable");
        MIBLog.logInfo("MIBVehicleTable","Call method "+methodName);

        List<MIBVehicle> vehicleList= this.getValues();
        MIBVehicleTable vehicleAtProximityTable = new MIBVehicleTable();
        for (int i = 0; i < vehicleList.size(); i++) {
            MIBVehicle vehicle = vehicleList.get(i);
            // Only vehicles whose state is exactly YES are kept. Any other proximity state is left
            // out of the new table.
            if (vehicle.getProximityState() == MIBVehicle.ProximityState.YES)
                vehicleAtProximityTable.put(vehicle);
        }
        return vehicleAtProximityTable;

    }

    //gets a vehicle stored from its cidpu
    public  MIBVehicle lookForVehicleWithCidpu(String cidpu){
        final String methodName="lookForVehicleWithCidpu";
        MIBLog.logEnter("MIBVehicleTable");
        MIBLog.logInfo("MIBVehicleTable","Call method "+methodName+": cidpu="+cidpu);

        // Matching ignores case because both sides are upper-cased. A null cidpu throws
        // NullPointerException here. Hashtable value order is unspecified, so if two vehicles
        // share a transceiver id, either one may be returned. Null means no vehicle matched.
        String cidpuUpperCase=cidpu.toUpperCase();
        List<MIBVehicle> vehicleList= this.getValues();
        for (int i = 0; i < vehicleList.size(); i++) {
            MIBVehicle vehicle = vehicleList.get(i);
            if (vehicle.getMibKey().getTransceiverID().toUpperCase().equals(cidpuUpperCase)){
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Overload of Hashtable.put that derives the key from the vehicle and returns it. A vehicle
     * already stored under that key is replaced without notice.
     */
    public String put(MIBVehicle vehicle) {
        MIBLog.logEnter("MIBVehicleTable");
        String key = keyFor(vehicle);
        super.put(key,vehicle);
        return key;
    }

	/*--------------------------
	--Override toString method
	----------------------------*/

    //transforms the vehicles list in JSON format
    public JSONObject toJSON()  {
        JSONObject internalJSON =  new JSONObject();
        for(Iterator<String> iter = this.keySet().iterator();iter.hasNext();) {
            String key=iter.next();
            try {
                // Each value is the vehicle's own JSON object. An entry whose conversion throws is
                // left out of the result, and the rest of the table is still converted.
                internalJSON.put(key,this.get(key).toJSON());
            } catch (Exception e) {

            }
        }
        return internalJSON;
    }

    //transforms the vehicles list in string
    @Override
    public String toString() {
        return toJSON().toString();
    }

}
