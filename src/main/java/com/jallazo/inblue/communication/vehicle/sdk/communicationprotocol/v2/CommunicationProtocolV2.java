/*
 * Runs the V2 handshake and message flow as a state machine driven by transport events and
 * incoming packets. A CONNECTED event moves it to WAIT_PACKET_THREE and, except for
 * Daimler-version devices, sends the two derivation parameter packets. The reply is parsed as
 * packet three, and its challenge goes to handleChallenge. Sending the challenge response moves to
 * WAIT_APP_MESSAGE_ONE, and the first app message then counts as authentication and is
 * acknowledged. After that the states step through WAIT_APP_MESSAGE_TWO to
 * WAIT_APP_MESSAGE_OTHERS, and every app message is forwarded. Parse failures, final timeouts and
 * disconnections all return the machine to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.CommunicationProtocol;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.Packet;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.PacketFactory;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets.PacketThree;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CommunicationProtocolV2 extends CommunicationProtocol {

    /**
     * sendTrans(byte[]) splits its input into two halves of this many bytes, 0–15 and 16–31.
     */
    private static final int HALF_KEY_LENGTH = 16;

    /**
     * Every failure path and every disconnect resets this to IDLE, and incoming data that arrives
     * in IDLE is dropped.
     */
    private ControllerState state = ControllerState.IDLE;

    private enum ControllerState {
        IDLE,

        WAIT_PACKET_THREE,

        WAIT_APP_MESSAGE_ONE,

        WAIT_APP_MESSAGE_TWO,

        WAIT_APP_MESSAGE_OTHERS
    }

    /**
     * Kept after parsing so that a retry in WAIT_APP_MESSAGE_TWO can rerun handleChallenge with
     * the same challenge and tp offset.
     */
    private PacketThree packetThree;

    /**
     * Cleared on each CONNECTING event and then set by either the first app message or the 500 ms
     * timer, so AUTHENTICATED is reported at most once per connection attempt.
     */
    private boolean authenticated = false;

    public CommunicationProtocolV2(DeviceScan deviceScanning, ConnectionManager connectionManager, Credential credential) {
        super(deviceScanning, connectionManager, credential, false);
    }

    private Observable<Long> createTimerObservable() {
        final int TIME_SLICE = 500;
        return Observable.timer(TIME_SLICE, TimeUnit.MILLISECONDS);
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(Long time) {
                LogManager.d(TAG, "timeoutObserver onNext");
                // Acts only if the handshake is still waiting for the first app message and
                // nothing has authenticated yet. If an app message came first, or the state has
                // moved on, the tick does nothing.
                if (!authenticated && state == ControllerState.WAIT_APP_MESSAGE_ONE) {
                    authenticated = true;
                    LogManager.d(TAG, "timeoutObserver onNext: Fake authenticated state");
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                    stopTimeOut();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    @Override
    protected byte[] formatToAppData(byte[] msgData) {
        return msgData;
    }

    @Override
    protected void handleIncomingData(byte[] msgData) {
        LogManager.i(TAG, "handle incoming message: " + state.toString());
        switch (state) {
            case WAIT_PACKET_THREE:
                // AUTHENTICATING is reported before parsing, so a malformed packet three still
                // produces this status before the format error and the disconnect after
                // TIME_BEFORE_DISCONNECTION.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    packetThree = PacketThree.fromByteArray(msgData);
                    handleChallenge(packetThree.getChallenge(), packetThree.getTpOffset());
                } catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
                    state = ControllerState.IDLE;
                }
                break;

            case WAIT_APP_MESSAGE_ONE:
                //The first app message counts as authenticated
                if(!authenticated){
                    authenticated = true;
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
            // WAIT_APP_MESSAGE_ONE has no break, so the first app message is also handled and
            // forwarded here.
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:

                handleAppMessage(msgData);

                break;
            case IDLE:
            default:
                break;
        }
        LogManager.d(TAG, "State: " + state);
    }

    /**
     * Handles the incoming app message for the current {@link ControllerState}
     * @param msgData received data
     */
    private void handleAppMessage(byte[] msgData){
        LogManager.i(TAG, "handle app message: " + state.toString());
        try {
            // stopTimeOut runs before acknowledgeChallengeResponse. If the acknowledge throws, the
            // state stays unchanged, the data is not forwarded, and the catch below disconnects.
            if (state == ControllerState.WAIT_APP_MESSAGE_ONE) {
                LogManager.d(TAG, "handleAppMessage / WAIT_APP_MESSAGE_ONE");
                stopTimeOut();
                acknowledgeChallengeResponse(msgData);
                state = ControllerState.WAIT_APP_MESSAGE_TWO;
            } else if (state == ControllerState.WAIT_APP_MESSAGE_TWO) {
                state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
            }
            // Every app message, the first included, is forwarded with mRoutingId after the state
            // has advanced.
            onReceivedAppData(mRoutingId, msgData);
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in app message, going to Idle", ex);
            onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
            state = ControllerState.IDLE;
        }
    }

    @Override
    protected void handleTimeout() {
        // A retry happens only in WAIT_PACKET_THREE or WAIT_APP_MESSAGE_TWO, and only while
        // mRetryCounter is negative. Each retry raises the counter by one and returns without
        // reporting an error, resending the trans packets or rerunning the challenge depending on
        // the state.
        if ((state == ControllerState.WAIT_PACKET_THREE) ||
                (state == ControllerState.WAIT_APP_MESSAGE_TWO)) {
                        //Retry the whole authentication
            if (mRetryCounter < 0) {
                mRetryCounter++;
                if (state == ControllerState.WAIT_PACKET_THREE) {
                    sendTrans();
                    LogManager.d(TAG, "retrying sendTrans : " + mRetryCounter);
                } else if (state == ControllerState.WAIT_APP_MESSAGE_TWO) {
                    handleChallenge(packetThree.getChallenge(), packetThree.getTpOffset());
                    LogManager.d(TAG, "retrying handleChallenge : " + mRetryCounter);
                }
                return;
            }
        }

        LogManager.i(TAG, "Timeout: ");

        //Reset the retry for the next authentication
        mRetryCounter = 0;

        // Any other timeout is final. TIMEOUT_OCCURRED is reported, the connection object is
        // marked disconnected, and the transport disconnects at once, without the delay used on
        // parse errors.
        onError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        state = ControllerState.IDLE;

        if(mVehicleConnection!=null){
                mVehicleConnection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }

        mTransportProtocol.disconnect();
    }

    @Override
    protected void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent transportProtocolEvent) {
        LogManager.i(TAG, "TransportProtocolEvent: event = " + transportProtocolEvent.toString() + " / controllerState = " + state.toString());
        switch (transportProtocolEvent) {
            case CONNECTING:
                // Clearing this lets the next handshake report AUTHENTICATED again.
                authenticated = false;
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                startTimeOut(TIMEOUT_ON_CONNECTION);
                break;

            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                mRetryCounter = 0;
                restartTimeOut(TIMEOUT_ON_CONNECTION);
                // The state is set before sendTrans so that the device's reply is parsed as packet
                // three.
                state = ControllerState.WAIT_PACKET_THREE;
                // Daimler-version devices get no trans packets here, yet the state still waits for
                // packet three.
                if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                    sendTrans();
                }
                break;

            case OS_CONNECTION_ERROR:
                LogManager.e(TAG, "handleTransportProtocolEvent / OS_CONNECTION_ERROR");
                stopTimeOut();
                state = ControllerState.IDLE;
                setCurrentOperation(CurrentOperation.IDLE);
                onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                break;

            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                mTransportProtocol.cancelDisconnectionDelayed();
                // CONNECTION_INTERRUPTED is reported only when the link drops mid-handshake or
                // mid-session, not when the machine is already IDLE.
                if (state != ControllerState.IDLE) {
                    onError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                }
                LogManager.d(TAG, "handleTransportProtocolEvent / DISCONNECTED");
                state = ControllerState.IDLE;
                stopTimeOut();
                setCurrentOperation(CurrentOperation.IDLE);
                break;
        }
    }

    @Override
    protected void send(InBlueComLib.ApplicationId appId, byte[] msgData) {
        // V2 sends raw bytes with no application header, and formatToAppData likewise returns its
        // input unchanged.
        send(msgData);
    }

    protected void send(byte[] msgData) {
        mTransportProtocol.sendPacket(msgData);
    }

    @Override
    protected void sendChallengeResponse(byte[] sessionKey, byte nik) {
        send(PacketFactory.getPacketFour(sessionKey, mCmdToPerform, nik).getPacketBytes());
        state = ControllerState.WAIT_APP_MESSAGE_ONE;
        //Fake the authenticated state if no app message arrives in time
        if (mCmdToPerform == 0) {
            createTimerObservable()
                    .subscribe(createTimeoutObserver());
        }
    }

    @Override
    protected void sendTrans(byte[] msgData) {
        // Expects at least 32 bytes. The two 16-byte halves become the derivation parameters, and
        // both resulting packets go to the transport in one sendPackets call.
        List<Packet> packets = PacketFactory.getDerivationParameterPackets(Arrays.copyOfRange(msgData, 0, HALF_KEY_LENGTH),
                Arrays.copyOfRange(msgData, HALF_KEY_LENGTH, 2 * HALF_KEY_LENGTH));
        sendPackets(new byte[][]{packets.get(0).getPacketBytes(), packets.get(1).getPacketBytes()});
    }

    private void sendPackets(byte[][] packetsBytes) {
        mTransportProtocol.sendPackets(packetsBytes);
    }

    @Override
    protected void stopCommunication() {
        LogManager.i(TAG, "Communication stopped => move to IDLE state");
        // Only the state is reset; the authenticated flag and the transport are left as they are.
        state = ControllerState.IDLE;
    }
}
