package com.jallazo.inblue.sdk.vehiclemanager.message;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Implements a message containing diagnostic data for remote diagnostic
 */
public class RemoteDiagnosticMessage extends AppMessage {

    private static final int TRX_RESET_INDEX = 1;
    private static final int TRX_RESET_LENGTH = 1;
    private static final int CC_RESET_INDEX = 2;
    private static final int CC_RESET_LENGTH = 1;
    private static final int SUCCESS_COUNT_INDEX = 3;
    private static final int SUCCESS_COUNT_LENGTH = 2;
    private static final int FAILED_COUNT_INDEX = 5;
    private static final int FAILED_COUNT_LENGTH = 2;
    private static final int T_COUNT_INDEX = 7;
    private static final int T_COUNT_LENGTH = 4;
    private static final int LAST_SYNC_INDEX = 11;
    private static final int LAST_SYNC_LENGTH = 4;
    private static final int SYNC_STATE_INDEX = 15;
    private static final int SYNC_STATE_LENGTH = 1;
    private static final int SW_CC_INDEX = 16;
    private static final int SW_CC_LENGTH = 2;
    private static final int SW_RL78_INDEX = 18;
    private static final int SW_RL78_LENGTH = 2;

    /**
     * Constructor
     * @param bytes: array of bytes
     * @throws Exception
     */
    public RemoteDiagnosticMessage(byte[] bytes) throws Exception {
        // No length is checked. The getters use Arrays.copyOfRange, which pads with zeros past the
        // end, so a short payload yields zero-valued fields instead of an exception.
        super(bytes);
        if (getType() != MessageType.REMOTE_DIAGNOSTIC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     *
     * @return the byte array indicating the synchronization state
     */
    private byte[] getSyncStateBytes() {
        // The fields lie contiguously from index 1 to 19, so a full diagnostic payload is 20
        // bytes.
        return Arrays.copyOfRange(payload, SYNC_STATE_INDEX, SYNC_STATE_INDEX + SYNC_STATE_LENGTH);
    }

    /**
     *
     * @return the byte array containing the SW version of the RL78
     */
    private byte[] getSwVersionRl78Bytes() {
        return Arrays.copyOfRange(payload, SW_RL78_INDEX, SW_RL78_INDEX + SW_RL78_LENGTH);
    }

    /**
     *
     * @return the byte array containing the SW version of the CC
     */
    private byte[] getSwVersionCcBytes() {
        return Arrays.copyOfRange(payload, SW_CC_INDEX, SW_CC_INDEX + SW_CC_LENGTH);
    }

    /**
     *
     * @return the byte array containing the CC reset count
     */
    private byte[] getCcResetBytes() {
        return Arrays.copyOfRange(payload, CC_RESET_INDEX, CC_RESET_INDEX + CC_RESET_LENGTH);
    }

    /**
     *
     * @return the byte array containing the failed count
     */
    private byte[] getFailedCountBytes() {
        return Arrays.copyOfRange(payload, FAILED_COUNT_INDEX, FAILED_COUNT_INDEX + FAILED_COUNT_LENGTH);
    }

    /**
     *
     * @return the byte array containing the tCount
     */
    private byte[] getTCountBytes() {
        return Arrays.copyOfRange(payload, T_COUNT_INDEX, T_COUNT_INDEX + T_COUNT_LENGTH);
    }

    /**
     *
     * @return the byte array containing the tLastSync
     */
    private byte[] getLastSyncBytes() {
        return Arrays.copyOfRange(payload, LAST_SYNC_INDEX, LAST_SYNC_INDEX + LAST_SYNC_LENGTH);
    }

    /**
     *
     * @return the byte array containing the success count
     */
    private byte[] getSuccessCountBytes() {
        return Arrays.copyOfRange(payload, SUCCESS_COUNT_INDEX, SUCCESS_COUNT_INDEX + SUCCESS_COUNT_LENGTH);
    }

    /**
     *
     * @return the byte array containing the TRX reset count
     */
    private byte[] getTrxResetBytes() {
        return Arrays.copyOfRange(payload, TRX_RESET_INDEX, TRX_RESET_INDEX + TRX_RESET_LENGTH);
    }


    /**
     *
     * @return the diagnostic data
     */
    public DiagnosticData toDiagnosticData() {
        // Each field is taken from its own fixed slice and converted by Utils. The two 4-byte
        // fields are read as long values; all the others are read as int values.
        DiagnosticData.Builder diagnosticDataBuilder = new DiagnosticData.Builder();
        diagnosticDataBuilder.setNumberTrxReset(Utils.getIntFromByteArray(getTrxResetBytes()))
                .setNumberCcReset(Utils.getIntFromByteArray(getCcResetBytes()))
                .setNumberSuccessfulCommands(Utils.getIntFromByteArray(getSuccessCountBytes()))
                .setNumberFailedCommands(Utils.getIntFromByteArray(getFailedCountBytes()))
                .setTCount(Utils.getLongFromByteArray(getTCountBytes()))
                .setDateLastSync(Utils.getLongFromByteArray(getLastSyncBytes()))
                .setSynchronizationState(Utils.getIntFromByteArray(getSyncStateBytes()))
                .setSwVersionCc(Utils.getIntFromByteArray(getSwVersionCcBytes()))
                .setSwVersionRl78(Utils.getIntFromByteArray(getSwVersionRl78Bytes()));
        return diagnosticDataBuilder.build();
    }
}
