/*
 * Keeps a 16-byte secret together with a cidpu and a date, and persists them in PersistentStore as
 * a hex string and a Date.toString value under two prefixed keys. load rebuilds the object only
 * when both keys exist and the stored date parses and is less than MAX_AGE_MINUTES old. remove
 * deletes both keys. KeyExchangeData reuses parseSavedDate and isRecent for the same expiry rule.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.sdk.support.PersistentStore;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceHandle;
import com.jallazo.inblue.utils.sdk.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TrxSyncData
{
    private final static int SYNC_LENGTH = 16;

    private final static String VALUE_PREFIX = "TRXSYNCSECRET_VAL_";
    public final static String DATE_PREFIX = "TRXSYNCSECRET_DATE_";
    public final static int MAX_AGE_MINUTES = 5;

    private final byte[] secret;

    private final Date date;

    private final String cidpu;


    /**
     * Takes the secret from the handle's payload and the cidpu from its device; a payload that is
     * not 16 bytes throws before anything is saved.
     */
    public TrxSyncData(DeviceHandle<byte[]> devSync, Date date, boolean toSave)
    {
        byte[] payload = devSync.getPayload();
        if (payload.length != SYNC_LENGTH)
        {
            throw new IllegalArgumentException("wrong length for sync: " + payload.length  + ", should be " + SYNC_LENGTH);
        }

        this.secret = Arrays.copyOf( payload, payload.length );
        this.date = date;
        this.cidpu = devSync.getDevice().getCidpu();

        if (toSave)
        {
            save();
        }
    }


    private TrxSyncData(String name, byte[] bytes, Date date)
    {
        if (bytes.length != SYNC_LENGTH)
        {
            throw new IllegalArgumentException("wrong length for sync: " + bytes.length  + ", should be " + SYNC_LENGTH);
        }

        this.secret = Arrays.copyOf( bytes, bytes.length );
        this.date = date;
        this.cidpu = name;
    }


    public static TrxSyncData load(String cidpu)
    {
        String stringDate = PersistentStore.getStringOrNull( DATE_PREFIX + cidpu );
        if (stringDate == null)
        {
            return null;
        }

        // Milliseconds were lost when saving.
        Date date = parseSavedDate(stringDate);
        if (date == null || !isRecent(date))
        {
            return null;
        }

        String stringHex =  PersistentStore.getStringOrNull( VALUE_PREFIX + cidpu );
        if (stringHex == null)
        {
            return null;
        }

        // A stored hex value that does not decode to 16 bytes makes the constructor throw
        // IllegalArgumentException out of load instead of returning null.
        byte[] decoded = Utils.hexStringToByteArray(stringHex);

        return new TrxSyncData(cidpu,decoded, date);
    }


    /**
     * Parses a date that save wrote in the Date.toString() pattern; null when it does not parse.
     */
    static Date parseSavedDate(String stringDate)
    {
        try
        {
            // Locale.US keeps the English day and month names parseable whatever the device locale
            // is.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(stringDate);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static boolean isRecent(Date date )
    {
        // Now
        Date cur = new Date();

        long diff = cur.getTime() - date.getTime();

        // The limit is 300000 ms. A date saved 4 min 59 s ago gives 299000 and counts as recent,
        // while exactly 5 minutes does not. A future date gives a negative difference and also
        // counts as recent.
        return diff < ( MAX_AGE_MINUTES * 60L * 1000L );
    }


    public static void remove(String name)
    {
        PersistentStore.remove( VALUE_PREFIX +name );
        PersistentStore.remove( DATE_PREFIX +name );
    }


    private void save()
    {
        PersistentStore.putString( VALUE_PREFIX +cidpu, Utils.byteArrayToHexString(secret) );
        PersistentStore.putString( DATE_PREFIX +cidpu, date.toString() );
    }


    public byte[] getSecret()
    {
        // Returns the held array itself, not a copy.
        return secret;
    }


    public Date getDate()
    {
        return date;
    }
}
