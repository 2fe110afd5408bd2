package com.jallazo.inblue.sdk.vehiclemanager.protocol;

/**
*
* List of all supported operations by the protocol.<br>
* The action is sent to the vehicle as a single <i>byte</i>.
*
*/
public enum VehicleAction {
    /** InBlue application does not request an action from the vehicle .*/
    NO_ACTION(       (byte) 0x00),
    
    /** Ask to lock the vehicle's doors .*/
    LOCK(            (byte) 0x01),
    
    /** Ask to unlock the vehicle's doors .*/
    UNLOCK(          (byte) 0x02),
    
    /** Ask to lock/unlock the vehicle's trunk .*/
    LOCK_UNLOCK_TRUNK(  (byte) 0x03),
    
    /** Ask to raise the power window .*/
    POWER_WINDOW_UP( (byte) 0x04),
    
    /** Ask to lower the power window .*/
    POWER_WINDOW_DOWN((byte) 0x05),
    
    /** panic mode.*/
    PANIC(           (byte) 0x06),
    
    /** Ask to start the vehicle's engine.*/
    START_ENGINE(    (byte) 0x07),
    
    /** Ask to stop the vehicle's engine.*/
    STOP_ENGINE(     (byte) 0x08),
    
    /** CANCEL any previous action designated for the power window, LOCK_DOOR or TRUNK.*/
    RELEASE_LONG_PRESS((byte) 0x09),
    
    /** Ask to apply Remote Park action on the vehicle.*/
    REMOTE_PARK((byte) 0x0A),
    
    /** Ask to apply Defrost action on the vehicle.*/
    DEFROST_DEBUG((byte) 0x0B),

    PRE_AUTHENTICATION((byte) 0x0C),
    
    /**Ask to open/close trunk. **/
    OPEN_CLOSE_TRUNK(     (byte)0x0D),
    
    /**get Paired List. **/
    GET_PAIRED_LIST(     (byte)0x00),
    
    /**Retrieve welcome message storage information **/
    WELCOME(            (byte)0x00),
    
    LOCK_WINDOW_UP(            (byte)0x00),
    
    RF_TEST(            (byte)0x80),
    
    /** Get TRX info.*/
    GET_TRX_INFO((byte) 0x00);

    /**
     * Several actions share code 0x00 with NO_ACTION, so the code alone does not identify an
     * action; only PRE_AUTHENTICATION and OPEN_CLOSE_TRUNK follow after 0x0B, and RF_TEST sits
     * apart at 0x80.
     */
    private final byte code;

    VehicleAction(byte code) {
        this.code = code;
    }
/**
 * 
 * @param value byte
 * @return VehicleAction if is available
 * Else null is returned
 */
    public static VehicleAction fromCode(byte value) {
        // Returns the first constant in declaration order whose code matches, so 0x00 always
        // yields NO_ACTION and never GET_PAIRED_LIST, WELCOME, LOCK_WINDOW_UP or GET_TRX_INFO.
        VehicleAction[] command = VehicleAction.values();
        for (VehicleAction vehicleAction : command) {
            if (vehicleAction.getCode() == value) {
                return vehicleAction;
            }
        }
        return null;
    }
/**
 * 
 * @param value int
 * @return boolean
 */
    public static boolean isValidCode(int value) {
        // Compares the int against a signed byte, so RF_TEST is found for -128 but not for 128.
        for (VehicleAction action : VehicleAction.values()) {
            if (action.getCode() == value) {
                return true;
            }
        }
        return false;
    }
/**
 * 
 * @param value byte
 * @return VehicleAction whose ordinal equals value, else null
 */
    public static VehicleAction fromOrdinal(byte value) {
        // Matches on declaration position, not on the protocol code; inserting or reordering
        // constants changes what each value returns.
        VehicleAction[] commands = VehicleAction.values();
        for (VehicleAction command : commands) {
            if (command.ordinal() == value) {
                return command;
            }
        }
        return null;
    }

    public byte getCode() {
        return code;
    }
}
