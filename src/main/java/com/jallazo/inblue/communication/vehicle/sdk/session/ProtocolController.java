/*
 * Drives the controller side of a BLE session as a state machine: transport events move it from
 * IDLE to waiting for a challenge, a received challenge is parsed and answered through the base
 * class retransmit, and later messages are relayed over BLE while the state steps through the
 * app-message states. ProtocolBase calls the overridden handlers for transport events, received
 * data, timeouts and outgoing transmissions, and the fields state, authenticated, retryCount and
 * pendingChallenge carry context between those callbacks. Every failure path ends in IDLE, and
 * AUTHENTICATED is reported at most once between CONNECTING events, either on the first reply or
 * from a 500 ms timer.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.ProtocolBase;
import com.jallazo.inblue.communication.vehicle.sdk.session.packet.ChallengePacket;
import com.jallazo.inblue.communication.vehicle.sdk.session.packet.Packet;
import com.jallazo.inblue.communication.vehicle.sdk.session.packet.PacketFactory;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Communication protocol implementation from the controller side
 */
public final class ProtocolController extends ProtocolBase {

    /**
     * Size of each derivation half; sendDerivationPackets reads two halves, 32 bytes in total.
     */
    private static final int PACKET_SIZE = 16;
    /**
     * Controller-specific state, kept apart from the base ProtocolState set through setState; both
     * are reset together on disconnect.
     */
    private ControllerState state = ControllerState.IDLE;
    /**
     * Ensures AUTHENTICATED is notified once; it is cleared only on CONNECTING, so it stays set
     * after a disconnect until the next connect attempt.
     */
    private boolean authenticated = false;


    public ProtocolController(DeviceScan deviceScan, BleConnection bleConnection, Credential credentials) {
        super(deviceScan, bleConnection, credentials, false);
    }

    private void sendPackets(byte[][] packets) {
        transport.writePackets(packets);
    }

    @Override
    protected void handleTransportEvent(InBlueConnection.TransportProtocolEvent tpEvent) {
        LogManager.i("InBlueC.CommunicationProtocol", "handleTPEvent: TPEvent = " + tpEvent.toString() + ", controllerState = " + state.toString());
        switch (tpEvent) {
            case CONNECTING:
                this.authenticated = false;
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTING);
                // If CONNECTED does not follow within 5000 ms, handleTimeout ends the attempt.
                restartTimeout(5000);
                break;
            case CONNECTED:
                this.notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTED);
                // handleTimeout retries only while retryCount is negative, so with the count at 0
                // a timeout goes directly to the error path.
                retryCount = 0;
                startTimeout(5000);
                // Set before the request is sent so that the reply is routed to handleChallenge.
                state = ControllerState.WAIT_PACKET_THREE;
                // When the scan info version byte equals 0x83, no request is sent and the
                // controller waits in WAIT_PACKET_THREE for the peer to send first.
                if (credential.getScanInfo().getVersion() != (byte) 0x83)
                    sendTransRequest();
                break;
            case DISCONNECTED:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.DISCONNECTED);
                transport.cancelDisconnect();
                // Only a disconnect during an active session is reported as
                // CONNECTION_INTERRUPTED; a session already set to IDLE by a timeout or format
                // error disconnects without a second error.
                if (state == ControllerState.IDLE) {
                    // Nothing to do
                } else {
                    LogManager.i("InBlueC.CommunicationProtocol", "Trigger timeout: " + state);
                    this.notifyError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                }
                cancelTimeout();
                setState(ProtocolState.IDLE);
                state = ControllerState.IDLE;
                break;
            case OS_CONNECTION_ERROR:
                // The timeout is cancelled first so that handleTimeout cannot run after the
                // session has been reset.
                cancelTimeout();
                state = ControllerState.IDLE;
                setState(ProtocolState.IDLE);
                this.notifyError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setIdle() {
        LogManager.i("InBlueC.CommunicationProtocol", "set to idle");
        state = ControllerState.IDLE;
    }

    @Override
    protected void handleApplicationData(InBlueComLib.ApplicationId applicationId, byte[] data) {
        // The application id is ignored; the bytes are delivered to the transport unchanged.
        forwardPacket(data);
    }

    private void handleAppMessage(byte[] message) {
        try {
            ControllerState opState = state;
            if (opState == ControllerState.WAIT_APP_MESSAGE_ONE) {
                // The first reply means the peer answered, so the pending timeout is cancelled
                // before the base class processes the message.
                this.cancelTimeout();
                handleFirstAppMessage(message);
                state = ControllerState.WAIT_APP_MESSAGE_TWO;
            } else if (opState == ControllerState.WAIT_APP_MESSAGE_TWO) {
                state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
            }
            // Every message, including those in WAIT_APP_MESSAGE_OTHERS, is relayed after the
            // state update; if the relay throws, the catch block overrides that update with IDLE.
            sendOverBle(bleConnection, message);
        } catch (Exception ex) {
            LogManager.e("InBlueC.CommunicationProtocol", "Error in app message, going to Idle", ex);
            notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            // Waits 750 ms before dropping to IDLE.
            transport.delay(750);
            state = ControllerState.IDLE;
        }
    }


    @Override
    protected void handleTimeout() {
        if (state == ControllerState.WAIT_PACKET_THREE || state == ControllerState.WAIT_APP_MESSAGE_TWO) {

            // Each retry increments retryCount, so a count of -2 allows two resends before the
            // session fails; what is resent depends on the state: the trans request, or the
            // response to the stored pendingChallenge.
            if (retryCount < 0) {
                retryCount++;
                if (state == ControllerState.WAIT_PACKET_THREE) {
                    sendTransRequest();
                    LogManager.d("InBlueC.CommunicationProtocol", "retrying sendTrans : " + retryCount);
                    return;
                }
                if (state == ControllerState.WAIT_APP_MESSAGE_TWO) {
                    retransmit(pendingChallenge.getChallenge(), pendingChallenge.getType());
                    LogManager.d("InBlueC.CommunicationProtocol", "retrying handleChallenge : " + retryCount);
                    return;
                }
            }
        }

        LogManager.i("InBlueC.CommunicationProtocol", "Timeout: ");
        retryCount = 0;
        notifyError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        // IDLE is set before the DISCONNECTED event is raised, so if that event reaches
        // handleTransportEvent it adds no CONNECTION_INTERRUPTED on top of TIMEOUT_OCCURRED.
        state = ControllerState.IDLE;
        if (connection != null)
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        transport.closeAllConnections();
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {

            @Override
            public void onNext(Long timer) {
                LogManager.d("InBlueC.CommunicationProtocol", "timeoutObserver onNext");
                // Runs once, 500 ms after the first transmission; if no reply has reported
                // authentication yet, it reports it and cancels the timeout so the session is not
                // closed.
                if (!authenticated && state == ControllerState.WAIT_APP_MESSAGE_ONE) {
                    authenticated = true;
                    LogManager.d("InBlueC.CommunicationProtocol", "timeoutObserver onNext: Fake authenticated state");
                    notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                    cancelTimeout();
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        };
    }

    private Observable<Long> createTimeoutTimer() {
        // Emits a single value after 500 ms and then completes.
        return Observable.timer(500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void sendDerivationPackets(byte[] derParams) {
        // The first 16 bytes form one packet and bytes 16 to 31 the other; with a 20-byte input,
        // copyOfRange pads the second half to bytes 16–19 followed by 12 zeros, and an input
        // shorter than 16 bytes throws.
        List<Packet> packets = PacketFactory.createDerivationPair(Arrays.copyOfRange(derParams, 0, PACKET_SIZE),
                Arrays.copyOfRange(derParams, PACKET_SIZE, PACKET_SIZE * 2));
        sendPackets(new byte[][]{packets.get(0).getBytes(), packets.get(1).getBytes()});
    }

    @Override
    protected void sendTransmission(byte[] message, byte type) {
        // The base counter is passed as the MAC packet's checksum byte.
        byte checkSum = counter;
        forwardPacket(PacketFactory.createMacPacket(message, checkSum, type).getBytes());
        state = ControllerState.WAIT_APP_MESSAGE_ONE;

        // On the first transmission, report authenticated after a short delay if no reply arrives
        if (counter == 0) {
            // The disposable is discarded, so the timer cannot be cancelled; the observer's state
            // and authenticated checks make a late firing harmless.
            createTimeoutTimer().subscribe(createTimeoutObserver());
        }
    }

    private void handleChallenge(byte[] message) {
        notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATING);
        try {
            // Kept so that handleTimeout can resend the same challenge response.
            pendingChallenge = ChallengePacket.parse(message);
            retransmit(pendingChallenge.getChallenge(), pendingChallenge.getType());
        } catch (Exception ex) {
            LogManager.e("InBlueC.CommunicationProtocol", "Error in message two, going to Idle", ex);
            this.notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            transport.delay(750);
            state = ControllerState.IDLE;
        }
    }

    @Override
    protected void handleReceivedData(byte[] message) {
        switch (state) {
            case WAIT_PACKET_THREE:
                handleChallenge(message);
                break;
            // Falls through on purpose: the first message reports authentication and is then
            // handled as an app message.
            case WAIT_APP_MESSAGE_ONE:
                if (!authenticated) {
                    authenticated = true;
                    notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(message);
                break;
            // Data arriving while idle is dropped.
            case IDLE:
            default:
                break;
        }
        LogManager.d("InBlueC.CommunicationProtocol", "State: " + state);
    }

    @Override
    protected byte[] encodePayload(byte[] data) {
        // Payloads are passed through without encoding.
        return data;
    }

    //region PRIVATE
    private ChallengePacket pendingChallenge;
    //endregion

    //region PROTECTED
    protected void forwardPacket(byte[] bytes) {
        // Shared by sendTransmission and handleApplicationData to write raw bytes to the
        // transport.
        transport.deliver(bytes);
    }
    //endregion

    private enum ControllerState {
        IDLE,
        /**
         * Entered on CONNECTED; the next received message is parsed as a ChallengePacket.
         */
        WAIT_PACKET_THREE,
        /**
         * Entered from sendTransmission; the next message triggers the AUTHENTICATED report.
         */
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_TWO,
        /**
         * Final relay state, entered after the second app message; every later message is only
         * relayed.
         */
        WAIT_APP_MESSAGE_OTHERS
    }
}
