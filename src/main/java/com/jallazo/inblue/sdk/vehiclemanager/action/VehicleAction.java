package com.jallazo.inblue.sdk.vehiclemanager.action;

/**
 *
 * Enumeration listing all the action that a device can make
 */

public enum VehicleAction {

    /** No Action */
    NO_ACTION((byte) 0x00),
    /** Lock the vehicle */
    LOCK ((byte)0x01),
    /** Unlock the vehicle */
    UNLOCK ((byte)0x02),
    /** Lock or unlock trunk */
    LOCK_UNLOCK_TRUNK ((byte)0x03),
    /** Raise the windows */
    POWER_WINDOW_UP ((byte)0x04),
    /** Lower the windows */
    POWER_WINDOW_DOWN ((byte)0x05),
    /** Panic alarm */
    PANIC ((byte)0x06),
    /** Start engine */
    START_ENGINE ((byte)0x07),
    /** Stop engine */
    STOP_ENGINE ((byte)0x08),
    /** Release long press */
    RELEASE_LONG_PRESS ((byte)0x09),
    /** Remote Park */
    REMOTE_PARK ((byte)0x0A),
    /** Defrost Debug */
    DEFROST_DEBUG ((byte)0x0B),
	/**pre authentication*/
	PRE_AUTHENTICATION ((byte)0x0C),
	/**open or close trunk **/
	OPEN_CLOSE_TRUNK ((byte)0x0),
    /** get the paired list **/
	GET_PAIRED_LIST ((byte)0x0D),
    /** welcome **/
    WELCOME ((byte)0x10),
    LOCK_WINDOW_UP ((byte)0x0E),
    RF_TEST((byte) 0x80),
    GET_TRX_INFO ((byte)0x00);


    private final byte code;

    private VehicleAction(byte code) {

        this.code = code;

    }

    /**
     * Returns the first constant, in declaration order, whose code matches. Returns null when none
     * match.
     */
    public static VehicleAction fromCode(byte code) {
        for (VehicleAction x : VehicleAction.values()) {
            if (x.getCode() == code) {
                return x;
            }
        }
        return null;
    }

    /**
     * The byte code is widened with its sign, so 0x80 (RF_TEST) compares as -128. isValidCode(128)
     * is false and isValidCode(-128) is true.
     */
    public static boolean isValidCode(int code) {
        for (VehicleAction x : VehicleAction.values()) {
            if (x.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on declaration position, not on the code byte. Reordering or inserting constants
     * changes the result. Out-of-range values return null.
     */
    public static VehicleAction fromOrdinal(byte value)
    {
        VehicleAction result = null;

        for (VehicleAction type: VehicleAction.values()) {

            if (type.ordinal()== value)
            {
                result = type;
                break;
            }

        }

        return result;
    }


    /**
     * Get the associated code for this {@link VehicleAction enum}.
     * 
     * @return The code corresponding to this {@link VehicleAction enum}.
     */
    public byte getCode() {

        return code;
    }
}
