/*
 * Runs the message exchange for one access command as a state machine kept in state. An
 * authenticated connection arms the timeout and waits for a result message. Each later packet
 * passed to handleCommand is parsed by processPayload according to the current state. The matching
 * handler publishes data or an error, then either returns to IDLE or names the next expected
 * message and rearms the timeout. Timeouts, resets and disconnects turn the pending state into an
 * error code, and a successful pairing sends an encoded PIN request and then waits for a key
 * payload.
 */
package com.jallazo.inblue.sdk.vehiclemanager.communication;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.message.InsyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.PinRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.RemoteDiagnosticMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.SynchroRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.SynchroResponseMessage;
import com.jallazo.inblue.sdk.vehiclemanager.message.TrxInfoMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.payload.VirtualKeyInfo13Message;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.payload.VirtualKeyPayload;
import com.jallazo.inblue.sdk.vehiclemanager.keys.KeyBundle;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.nio.charset.StandardCharsets;

public class CommunicationAccess extends com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess {
    /**
     * Shared by every handler; IDLE means no message is expected, and processPayload ignores any
     * packet that arrives in IDLE.
     */
    private State state = State.IDLE;

    private void handleInsyncMessage(InsyncMessage insyncMessage) {
        InsyncData.Builder insyncBuilder = new InsyncData.Builder();
        // Engine running is always reported as false whatever the message holds; every other field
        // is copied across one to one.
        insyncBuilder.setLockStatus(insyncMessage.getLockStatus()).setFuelLevel(insyncMessage.getFuelLevel()).setIgnitionStatus(insyncMessage.getIgnitionStatus()).setEngineRunning(false).setBatteryLevel(insyncMessage.getBatteryLevel()).setServiceStatus(insyncMessage.getServiceStatus()).setFrontLeftDoorState(insyncMessage.getFrontLeftDoorState()).setFrontRightDoorState(insyncMessage.getFrontRightDoorState()).setRearLeftDoorState(insyncMessage.getRearLeftDoorState()).setRearRightDoorState(insyncMessage.getRearRightDoorState()).setTrunkState(insyncMessage.getTrunkState()).setHoodState(insyncMessage.getHoodState()).setRearWindowState(insyncMessage.getRearWindowState()).setTireFrontLeftPressure(insyncMessage.getTireFrontLeftPressure()).setTireFrontRightPressure(insyncMessage.getTireFrontRightPressure()).setTireRearRightPressure(insyncMessage.getTireRearRightPressure()).setTireRearLeftPressure(insyncMessage.getTireRearLeftPressure()).setDistanceToNextMaintenanceService(insyncMessage.getDistanceToNextMaintenanceService()).setTotalDistanceDriven(insyncMessage.getTotalDistanceDriven()).setLatitude(insyncMessage.getLatitude()).setLongitude(insyncMessage.getLongitude());
        this.publishInsync(insyncBuilder.build());
        // This code follows the insync data and the state then waits for the diagnostic message,
        // so a full status request runs result, insync, diagnostic.
        publishError(InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC);
        this.state = State.WAIT_APP_MESSAGE_SEVEN;
        // processPayload stopped the timer before calling here, so it must be rearmed for the
        // diagnostic wait.
        restartTimeout(TIMEOUT_MS);
    }

    /**
     * Last step of the status sequence: no timer is restarted, so the machine stays idle until the
     * next connection.
     */
    private void handleDiagnosticMessage(RemoteDiagnosticMessage diagMsg) {
        this.publishDiagnostic(diagMsg.toDiagnosticData());
        this.publishError(InBlueLibError.NO_ERROR);
        this.state = State.IDLE;
    }

    private void handleTrxInfoMessage(TrxInfoMessage trxMsg) {
        this.publishTrxInfo(new TrxInfo(trxMsg.getCounterBytes(), trxMsg.getSlotBytes()));
        this.publishError(InBlueLibError.NO_ERROR);
        this.state = State.IDLE;
    }

    /**
     * Publishes the vehicle's challenge for the caller to answer, and the exchange ends here.
     */
    private void handleMessageThree(SynchroRequestMessage syncMsg) {
        this.publishOutgoing(syncMsg.getChallenge());
        this.publishError(InBlueLibError.NO_ERROR);
        this.state = State.IDLE;
    }

    /**
     * Unlike the other handlers, the state is reset first here, and the PIN goes out through
     * publishData rather than publishOutgoing.
     */
    private void handleMessageTwo(PinRequestMessage pinRequestMessage) {
        this.state = State.IDLE;
        this.publishError(InBlueLibError.NO_ERROR);
        this.publishData(pinRequestMessage.getPin());
    }

    /**
     * Maps the result code of the first message after authentication to the next state or to a
     * terminal error. For example, OK with GET_TRX_INFO moves to WAIT_APP_MESSAGE_SIX, while OK
     * with any other command moves to WAIT_APP_MESSAGE_FOUR to await insync data.
     */
    private void handleAppMessageZero(ResultMessage internalResultMsg, AccessCommand accessCommand) {
        ResultMessage.ResultCode result = internalResultMsg.getResultCode();
        LogManager.d("InBlue.CommunicationAccess", "handleAppMessageZero result: " + result.toString());
        switch(result) {
            case OK:
                State s = State.WAIT_APP_MESSAGE_FOUR;
                if(accessCommand == AccessCommand.GET_TRX_INFO) {
                    s = State.WAIT_APP_MESSAGE_SIX;
                }

                this.state = s;
                this.restartTimeout(TIMEOUT_MS);
                return;
            // The vehicle asks for time synchronization, so the next packet is read as a synchro
            // request carrying a challenge.
            case TIME_SYNC_INFO_REQUEST:
                this.state = State.WAIT_APP_MESSAGE_THREE;
                this.restartTimeout(TIMEOUT_MS);
                return;
            case COMMAND_RIGHTS_REFUSED:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.RIGHTS_REFUSED);
                return;
            // TSR_EXPIRED leads to a PIN request message as the next packet.
            case TSR_EXPIRED:
                this.state = State.WAIT_APP_MESSAGE_TWO;
                this.restartTimeout(TIMEOUT_MS);
                return;
            case KEY_OUTDATED:
                // Each refusal from here on ends the exchange with its own error and no timer,
                // since processPayload already stopped it.
                this.state = State.IDLE;
                this.publishError(InBlueLibError.KEY_IS_EXPIRED);
                return;
            case KEY_NOT_YET_ACTIVE:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
                return;
            case PIN_CODE_EXCEEDED:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.PIN_CODE_EXCEEDED);
                return;
            case SYNC_ALREADY_ONGOING:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
                return;
            case WRONG_CHALLENGE:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.WRONG_CHALLENGE);
                return;
            case REPEATED_CHALLENGE:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.REPEATED_CHALLENGE);
                return;
            case UNKNOWN_ERROR:
                this.state = State.IDLE;
                this.publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e("InBlue.CommunicationAccess", "Unknown error in AppMessageZero: result = " + result.toString());
                return;
            // Any code not listed leaves the state unchanged and arms no timer.
            default:
        }
    }

    /**
     * Wraps the key payload fields into a KeyBundle event and ends the pairing exchange.
     */
    private void handleVirtualKeyPayload(VirtualKeyPayload keyExchangeData) {
        this.publishEvent(new KeyBundle(keyExchangeData.getFieldC(), keyExchangeData.getFieldD(), keyExchangeData.getBody()));
        this.state = State.IDLE;
        this.publishError(InBlueLibError.NO_ERROR);
    }

    /**
     * Returns the bytes to send after a successful pairing, or an empty array when nothing is
     * sent. A null device also takes the else branch, which ends pairing with NO_ERROR.
     */
    private byte[] preparePairingRequest(InBlueConnection connection, String pin, PairingData pairingData) {
        byte[] pairingRequest = new byte[0];
        // Devices reporting scan version 0x83 get no pairing request.
        if (connection.getDevice() != null && connection.getDevice().getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
            // The next packet processPayload sees is then parsed as a VirtualKeyPayload.
            this.state = State.WAIT_MESSAGE_FOURTEEN;
            pairingRequest = encodePairingRequest(pin, pairingData);
        } else {
            this.state = State.IDLE;
            this.publishError(InBlueLibError.NO_ERROR);
        }
        return pairingRequest;
    }

    /**
     * Uses the pairing data as the key id and the PIN's UTF-8 bytes as the payload; pin must be
     * non-null, or getBytes throws.
     */
    private byte[] encodePairingRequest(String pin, PairingData pairingData) {
        byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
        VirtualKeyInfo13Message pairingRequest = new VirtualKeyInfo13Message.VirtualKeyInfo13Builder()
                .withKeyId(pairingData.getBytes())
                .withPayload(pinBytes)
                .build();
        return pairingRequest.getData();
    }

    /**
     * Any status other than AUTHENTICATED returns the machine to IDLE and stops the timer. Only a
     * DISCONNECTED that arrives while insync data is awaited also reports INSYNC_NOT_RECEIVED.
     */
    @Override
    public void onConnection(InBlueConnection connection) {
        InBlueComLib.ConnectionStatus connectionStatus = connection.getConnectionStatus();
        State newState = State.IDLE;
        if (connectionStatus == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            this.startTimeout(TIMEOUT_MS);
            // Authentication starts a new command exchange whatever the previous state was.
            newState = State.WAIT_APP_MESSAGE_ZERO;
        } else if (connectionStatus == InBlueComLib.ConnectionStatus.DISCONNECTED && this.state == State.WAIT_APP_MESSAGE_FOUR) {
            this.publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        }
        if (newState == State.IDLE) {
            this.stopTimeout();
        }

        this.state = newState;
    }

    @Override
    public byte[] handleCommand(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand accessCommand, byte[] bytes) {
        // Stored first, before any parsing can fail.
        this.setConnection(connection);
        byte[] response = new byte[0];

        try {
            response = this.processPayload(applicationId, accessCommand, bytes);
        } catch (Exception e) {
            LogManager.e("InBlue.CommunicationAccess", "Error in message parsing, going to idle", e);
            this.state = State.IDLE;
            this.publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }

        LogManager.d("InBlue.CommunicationAccess", "processReceivedData ending state: " + this.state);
        return response;
    }

    @Override
    public byte[] handlePairing(InBlueConnection connection, String pairingId, InBlueComLib.PairingEvent pairingEvent, PairingData pairingData) {
        byte[] response = new byte[0];
        // Only SUCCESS produces a request; every other pairing event drops to IDLE, publishes no
        // error and returns an empty array.
        switch(pairingEvent) {
            case SUCCESS:
                response = this.preparePairingRequest(connection, pairingId, pairingData);
                break;
            default:
                this.state = State.IDLE;
        }

        return response;
    }

    @Override
    public byte[][] handleKeys(KeyExchangeData keyExchangeData) {
        // Key exchange data goes out as a single synchro response packet, so the outer array
        // always has length 1.
        SynchroResponseMessage packet = new SynchroResponseMessage.SynchroResponseBuilder().withData(keyExchangeData.toBytes()).build();
        byte[][] payloadPackets = new byte[1][];
        payloadPackets[0] = packet.getPayload();
        return payloadPackets;
    }

    /**
     * Dispatches on the expected message alone; the chosen message constructor parses the bytes
     * and may throw. Returns the empty array it starts with in every branch.
     */
    private byte[] processPayload(InBlueComLib.ApplicationId appID, AccessCommand accessCommand, byte[] bytes) throws Exception {
        byte[] response = new byte[0];
        // The timer is stopped for every packet, so each handler that expects another message must
        // rearm it.
        this.stopTimeout();
        switch(this.state) {
            case WAIT_APP_MESSAGE_ZERO:
                this.handleAppMessageZero(new ResultMessage(bytes), accessCommand);
                break;
            case WAIT_APP_MESSAGE_TWO:
                this.handleMessageTwo(new PinRequestMessage(bytes));
                break;
            case WAIT_APP_MESSAGE_THREE:
                this.handleMessageThree(new SynchroRequestMessage(bytes));
                break;
            case WAIT_APP_MESSAGE_FOUR:
                this.handleInsyncMessage(new InsyncMessage(bytes));
                break;
            case WAIT_APP_MESSAGE_SIX:
                TrxInfoMessage trxInfoMessage = new TrxInfoMessage(bytes);
                this.handleTrxInfoMessage(trxInfoMessage);
                break;
            case WAIT_APP_MESSAGE_SEVEN:
                this.handleDiagnosticMessage(new RemoteDiagnosticMessage(bytes));
                break;
            case WAIT_MESSAGE_FOURTEEN:
                VirtualKeyPayload keyExchangeData = new VirtualKeyPayload(bytes);
                this.handleVirtualKeyPayload(keyExchangeData);
                break;
            default:
                // IDLE ignores the packet, and with the timer already stopped it stays idle.
                break;
        }

        return response;
    }

    /**
     * The two data waits report what was missing; any other pending state, WAIT_APP_MESSAGE_ZERO
     * included, gives TIMEOUT_OCCURRED.
     */
    @Override
    protected void onTimeout() {
        InBlueLibError error;
        LogManager.i("InBlue.CommunicationAccess", "Timeout: ");
        if (this.state == State.WAIT_APP_MESSAGE_FOUR) {
            error = InBlueLibError.INSYNC_NOT_RECEIVED;
        } else if (this.state == State.WAIT_APP_MESSAGE_SEVEN) {
            error = InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED;
        } else {
            error = InBlueLibError.TIMEOUT_OCCURRED;
        }

        this.publishError(error);
        this.state = State.IDLE;
    }

    /**
     * A reset while idle publishes nothing; a reset while waiting for insync reports
     * INSYNC_NOT_RECEIVED, and any other wait reports a BLE interruption.
     */
    @Override
    protected void onReset() {
        LogManager.i("InBlue.CommunicationAccess", "set to idle");
        if (this.state == State.WAIT_APP_MESSAGE_FOUR) {
            this.publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        } else if (this.state != State.IDLE) {
            this.publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }

        this.state = State.IDLE;
    }

    /**
     * Each WAIT value names the message processPayload parses in that state: ZERO is a result, TWO
     * a PIN request, THREE a synchro request, FOUR insync, SIX TRX info, SEVEN remote diagnostic
     * and FOURTEEN a virtual key payload.
     */
    private static enum State {
        IDLE,
        WAIT_APP_MESSAGE_ZERO,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_THREE,
        WAIT_APP_MESSAGE_FOUR,
        WAIT_APP_MESSAGE_SIX,
        WAIT_APP_MESSAGE_SEVEN,
        WAIT_MESSAGE_FOURTEEN;
    }
}
