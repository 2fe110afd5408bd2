/*
 * Defines the access commands an app can ask a vehicle to perform, each with a fixed byte code
 * from 0 to 18, and translates a command into the byte that a given device's protocol expects.
 * encodeFor chooses a protocol-specific action table from the version in the device's scan info,
 * and looks up the action by using the command's code as an ordinal. fromCode and isValidCode
 * search all constants linearly.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

public enum AccessCommand {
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
    GET_PAIRED_LIST((byte) 14),
    WELCOME((byte) 15),
    LOCK_WINDOW_UP((byte) 16),
    RF_TEST((byte) 17),
    GET_TRX_INFO((byte) 18);

    private final byte mValue;

    AccessCommand(byte value) {
        mValue = value;
    }

    public byte getCode() {
        return mValue;
    }

    /**
     * Falls back to NO_ACTION's code (0) when the device reports a version not listed here, or
     * when the protocol table's lookup returns null. Example: LOCK has code 1, so for a V2 device
     * the V2 action found at ordinal 1 supplies the returned byte, which is that action's own code
     * and not necessarily 1.
     */
    public static byte encodeFor(InBlueDevice device, AccessCommand command) {
        byte code = NO_ACTION.getCode();

        // V3 and Daimler devices share one action table and V2 has its own; V4 reads its byte
        // through getValue rather than getCode.
        switch (device.getScanInfo().getVersion()) {
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4 :
                com.jallazo.inblue.sdk.vehiclemanager.communication.VehicleAction communicationAction = com.jallazo.inblue.sdk.vehiclemanager.communication.VehicleAction.fromOrdinal(command.getCode());
                code = communicationAction != null ? communicationAction.getValue() : code;
                break;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3 :
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE :
                com.jallazo.inblue.sdk.vehiclemanager.action.VehicleAction action = com.jallazo.inblue.sdk.vehiclemanager.action.VehicleAction.fromOrdinal(command.getCode());
                code = action != null ? action.getCode() : code;
                break;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2 :
                com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleAction v2Action = com.jallazo.inblue.sdk.vehiclemanager.protocol.VehicleAction.fromOrdinal(command.getCode());
                code = v2Action != null ? v2Action.getCode() : code;
                break;
            default:
                break;
        }

        return code;
    }

    /**
     * Returns null instead of throwing when no constant carries the code, so callers must check
     * for null.
     */
    public static AccessCommand fromCode(byte code) {
        for (AccessCommand command : AccessCommand.values()) {
            if (command.getCode() == code) {
                return command;
            }
        }

        return null;
    }

    /**
     * Takes an int, so each byte code is widened before comparing; because the codes run 0 to 18
     * without gaps, this is true exactly for values in that range.
     */
    public static boolean isValidCode(int value) {
        for (AccessCommand access : AccessCommand.values()) {
            if (access.getCode() == value) {
                return true;
            }
        }
        return false;
    }

}
