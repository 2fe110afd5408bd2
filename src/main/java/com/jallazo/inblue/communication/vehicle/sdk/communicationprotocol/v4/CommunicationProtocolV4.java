/*
 * Runs version 4 of the vehicle handshake as a state machine over the transport layer. A
 * non-pairing connection moves to WAIT_MESSAGE_TWO and sends the trans message. The vehicle's
 * message two supplies capabilities and a challenge, which are handed to handleChallenge;
 * sendChallengeResponse sends message three and moves to WAIT_APP_MESSAGE_ONE. The first ACCESS
 * app packet is then acknowledged and the state becomes WAIT_APP_MESSAGE_OTHERS, where app data
 * flows both ways. Each packet handled here starts with one application id byte, and parse
 * failures, final timeouts and disconnections return the state to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.CommunicationProtocol;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages.MessageFour;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages.MessageOne;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages.MessageThree;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.messages.MessageTwo;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * <p>
 * This class implement the Communication Protocol V4
 * </p>
 * Flow:
 * <ol>
 * <li> Controller connects to Vehicle.
 * <li> Controller Wait for Message 2.
 * <li> Message 2: Api verifies Challenge and sends Message 3
 * <li> Controller wait for App Message 1
 * <li> App Message 1: Controller Acknowledges App Message 1
 * <li> App Message 2-n exchanged in both directions.
 * </ol>
 */
public final class CommunicationProtocolV4 extends CommunicationProtocol
{
    /**
     * Sent in message one and passed to handleChallenge as the protocol version.
     */
    private final static byte PROTOCOL_VERSION = 0x04;
    /**
     * Algorithm value sent in message one and passed to handleChallenge.
     */
    private final static byte ALGO_NONE = 0x0;

    /**
     * Current handshake step; in IDLE, incoming data is ignored.
     */
    private State state = State.IDLE;
    /**
     * Kept so that a timeout while waiting for app message one can rerun handleChallenge with the
     * same challenge and algorithm.
     */
    private MessageTwo messageTwo;
    /**
     * Makes the AUTHENTICATED status fire once per connection; it is cleared on each CONNECTING
     * event.
     */
    private boolean authenticated = false;

    public CommunicationProtocolV4(DeviceScan deviceScanning, ConnectionManager connectionManager,
                                   Credential credential) {
        super(deviceScanning, connectionManager, credential, true);
    }

    /**
     * Every app packet is decoded as a MessageFour and forwarded to onReceivedAppData, including
     * the one that completes the handshake; only an ACCESS packet arriving in WAIT_APP_MESSAGE_ONE
     * stops the timer and is acknowledged.
     */
    private void handleAppMessage(byte[] data) {
        LogManager.i(TAG, "handle app message: " + state.toString());

        try {
            AppPacket appPacket = parsePacket(data);
            MessageFour msg = new MessageFour(appPacket.getData());
            if (appPacket.getApplicationId() == InBlueComLib.ApplicationId.ACCESS) {
                switch (state) {
                    case WAIT_APP_MESSAGE_ONE:
                        LogManager.d(TAG, "handleAppMessage / WAIT_APP_MESSAGE_ONE");
                        // The handshake is complete at this point, so its timeout no longer
                        // applies.
                        stopTimeOut();
                        acknowledgeChallengeResponse(msg.getMessageContent());
                        state = State.WAIT_APP_MESSAGE_OTHERS;
                        break;
                    default:
                        break;
                }
            }
            onReceivedAppData(appPacket.getApplicationId(), msg.getMessageContent());
        }
        catch (Exception e) {
            // Any decoding failure ends the session: the error is reported, a delayed disconnect
            // is requested and the state drops to IDLE.
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
            state = State.IDLE;
        }
    }

    /**
     * Inverse of parsePacket: a 3-byte message becomes 4 bytes, the id byte followed by the
     * message.
     */
    private byte[] prependApplicationId(InBlueComLib.ApplicationId applicationId, byte[] message) {
        byte[] msgWithApplicationId = new byte[message.length + 1];
        msgWithApplicationId[0] = applicationId.toByte();
        System.arraycopy(message, 0, msgWithApplicationId, 1, message.length);
        return msgWithApplicationId;
    }

    /**
     * Splits off the first byte as the application id and copies the rest, so [id, a, b] gives id
     * with data [a, b]. An empty array throws from copyOfRange, and callers catch that as a format
     * error.
     */
    private AppPacket parsePacket(byte[] data) {
        byte[] payload = Arrays.copyOfRange(data, 1, data.length);
        return new AppPacket(InBlueComLib.ApplicationId.getFromValue(data[0]), payload);
    }

    @Override
    protected byte[] formatToAppData(byte[] data) {
        // Wraps outgoing app data in a MessageFour and returns its raw bytes.
        MessageFour.Builder fourBuilder = new MessageFour.Builder();
        MessageFour message = fourBuilder.setMessageContent(data).build();
        return message.getPayloadBytes();
    }

    @Override
    protected void handleIncomingData(byte[] data) {
        LogManager.i(TAG, "handle incoming message: " + state.toString());

        // There is no case for IDLE, so data arriving before the handshake starts or after a
        // failure is only logged.
        switch (state) {
            case WAIT_MESSAGE_TWO:
                // Reported for every packet received in this state, before the packet is
                // validated.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);

                try {
                    AppPacket appPacket = parsePacket(data);
                    // Message two must arrive on the same routing id that send(byte[]) uses for
                    // the handshake messages.
                    if (appPacket.getApplicationId() != mRoutingId) {
                        throw new RuntimeException("This routingId is not expected.");
                    }
                    MessageTwo msg = new MessageTwo(appPacket.getData());
                    // Capabilities are stored as hex so that sendChallengeResponse can turn them
                    // back into bytes for message three.
                    mCapabilities = Utils.byteArrayToHexString(msg.getCapabilities());
                    messageTwo = msg;
                    handleChallenge(msg.getChallenge(), ALGO_NONE, PROTOCOL_VERSION, msg.getAlgo());
                }
                catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
                    state = State.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
            case WAIT_APP_MESSAGE_OTHERS:
                // The first packet after message three marks the link authenticated, before app
                // message one is checked.
                if (!authenticated) {
                    authenticated = true;
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
                handleAppMessage(data);
                break;
        }

        LogManager.d(TAG, "State: " + state);
    }

    @Override
    protected void handleTimeout() {
        // Retries apply only to the two handshake waits and only while mRetryCounter is negative,
        // each retry raising it by one; starting from -2, two retries run and the third timeout
        // ends the session.
        if (state == State.WAIT_MESSAGE_TWO || state == State.WAIT_APP_MESSAGE_ONE) {
            if (mRetryCounter < 0) {
                mRetryCounter++;
                if (state == State.WAIT_MESSAGE_TWO) {
                    sendTrans(PROTOCOL_VERSION);
                    LogManager.d(TAG, "Retrying sendTrans : " + mRetryCounter);
                }
                else {
                    // Reruns the challenge step from the stored message two instead of waiting for
                    // the vehicle to resend it.
                    handleChallenge(messageTwo.getChallenge(), ALGO_NONE, PROTOCOL_VERSION,
                            messageTwo.getAlgo());
                    LogManager.d(TAG, "Retrying handleChallenge : " + mRetryCounter);
                }
                return;
            }
        }

        LogManager.i(TAG, "Timeout for operation: " + getCurrentOperation());

        if (getCurrentOperation() == CurrentOperation.PAIRING_RUNNING) {
            onPairingEvent(InBlueComLib.PairingEvent.FAILED);
        }

        // On the failure path the counter, state and operation are reset, the connection object is
        // told DISCONNECTED directly, and then the transport disconnects.
        mRetryCounter = 0;
        onError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        state = State.IDLE;
        setCurrentOperation(CurrentOperation.IDLE);
        if (mVehicleConnection != null) {
            mVehicleConnection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }
        mTransportProtocol.disconnect();
    }

    @Override
    protected void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent transportProtocolEvent) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + transportProtocolEvent.toString() +
                ", controllerState = " + state.toString());

        // Set only by the pairing branches, which fall through to restartTimeOut at the end; every
        // other case returns first.
        int timeout;
        switch (transportProtocolEvent) {
            case CONNECTING:
                authenticated = false;
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                if(getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    timeout = TIMEOUT_ON_CONNECTION_FOR_PAIRING;
                }
                else {
                    // Outside pairing the timer is started, not restarted, and the state is left
                    // unchanged until CONNECTED.
                    startTimeOut(TIMEOUT_ON_CONNECTION);
                    return;
                }
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                mRetryCounter = 0;
                if(getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    // In pairing mode the state stays as it is and no trans is sent; only the
                    // timer is restarted with the pairing timeout.
                    timeout = TIMEOUT_AFTER_CONNECTION_FOR_PAIRING;
                }
                else {
                    restartTimeOut(TIMEOUT_ON_CONNECTION);
                    // Message two is expected next whether or not trans is sent right away.
                    state = State.WAIT_MESSAGE_TWO;
                    // send trans right away, except for devices whose scan version is 0x83
                    if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        sendTrans(PROTOCOL_VERSION);
                    }
                    return;
                }
                break;
            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);

                // Cancels any delayed disconnect still pending, since the link is already down.
                mTransportProtocol.cancelDisconnectionDelayed();

                // A drop counts as an error only mid-handshake; when idle or after the handshake
                // (WAIT_APP_MESSAGE_OTHERS) it is a normal disconnect.
                if (state != State.IDLE && state != State.WAIT_APP_MESSAGE_OTHERS) {
                    onError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                        onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }
                state = State.IDLE;
                stopTimeOut();
                setCurrentOperation(CurrentOperation.IDLE);
                return;
            case PAIRED:
                // Acts only while a pairing device is set, and NO_ERROR is reported after the
                // success event.
                if (mPairingDevice != null) {
                    onPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    setCurrentOperation(CurrentOperation.IDLE);
                    state = State.IDLE;
                    onError(InBlueComLib.Error.NO_ERROR);
                }
                return;
            case UNPAIRED:
                setCurrentOperation(CurrentOperation.IDLE);
                state = State.IDLE;
                onPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                return;
            case OS_CONNECTION_ERROR:
                LogManager.e(TAG, "handleTransportProtocolEvent / OS_CONNECTION_ERROR");
                stopTimeOut();
                state = State.IDLE;
                // During pairing the failure is reported as a pairing event instead of an error.
                if(getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                }
                else {
                    onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                }
                setCurrentOperation(CurrentOperation.IDLE);

                return;
            default:
                return;
        }

        restartTimeOut(timeout);
    }

    @Override
    protected void send(InBlueComLib.ApplicationId applicationId, byte[] data) {
        mTransportProtocol.send(prependApplicationId(applicationId, data));
    }

    /**
     * Used here for message one and message three, and always sends on mRoutingId.
     */
    void send(byte[] data) {
        mTransportProtocol.send(prependApplicationId(mRoutingId, data));
    }

    @Override
    protected void sendChallengeResponse(byte[] mac, byte algo) {
        MessageThree.Builder msg3Builder = new MessageThree.Builder();
        byte[] data = msg3Builder.setMac(mac).setCmdId(mCmdToPerform)
                .setCapabilities(Utils.hexStringToByteArray(mCapabilities)).build().getPayloadBytes();
        send(data);
        state = State.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    protected void sendTrans(byte[] algos) {
        MessageOne.Builder msg1Builder = new MessageOne.Builder();
        MessageOne msg1 = msg1Builder.setTrans(algos).setAlgo(ALGO_NONE).setProtocolVersion(PROTOCOL_VERSION).build();
        byte[] data = msg1.getPayloadBytes();
        send(data);
    }

    @Override
    protected void stopCommunication() {
        LogManager.i(TAG, "Communication stopped => move to IDLE state");
        state = State.IDLE;
    }

    /*
    Internal class
     */

    private enum State
    {
        /**
         * The states are listed in handshake order, and failures return to IDLE.
         */
        IDLE,
        WAIT_MESSAGE_TWO,
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_OTHERS
    }

    /**
     * Holds an incoming packet split into its application id and the remaining bytes; the array is
     * kept as given, without a copy.
     */
    private static class AppPacket
    {
        private final byte[] data;
        private final InBlueComLib.ApplicationId applicationId;

        public AppPacket(InBlueComLib.ApplicationId applicationId, byte[] data) {
            this.applicationId = applicationId;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public InBlueComLib.ApplicationId getApplicationId() {
            return applicationId;
        }
    }
}
