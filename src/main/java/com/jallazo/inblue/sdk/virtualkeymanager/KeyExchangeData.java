/*
 * Persists a named value string and its date in PersistentStore under two prefixed keys. load
 * returns the data only when both keys exist and the date parses and passes TrxSyncData.isRecent;
 * otherwise it returns null.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.sdk.support.PersistentStore;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Date;

public class KeyExchangeData
{
    private final static String VALUE_PREFIX = "SYNCDATA_VAL_";
    private final static String DATE_PREFIX = "SYNCDATA_DATE_";
    private final String value;
    private final Date date;
    private final String name;


    /**
     * When toSave is true, the value and date are written at once, so the date must not be null.
     */
    KeyExchangeData(String name, String value, Date date, boolean toSave)
    {
        this.value = value;
        this.date = date;
        this.name = name;

        if (toSave)
        {
            save();
        }
    }


    public static KeyExchangeData load(String name)
    {
        String stringDate = PersistentStore.getStringOrNull( DATE_PREFIX +name );
        if (stringDate == null)
        {
            return null;
        }

        // An unparsable date is treated as missing data.
        Date date = TrxSyncData.parseSavedDate(stringDate);
        if (date == null || !TrxSyncData.isRecent(date))
        {
            return null;
        }

        String stringValue =  PersistentStore.getStringOrNull( VALUE_PREFIX+name );
        if (stringValue == null)
        {
            return null;
        }
        return new KeyExchangeData(name,stringValue, date, false);
    }


    private void save()
    {
        PersistentStore.putString( VALUE_PREFIX +name, value );
        // The date is stored in Date.toString form, which load reads back through
        // TrxSyncData.parseSavedDate.
        PersistentStore.putString( DATE_PREFIX +name, date.toString() );
    }

    public static void remove(String name)
    {
        PersistentStore.remove( DATE_PREFIX +name );
        PersistentStore.remove( VALUE_PREFIX +name );
    }

    public byte[] toBytes()
    {
        // The value is decoded as hex, so it must be a hex string.
        return  Utils.hexStringToByteArray( value );
    }
}
