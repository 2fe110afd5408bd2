/*
 * Groups optional brand-specific vehicle data for a customer into one holder, with a nested value
 * class for each of the three brands. Callers build a GeelyInfo, MIBInfo or DaimlerInfo and attach
 * it through the matching setter. Any section may be left unset, so readers of the getters must
 * handle null. The nested classes are plain field holders, and only GeelyInfo's accessory flag can
 * change after construction.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Customer Infos are brand specific data.
 */
public class CustomerInfo
{
    /**
     * Each brand section stays null until its setter runs, and its getter returns null until then;
     * setters accept null and overwrite any earlier value.
     */
    private DaimlerInfo daimlerInfo;
    private MIBInfo mibInfo;
    private GeelyInfo geelyInfo;
  
    /**
     * Specific Daimler Info
     * @return Daimler specific info
     */
    public DaimlerInfo getDaimlerInfo() {
        return daimlerInfo;
    }
   
    /**
     * Specific Geely Info
     * @return Geely specific info
     */
    public GeelyInfo getGeelyInfo() {
        return geelyInfo;
    }

    /**
     * Specific MIB Info
     * @return MIB specific info
     */
    public MIBInfo getMIBInfo() {
        return mibInfo;
    }

    public void setDaimlerInfo(DaimlerInfo info){
       daimlerInfo = info;
    }

    public void setGeelyInfo(GeelyInfo info){
        geelyInfo = info;
    }

    public void setMIBInfo(MIBInfo info){
        mibInfo = info;
    }
    
    @Override
    public String toString() {
        // Unset sections appear as the word null, because Java string concatenation renders null
        // references that way instead of throwing.
        return ("Daimler info: "+daimlerInfo+", MIB info: "+mibInfo+", Geely info: "+geelyInfo);
    }
    
    /**
     * Specific Geely Info: Geely specific data
     */
    public static class GeelyInfo
    {
        /**
         * Not a constructor parameter, so it stays false until setAccStatus is called.
         */
        private boolean accOn;

        private boolean frontLeftDoorOpened;
        private boolean frontRightDoorOpened;
        private boolean rearLeftDoorOpened;
        private boolean rearRightDoorOpened;

        private boolean frontLeftDoorLocked;
        private boolean frontRightDoorLocked;
        private boolean rearLeftDoorLocked;
        private boolean rearRightDoorLocked;

        /**
         * Parameter order matters and is easy to mix up, since all eight are booleans: the four
         * opened flags come first, then the four locked flags, each group as front left, front
         * right, rear left, rear right. Swapped arguments compile silently and mislabel doors.
         */
        public GeelyInfo(boolean frontLeftDoorOpened,
                         boolean frontRightDoorOpened,
                         boolean rearLeftDoorOpened,
                         boolean rearRightDoorOpened,
                         boolean frontLeftDoorLocked,
                         boolean frontRightDoorLocked,
                         boolean rearLeftDoorLocked,
                         boolean rearRightDoorLocked) {

            this.frontLeftDoorOpened = frontLeftDoorOpened;
            this.frontRightDoorOpened = frontRightDoorOpened;
            this.rearLeftDoorOpened = rearLeftDoorOpened;
            this.rearRightDoorOpened = rearRightDoorOpened;
            this.frontLeftDoorLocked = frontLeftDoorLocked;
            this.frontRightDoorLocked = frontRightDoorLocked;
            this.rearLeftDoorLocked = rearLeftDoorLocked;
            this.rearRightDoorLocked = rearRightDoorLocked;
        }

        public boolean isAccOn() {
            return accOn;
        }

        public boolean isFrontLeftDoorLocked() {
            return frontLeftDoorLocked;
        }

        public boolean isFrontLeftDoorOpened() {
            return frontLeftDoorOpened;
        }

        public boolean isFrontRightDoorLocked() {
            return frontRightDoorLocked;
        }

        public boolean isFrontRightDoorOpened() {
            return frontRightDoorOpened;
        }

        public boolean isRearLeftDoorLocked() {
            return rearLeftDoorLocked;
        }

        public boolean isRearLeftDoorOpened() {
            return rearLeftDoorOpened;
        }

        public boolean isRearRightDoorLocked() {
            return rearRightDoorLocked;
        }

        public boolean isRearRightDoorOpened() {
            return rearRightDoorOpened;
        }

        /**
         * The only mutator in GeelyInfo; the door flags are fixed once constructed.
         */
        public void setAccStatus(boolean accOn) {
            this.accOn = accOn;
        }

        @Override
        public String toString() {
            // Accessory status is printed last, after the four opened flags and the four locked
            // flags.
            return ("Front left door opened: "+frontLeftDoorOpened+", Front right door opened: "+frontRightDoorOpened+
            ", Rear left door opened: "+rearLeftDoorOpened+", Rear right door opened: "+rearRightDoorOpened+
                    ", Front left door locked: "+frontLeftDoorLocked+", Front right door locked: "+frontRightDoorLocked+
            ", Rear left door locked: "+rearLeftDoorLocked+", Rear right door locked: "+rearRightDoorLocked+", Acc Status: "+accOn);
        }
    }

    /**
     * Specific MIB Info: MIB Specific data
     */
    public static class MIBInfo
    {
        private boolean keyFixed;

        
        /**
         * constructor.
         * @param keyFixed whether the key is fixed
         */
        public MIBInfo(boolean keyFixed){
            this.keyFixed = keyFixed;
        }

        /**
         * whether the key is fixed
         * @return key fixed status
         */
        public boolean isKeyFixed() {
            return keyFixed;
        }

        @Override
        public String toString() {
            return ("Is key fixed: "+keyFixed);
        }
    }

    /**
     * Specific Daimler Info: Daimler specific parameters
     */
    public static class DaimlerInfo
    {
        /**
         * The field initializer runs before the constructor body, which then replaces this
         * four-byte array with the argument, so an instance holds whatever array the caller
         * passed, null included.
         */
        private byte[] rndPairingArray = new byte[]{0,0,0,0};

        
        /**
         * constructor.
         * @param rndPairingArray the random pairing array
         */
        public DaimlerInfo(byte[] rndPairingArray) {
            // Stores the caller's array reference without copying, so later changes to that array
            // show through getRndPairingArray and toString.
            this.rndPairingArray = rndPairingArray;
        }

        /**
         * the random pairing array
         * @return the random pairing array
         */
        public byte[] getRndPairingArray() {
            return rndPairingArray;
        }

        @Override
        public String toString() {
            // Renders the array through Utils.getHexString rather than Java's default array
            // identity string.
            return ("Rnd pairing array: "+Utils.getHexString(rndPairingArray));
        }
    }
}
