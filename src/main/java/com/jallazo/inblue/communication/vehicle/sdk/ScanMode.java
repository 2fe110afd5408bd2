package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * The advertising mode announced by a FOB.<br/>
 * It exposes the Remote Keyless Entry, Passive Entry, Passive Start, Park available,
 * TCOUNT synchronization and pairing states.
 * <br/>
 * The inner builders parse the mode for each advertising protocol version. The inner enumeration
 * <link>ScanMode.AdvertisingModeV1</link> exposes all modes of the first protocol version.
 */
public class ScanMode {

    /**
     * Version 1 advertises a single mode value, so exactly one flag is set per build, and the
     * pairing flag is never set.
     */
    public static final class BuilderProtocolV1 {
        private boolean parkAvailable;
        private boolean rke;
        private boolean passiveEntry;
        private boolean passiveStart;
        private boolean tCountSyncAsked;

        /**
         * Every branch assigns all five flags, because the builder may be reused and flags from an
         * earlier build must not leak. Passing null throws, since switching on a null enum fails.
         */
        public ScanMode build(AdvertisingModeV1 mode) {
            switch (mode) {
                case PARK_AVAILABLE:
                    passiveEntry = false;
                    parkAvailable = true;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case PASSIVE_ENTRY:
                    passiveEntry = true;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case REMOTE_ENTRY:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = true;
                    tCountSyncAsked = false;
                    break;
                case PASSIVE_START:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = true;
                    rke = false;
                    tCountSyncAsked = false;
                    break;
                case SYNC_TCOUNT:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = true;
                    break;
                default:
                    passiveEntry = false;
                    parkAvailable = false;
                    passiveStart = false;
                    rke = false;
                    tCountSyncAsked = false;
                    break;

            }
            return new ScanMode(this);
        }
    }

    public static final class BuilderProtocolV2 {
        private boolean parkAvailable;
        private boolean rke;
        private boolean passiveEntry;
        private boolean passiveStart;
        private boolean tCountSyncAsked;
        private boolean pairing;

        /**
         * Version 2 carries a bit mask, so several modes may be set at once; bits 0x40 and 0x80
         * are ignored. Example: 0x05 gives RKE and passive start.
         */
        public ScanMode build(byte mode) {
            rke = (mode & 0x01) != 0;
            passiveStart = (mode & 0x04) != 0;
            passiveEntry = (mode & 0x02) != 0;
            parkAvailable = (mode & 0x08) != 0;
            tCountSyncAsked = (mode & 0x10) != 0;
            pairing = (mode & 0x20) != 0;

            return new ScanMode(this);
        }
    }

    public static final class BuilderProtocolV3 {
        private boolean rke;
        private boolean pairing;
        private boolean tCountSyncAsked;

        /**
         * Version 3 uses a different bit layout: 0x02 is pairing here, not passive entry, and 0x04
         * is the TCOUNT sync request, not passive start. Passive entry, passive start and park
         * available stay false. Example: 0x03 gives RKE and pairing.
         */
        public ScanMode build(byte mode) {
            rke = (mode & 0x01) != 0;
            pairing = (mode & 0x02) != 0;
            tCountSyncAsked = (mode & 0x04) != 0;

            return new ScanMode(this);
        }
    }

    private boolean rke = false;
    private boolean passiveEntry = false;
    private boolean passiveStart = false;
    private boolean parkAvailable = false;
    private boolean tCountSyncAsked = false;
    private boolean pairing = false;

    private ScanMode(final BuilderProtocolV1 builder) {
        parkAvailable = builder.parkAvailable;
        rke = builder.rke;
        passiveEntry = builder.passiveEntry;
        passiveStart = builder.passiveStart;
        tCountSyncAsked = builder.tCountSyncAsked;
    }

    private ScanMode(final BuilderProtocolV2 builder) {
        parkAvailable = builder.parkAvailable;
        rke = builder.rke;
        passiveEntry = builder.passiveEntry;
        passiveStart = builder.passiveStart;
        tCountSyncAsked = builder.tCountSyncAsked;
        pairing = builder.pairing;
    }

    private ScanMode(final BuilderProtocolV3 builder) {
        rke = builder.rke;
        pairing = builder.pairing;
        tCountSyncAsked = builder.tCountSyncAsked;
    }

    /**
     * Compare if the element are same. Return true if they treat same reference or same logical state.
     *
     * @param obj Object to compare.
     * @return True is equal otherwise false.
     */
    @Override
    public boolean equals(final Object obj) {
        // pairing is left out of the comparison, so two modes differing only in pairing are equal.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final ScanMode that = (ScanMode) obj;

        if (rke != that.rke) return false;
        if (passiveEntry != that.passiveEntry) return false;
        if (passiveStart != that.passiveStart) return false;
        if (tCountSyncAsked != that.tCountSyncAsked) return false;
        return parkAvailable == that.parkAvailable;
    }

    /**
     * Hash code computed from the mode flags.
     *
     * @return the hash code.
     */
    @Override
    public int hashCode() {
        // Built from the same five flags as equals, without pairing, so equal instances keep equal
        // hashes.
        int result = rke ? 1 : 0;
        result = 31 * result + (passiveEntry ? 1 : 0);
        result = 31 * result + (passiveStart ? 1 : 0);
        result = 31 * result + (parkAvailable ? 1 : 0);
        result = 31 * result + (tCountSyncAsked ? 1 : 0);
        return result;
    }

    public boolean isPairing() {
        return pairing;
    }

    /**
     * True if PA is detected or declared, else false.
     *
     * @return True if PA is detected or declared, else false.
     */
    public boolean isParkAvailable() {
        return parkAvailable;
    }

    /**
     * True if PE is detected or declared, else false.
     *
     * @return True if PE is detected or declared, else false.
     */
    public boolean isPassiveEntry() {
        return passiveEntry;
    }

    /**
     * True if PS is detected or declared, else false.
     *
     * @return True if PS is detected or declared, else false.
     */
    public boolean isPassiveStart() {
        return passiveStart;
    }

    /**
     * True if RKE is detected or declared, else false.
     *
     * @return True if RKE is detected or declared, else false.
     */
    public boolean isRKE() {
        return rke;
    }

    /**
     * True if SYNC TCOUNT is detected or declared, else false.
     *
     * @return True if SYNC TCOUNT is detected or declared, else false.
     */
    public boolean isTCountSyncAsked() {
        return tCountSyncAsked;
    }

    /**
     * To string. Return a human readable states.
     *
     * @return Human readable states.
     */
    @Override
    public String toString() {
        // Each set flag adds a token with a leading space, for example " RKE PAIR"; UNKNOWN
        // appears only when no flag is set.
        String state = "";

        if (isRKE()) {
            state += " RKE";
        }
        if (isPassiveStart()) {
            state += " PS";
        }
        if (isPassiveEntry()) {
            state += " PE";
        }
        if (isParkAvailable()) {
            state += " PARK";
        }
        if (isTCountSyncAsked()) {
            state += " SYNC";
        }
        if (isPairing()) {
            state += " PAIR";
        }
        if (state.equals("")) {
            state = "UNKNOWN";
        }

        return state;
    }

    /**
     * Mode allowing to notify status of the FOB, it is used to inform about different states/requests of an user.
     */
    public enum AdvertisingModeV1 {
        /**
         * Remote Keyless entry activation.
         */
        REMOTE_ENTRY((byte) 0x00),
        /**
         * Passive Entry activation.
         */
        PASSIVE_ENTRY((byte) 0x01),
        /**
         * Passive Start activation.
         */
        PASSIVE_START((byte) 0x02),
        /**
         * Park available activation.
         */
        PARK_AVAILABLE((byte) 0x03),
        /**
         * Antenna synchronization TCOUNT.
         */
        SYNC_TCOUNT((byte) 0x04);

        private final byte code;

        private AdvertisingModeV1(final byte code) {
            this.code = code;
        }

        /**
         * Compares the wire code, not the ordinal; an int outside the byte range can never match.
         */
        public static boolean contains(final int value) {
            for (final AdvertisingModeV1 e : values()) {
                if (e.getValue() == value) {
                    return true;
                }
            }

            return false;
        }

        public byte getValue() {
            return code;
        }
    }
}
