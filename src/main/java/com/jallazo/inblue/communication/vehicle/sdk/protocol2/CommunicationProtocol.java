/*
 * Runs the vehicle link protocol as a small state machine layered on the base protocol's
 * ProtocolState. On CONNECTED it arms a timeout, waits for a challenge packet tagged with
 * routingId and answers it. It then treats every later packet as an application message, and the
 * first ACCESS message starts the app session. Each packet on the wire carries a one-byte
 * application or routing id ahead of its payload, added by prefixRoutingId and removed by
 * parsePacket. Timeouts either resend the pending handshake step or tear the link down to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol2;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.ProtocolBase;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message2.ApplicationMessage;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message2.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message2.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message2.TransMessage;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Vehicle communication protocol.
 */
public final class CommunicationProtocol extends ProtocolBase {
    private static final String TAG = "InBlueC.CommunicationProtocol";

    /**
     * Shared by all instances and written into every TransMessage; this class only reads it.
     */
    private static byte sequenceNumber = 0;

    /**
     * Used as the flag byte of TransMessage and passed to sendTrans and sendChallenge, including
     * on retries.
     */
    private static byte localRoutingId = 0x4;

    /**
     * State of the protocol.
     */
    private enum State {
        /**
         * Idle, no exchange in progress.
         */
        IDLE,
        /**
         * Waiting for Message Two (the challenge).
         */
        WAIT_MESSAGE_TWO,
        /**
         * Waiting for the first application message.
         */
        WAIT_APP_MESSAGE_ONE,
        /**
         * Waiting for the following application messages.
         */
        WAIT_APP_MESSAGE_OTHERS
    }

    /**
     * Handshake phase of this class, kept separately from the base ProtocolState read through
     * getState and setState.
     */
    private State state = State.IDLE;


    /**
     * Kept so that onTimeout can resend the challenge answer with the same nonce and flag.
     */
    private ChallengeMessage challenge;

    /**
     * Cleared on CONNECTING so AUTHENTICATED is reported once per connection, on the first message
     * after the challenge.
     */
    private boolean authenticated = false;

    public CommunicationProtocol(DeviceScan deviceScan, BleConnection bleConnection, Credential credential) {
        super(deviceScan, bleConnection, credential, true);
    }

    /**
     * Builds a new array one byte longer. For example, id byte b and data {d0,d1,d2} give
     * {b,d0,d1,d2}.
     */
    private byte[] prefixRoutingId(InBlueComLib.ApplicationId applicationId, byte[] data) {
        byte[] dataWithRoutingId = new byte[data.length + 1];
        dataWithRoutingId[0] = applicationId.toByte();
        System.arraycopy(data, 0, dataWithRoutingId, 1, data.length);
        return dataWithRoutingId;
    }

    /**
     * Pairs the leading id byte of a received packet with the remaining bytes.
     */
    private class Packet {
        private byte[] body;
        private InBlueComLib.ApplicationId applicationId;

        public Packet(InBlueComLib.ApplicationId applicationId, byte[] body) {
            this.applicationId = applicationId;
            this.body = body;
        }

        public byte[] getBody() {
            return body;
        }

        public InBlueComLib.ApplicationId getApplicationId() {
            return applicationId;
        }
    }


    /**
     * Any parse or session failure lands in the catch block. It reports a wrong-format error,
     * calls link.pause(750) and drops to IDLE, so later packets are ignored until a new CONNECTED.
     */
    private void handleAppMessage(byte[] payload) {
        try {
            Packet packet = parsePacket(payload);
            ApplicationMessage applicationMessage = new ApplicationMessage(packet.getBody());

            // Only the first ACCESS message after the challenge answer opens the session. Other
            // ids leave the state at WAIT_APP_MESSAGE_ONE but are still forwarded below.
            if (packet.getApplicationId() == InBlueComLib.ApplicationId.ACCESS
                    && state == State.WAIT_APP_MESSAGE_ONE) {
                clearSession();
                startAppSession(applicationMessage.getBody());
                state = State.WAIT_APP_MESSAGE_OTHERS;
            }
            notifyApplicationMessage(packet.getApplicationId(), applicationMessage.getBody());
        } catch (Exception e) {
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            link.pause(750);
            state = State.IDLE;
        }
    }

    /**
     * Byte 0 becomes the id and the rest the body, so a one-byte packet gives an empty body. An
     * empty array throws from copyOfRange, which the callers' catch blocks turn into a
     * wrong-format error.
     */
    private Packet parsePacket(byte[] data) {
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        return new Packet(InBlueComLib.ApplicationId.getFromValue(data[0]), body);
    }

    @Override
    protected void onTransportEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + event.toString() + ", controllerState = " + state.toString());
        int timeout;
        switch (event) {
            case CONNECTING:
                authenticated = false;
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTING);
                // During pairing, CONNECTING gets a 15 s timeout below. Otherwise a delayed action
                // is scheduled after 5000 ms and the method returns without a timeout.
                if (getState().equals(ProtocolState.PAIRING_RUNNING)) {
                    timeout = 15000;
                } else {
                    scheduleDelayed(5000);
                    return;
                }
                break;
            case CONNECTED:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTED);
                retryCount = 0;

                // Pairing connections get a 60 s timeout and skip the challenge handshake.
                if (getState().equals(ProtocolState.PAIRING_RUNNING)) {
                    timeout = 60000;
                    break;
                }
                // The 5 s timeout is armed before waiting for the challenge, so a silent peer
                // reaches onTimeout.
                scheduleTimeout(5000);
                state = State.WAIT_MESSAGE_TWO;

                // A device whose scan info reports version -125 gets no transaction message here.
                if (device.getScanInfo().getVersion() != -125) {
                    sendTrans(localRoutingId);
                }
                return;
            case DISCONNECTED:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.DISCONNECTED);
                link.reset();
                // A disconnect while IDLE or in WAIT_APP_MESSAGE_OTHERS counts as a normal end. In
                // any other state it is reported as an interrupted connection, plus a failed
                // pairing when pairing was running.
                if (state != State.IDLE && state != State.WAIT_APP_MESSAGE_OTHERS) {
                    LogManager.i(TAG, "Trigger timeout: " + state);
                    notifyError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getState().equals(ProtocolState.PAIRING_RUNNING)) {
                        notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }
                setState(ProtocolState.IDLE);
                state = State.IDLE;
                clearSession();
                return;
            case PAIRED:
                // PAIRED is ignored unless a pairing request is pending.
                if (pairingRequest != null) {
                    notifyPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    setState(ProtocolState.IDLE);
                    state = State.IDLE;
                    notifyError(InBlueComLib.Error.NO_ERROR);
                    return;
                }
                return;
            case UNPAIRED:
                setState(ProtocolState.IDLE);
                state = State.IDLE;
                notifyPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                return;
            case OS_CONNECTION_ERROR:
                clearSession();
                state = State.IDLE;
                if (getState().equals(ProtocolState.PAIRING_RUNNING)) {
                    notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
                } else {
                    notifyError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                }
                setState(ProtocolState.IDLE);
                return;
            default:
                return;
        }
        // Only the two pairing branches reach this line, with 15000 or 60000 ms.
        scheduleTimeout(timeout);
    }


    /**
     * Send an application message to the peer.
     *
     * @param applicationId the application ID
     * @param body          the message to send
     */
    @Override
    protected void sendApplicationMessage(InBlueComLib.ApplicationId applicationId, byte[] body) {
        // Application messages are prefixed with their own application id, not routingId as in
        // sendPacket.
        link.send(prefixRoutingId(applicationId, body));
    }


    /**
     * Send a response to the challenge sent by the peer.
     *
     * @param nonce the challenge nonce.
     * @param flag  not used
     */
    @Override
    protected void sendChallengeResponse(byte[] nonce, byte flag) {

        // The MAC field is the challenge tag stored as hex in onMessageReceived and converted back
        // to bytes here.
        byte[] payload = new ResponseMessage.ResponseMessageBuilder()
                .withNonce(nonce)
                .withExtraByte(extraByte)
                .withMac(Utils.hexStringToByteArray(challengeHex))
                .build().getPayload();

        sendPacket(payload);
        // The next incoming packet is then read as an application message.
        state = State.WAIT_APP_MESSAGE_ONE;
    }


    @Override
    protected byte[] buildApplicationMessage(byte[] body) {
        return new ApplicationMessage.ApplicationMessageBuilder()
                .withBody(body)
                .build().getPayload();
    }

    @Override
    protected void onMessageReceived(byte[] payload) {
        // Packets arriving in IDLE match no case and are only logged.
        switch (state) {
            case WAIT_MESSAGE_TWO:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    Packet packet = parsePacket(payload);

                    // A packet whose id byte differs from routingId is rejected through the same
                    // catch path as a malformed one.
                    if (packet.getApplicationId() == routingId) {
                        ChallengeMessage challengeMessage = new ChallengeMessage(packet.getBody());
                        challengeHex = Utils.byteArrayToHexString(challengeMessage.getTag());
                        challenge = challengeMessage;
                        sendChallenge(challengeMessage.getNonce(), (byte) 0, localRoutingId, challengeMessage.getFlag());
                    } else {
                        throw new RuntimeException("This routingId is not expected.");
                    }
                } catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    link.pause(750);
                    state = State.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
            case WAIT_APP_MESSAGE_OTHERS:
                // The first packet after the challenge answer marks the connection as
                // authenticated, whether or not it parses.
                if (!authenticated) {
                    authenticated = true;
                    notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
                handleAppMessage(payload);
                break;
        }
        LogManager.d(TAG, "State: " + state);
    }

    @Override
    protected void onTimeout() {
        // Retries happen only in the two handshake waits and only while retryCount is negative.
        // Each retry adds one, so a count of -2 allows two resends before the teardown path.
        if (state == State.WAIT_MESSAGE_TWO || state == State.WAIT_APP_MESSAGE_ONE) {
            if (retryCount < 0) {
                retryCount++;
                if (state == State.WAIT_MESSAGE_TWO) {
                    sendTrans(localRoutingId);
                    LogManager.d(TAG, "retrying sendTrans : " + retryCount);
                } else if (state == State.WAIT_APP_MESSAGE_ONE) {
                    sendChallenge(challenge.getNonce(), (byte) 0, localRoutingId, challenge.getFlag());
                    LogManager.d(TAG, "retrying handleChallenge : " + retryCount);
                }
                return;
            }
        }
        // This path ends the connection: it reports a timeout, resets both state machines and
        // closes the link.
        LogManager.i(TAG, "Timeout: ");
        if (getState().equals(ProtocolState.PAIRING_RUNNING)) {
            notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
        }
        retryCount = 0;
        notifyError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        state = State.IDLE;
        setState(ProtocolState.IDLE);
        // The connection object, when present, receives DISCONNECTED, and that transport event
        // path also clears the session.
        if (connection != null) {
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }
        link.close();
    }

    /**
     * Send a transaction message to peer.
     *
     * @param data the data to send.
     */
    @Override
    protected void sendTransMessage(byte[] data) {
        // The message is built from the data, the static sequence number and localRoutingId as its
        // flag.
        byte[] payload = new TransMessage.TransMessageBuilder()
                .withData(data)
                .withSequence(sequenceNumber)
                .withFlag(localRoutingId)
                .build().getPayload();
        sendPacket(payload);
    }

    /**
     * Handshake packets (transaction and challenge answer) carry routingId as their first byte.
     */
    void sendPacket(byte[] data) {
        link.send(prefixRoutingId(routingId, data));
    }

    /**
     * Resets only this class's handshake state. ProtocolState, the session and the stored
     * challenge are left as they are.
     */
    @Override
    protected void resetToIdle() {
        LogManager.i(TAG, "set to idle");
        state = State.IDLE;
    }
}
