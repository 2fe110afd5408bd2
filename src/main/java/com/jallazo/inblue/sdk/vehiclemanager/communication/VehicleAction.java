/*
 * Maps vehicle actions to the single-byte codes used for them, with lookups either by code or by
 * declaration position.
 */
package com.jallazo.inblue.sdk.vehiclemanager.communication;

public enum VehicleAction {
    NO_ACTION((byte) 0),
    LOCK((byte) 1),
    UNLOCK((byte) 2),
    LOCK_UNLOCK_TRUNK((byte) 3),
    POWER_WINDOW_UP((byte) 4),
    POWER_WINDOW_DOWN((byte) 5),
    PANIC((byte) 6),
    START_ENGINE((byte) 7),
    STOP_ENGINE((byte) 8),
    RELEASE_LONG_PRESS((byte) 9),
    REMOTE_PARK((byte) 10),
    DEFROST_DEBUG((byte) 11),
    PRE_AUTHENTICATION((byte) 12),
    OPEN_CLOSE_TRUNK((byte) 13),
    /**
     * Shares code 0 with NO_ACTION and LOCK_WINDOW_UP, and fromValue(0) returns NO_ACTION because
     * it is declared first.
     */
    GET_PAIRED_LIST((byte) 0),
    WELCOME((byte) 16),
    LOCK_WINDOW_UP((byte) 0),
    /**
     * Byte -128 is 0x80 on the wire, and GET_TRX_INFO's -1 is 0xFF.
     */
    RF_TEST((byte) -128),
    GET_TRX_INFO((byte) -1);

    private final byte value;

    private VehicleAction(byte value) {
        this.value = value;
    }

    /**
     * Linear scan in declaration order; returns null for a code that no constant carries, such as
     * 14.
     */
    public static VehicleAction fromValue(byte v) {
        for (VehicleAction c : VehicleAction.values()) {
            if (c.getValue() == v) {
                return c;
            }
        }
        return null;
    }

    /**
     * The byte value is sign-extended before the comparison, so isKnownValue(-1) is true but
     * isKnownValue(255) is false.
     */
    public static boolean isKnownValue(int v) {
        for (VehicleAction c : VehicleAction.values()) {
            if (c.getValue() == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the declaration position, not the code: fromOrdinal(14) returns GET_PAIRED_LIST,
     * whose code is 0. Any negative value, or any value past the last of the 19 constants, gives
     * null.
     */
    public static VehicleAction fromOrdinal(byte v) {
        for (VehicleAction c : VehicleAction.values()) {
            if (c.ordinal() == v) {
                return c;
            }
        }
        return null;
    }

    public byte getValue() {
        return this.value;
    }
}
