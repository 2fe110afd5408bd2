/*
 * Describes one installed virtual key: a 32-byte id, three dates decoded from 4-byte second
 * counts, and an authorization bitmask that the isAuthorized methods query. It is built either
 * from raw bytes or, through CREATOR, from a Parcel that writeToParcel filled. Date getters return
 * clones so callers cannot alter the stored dates.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.VirtualKey;

import java.util.Date;

public class KeyMetaData implements Parcelable, VirtualKey
{
    // Parcelable boiler plate
    public static final Parcelable.Creator<KeyMetaData> CREATOR = new Creator<KeyMetaData>()
    {
        @Override
        public KeyMetaData createFromParcel(Parcel source)
        {
            return new KeyMetaData( source );
        }


        @Override
        public KeyMetaData[] newArray(int size)
        {
            return new KeyMetaData[size];
        }
    };

    /**
     * Single-bit masks tested against the authorization byte; one key can combine several, for
     * example 0xA0 grants both starting and driver door unlocking.
     */
    public final static byte AUTH_START                   = (byte)0x80;
    public final static byte AUTH_UNLOCK_TRUNK            = (byte)0x40;
    public final static byte AUTH_UNLOCK_DRIVER_DOOR      = (byte)0x20;
    public final static byte AUTH_UNLOCK_OTHER_DOORS      = (byte)0x10;
    public final static byte AUTH_REMOTE_DIAGNOSTIC       = (byte)0x08;

    // localised key id
    private VirtualKeyId cidpu;

    /**
     * Time Stamp Reference
     */
    private Date tsr;

    /**
     * Valid start date for temporary access
     */
    private Date startDate;

    /**
     * Valid end date for temporary key access
     */
    private Date endDate;

    /**
     * Authorization byte
     */
    private Byte authorization;


    /**
     * Parcel constructor
     *
     * @param in
     */
    protected KeyMetaData(Parcel in)
    {
        // Reads the fields in the exact order that writeToParcel writes them. The id string goes
        // through VirtualKeyId.fromString, which rejects anything that is not 32 bytes.
        cidpu         = VirtualKeyId.fromString( in.readString() );
        tsr           = (Date)in.readSerializable();
        startDate     = (Date)in.readSerializable();
        endDate       = (Date)in.readSerializable();
        authorization = (Byte)in.readSerializable();
    }


    public KeyMetaData(byte[] cidpu, byte[] tsr, byte[] startDate, byte[] endDate, byte authorization)
    {
        // This VirtualKeyId constructor copies to 32 bytes, padding short input with zeros or
        // truncating long input, unlike the parcel path.
        this.cidpu  = new VirtualKeyId( cidpu );
        this.tsr    = toDate( tsr );
        this.startDate = toDate( startDate );
        this.endDate = toDate( endDate );
        this.authorization = authorization;
    }


    /**
     * Reads the first four bytes as an unsigned big-endian count of seconds since the epoch and
     * multiplies by 1000 to get milliseconds; input shorter than four bytes throws. Example: 00 00
     * 01 00 is 256 seconds, giving 256000 ms.
     */
    private Date toDate(byte[] input)
    {
        Date      date;
        long      value;
        long[]    tsb;

        tsb = new long[4];

        // Masking with 0xFF undoes sign extension, so the byte 0x80 becomes 128 rather than -128.
        tsb[3] = 0x0FF & (long)input[3];
        tsb[2] = 0x0FF & (long)input[2];
        tsb[1] = 0x0FF & (long)input[1];
        tsb[0] = 0x0FF & (long)input[0];
        value  = (tsb[0] * 0x1000000 + tsb[1]  * 0x10000 + tsb[2] * 0x100 + tsb[3] ) * 1000;



        date   = new Date(value);

        return date;
    }




    public Byte getAuthorization()
    {
        return this.authorization;
    }


    /**
     *  Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return
     */
    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public String getCidpu()
    {
        return cidpu.toString();
    }


    @Override
    public Date getEndDate()
    {
        return (Date)endDate.clone();
    }


    @Override
    public Date getStartDate()
    {
        return (Date)startDate.clone();
    }


    @Override
    public Date getTsr()
    {
        return (Date)tsr.clone();
    }


    @Override
    public boolean isAuthorizedForRemoteDiagnostic()
    {
        return ( (authorization & AUTH_REMOTE_DIAGNOSTIC) == AUTH_REMOTE_DIAGNOSTIC );
    }


    @Override
    public boolean isAuthorizedToStart()
    {
        // Both operands are sign-extended to int in the same way, so the test also holds for the
        // high bit: authorization 0x80 AND AUTH_START equals AUTH_START.
        return ( (authorization & AUTH_START) == AUTH_START );
    }


    @Override
    public boolean isAuthorizedToUnlockDriverDoor()
    {
        return ( (authorization & AUTH_UNLOCK_DRIVER_DOOR) == AUTH_UNLOCK_DRIVER_DOOR );
    }


    @Override
    public boolean isAuthorizedToUnlockOtherDoors()
    {
        return ( (authorization & AUTH_UNLOCK_OTHER_DOORS) == AUTH_UNLOCK_OTHER_DOORS );
    }


    @Override
    public boolean isAuthorizedToUnlockTrunk()
    {
        return ( (authorization & AUTH_UNLOCK_TRUNK) == AUTH_UNLOCK_TRUNK );
    }


    /**
     *  Flatten this object into a Parcel.
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must stay in step with the Parcel constructor, which reads these five
        // values back in the same sequence.
        dest.writeString( cidpu.toString() );
        dest.writeSerializable( tsr );
        dest.writeSerializable( startDate );
        dest.writeSerializable( endDate );
        dest.writeSerializable( authorization );
    }
}
