/*
 * Runs the v3 connect-and-authenticate handshake as a state machine over ControllerState, fed by
 * transport events, incoming data and timeouts. A non-pairing CONNECTED event sets
 * WAIT_MESSAGE_TWO and, unless the scanned version is the excluded ScanInfo version, calls
 * sendTrans. The next incoming data is parsed as a MessageTwo and its challenge goes to
 * handleChallenge. sendChallengeResponse sends a MessageThree and moves to WAIT_APP_MESSAGE_ONE,
 * after which each message is passed up as application data while the state steps through
 * WAIT_APP_MESSAGE_TWO to WAIT_APP_MESSAGE_OTHERS. Parse failures, disconnects, OS errors and
 * final timeouts return the state to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.CommunicationProtocol;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageOne;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageThree;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages.MessageTwo;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public final class CommunicationProtocolV3 extends CommunicationProtocol {
    private ControllerState controllerState = ControllerState.IDLE;
    /**
     * Kept after parsing so that a timeout in WAIT_APP_MESSAGE_TWO can rerun handleChallenge with
     * the same challenge.
     */
    private MessageTwo messageTwo;

    public CommunicationProtocolV3(final DeviceScan deviceScanning,
                                   final ConnectionManager connectionManager,
                                   final Credential credential) {
        super(deviceScanning, connectionManager, credential, true);
    }

    /**
     * Moves the app-message phase on one step per message. The first message stops the timer and
     * acknowledges the challenge response, the second moves to WAIT_APP_MESSAGE_OTHERS, and later
     * ones leave the state alone. Any exception reports a format error, schedules a delayed
     * disconnect and drops to IDLE.
     */
    private void handleAppMessage(byte[] message) {
        LogManager.i(TAG, "handle app message: " + controllerState.toString());
        try {
            if (controllerState == ControllerState.WAIT_APP_MESSAGE_ONE) {
                LogManager.d(TAG, "handleAppMessage / WAIT_APP_MESSAGE_ONE");
                stopTimeOut();
                acknowledgeChallengeResponse(message);
                controllerState = ControllerState.WAIT_APP_MESSAGE_TWO;

            } else if (controllerState == ControllerState.WAIT_APP_MESSAGE_TWO) {
                controllerState = ControllerState.WAIT_APP_MESSAGE_OTHERS;
            }
            onReceivedAppData(mRoutingId, message);
        }catch (Exception e){
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
            controllerState = ControllerState.IDLE;
        }
    }

    @Override
    protected void handleIncomingData(byte[] incomingData) {
        LogManager.i(TAG, "handle incoming message: " + controllerState.toString());
        switch (controllerState) {
            // The status becomes AUTHENTICATING before parsing, even when parsing then fails.
            case WAIT_MESSAGE_TWO:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    messageTwo = new MessageTwo(incomingData);
                    handleChallenge(messageTwo.getChallenge(), (byte) 0);
                }catch (Exception e){
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    onError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    mTransportProtocol.disconnect(TIME_BEFORE_DISCONNECTION);
                    controllerState = ControllerState.IDLE;
                }
                break;
            // No break here: the first app message reports AUTHENTICATED and then falls through to
            // the shared handling.
            case WAIT_APP_MESSAGE_ONE:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(incomingData);
                break;
            default:
                break;
        }
        LogManager.d(TAG, "State: " + controllerState);
    }

    @Override
    protected byte[] formatToAppData(byte[] incomingData) {
        return incomingData;
    }

    @Override
    protected void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent event){
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + event.toString() + ", controllerState = "+ controllerState.toString());

        switch (event) {
            case CONNECTING:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                // When pairing, an already running timer is restarted with the pairing timeout; a
                // plain connect starts a new one.
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    restartTimeOut(TIMEOUT_ON_CONNECTION_FOR_PAIRING);
                } else {
                    startTimeOut(TIMEOUT_ON_CONNECTION);
                }
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                mRetryCounter = 0;
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    restartTimeOut(TIMEOUT_AFTER_CONNECTION_FOR_PAIRING);
                } else {
                    restartTimeOut(TIMEOUT_ON_CONNECTION);
                    // The state is set before sending so that the reply is routed to the
                    // MessageTwo branch. While pairing, the state is left as it was.
                    controllerState = ControllerState.WAIT_MESSAGE_TWO;
                    if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        sendTrans();
                    }
                }
                break;
            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                // The link is already down, so any pending delayed disconnect is dropped.
                mTransportProtocol.cancelDisconnectionDelayed();
                // Losing the link in IDLE or in WAIT_APP_MESSAGE_TWO is not reported as an
                // interruption. Any other state is, and a pairing failure is reported too if
                // pairing was running.
                if(controllerState != ControllerState.IDLE && controllerState != ControllerState.WAIT_APP_MESSAGE_TWO){
                    onError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                        onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }
                controllerState = ControllerState.IDLE;
                LogManager.d(TAG, "handleTransportProtocolEvent / DISCONNECTED");
                setCurrentOperation(CurrentOperation.IDLE);
                stopTimeOut();
                break;
            case PAIRED:
                if (mPairingDevice != null) {
                    onPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    onError(InBlueComLib.Error.NO_ERROR);

                    // Devices without the excluded version stay connected and wait for app
                    // messages under the reception timeout; the excluded version goes idle at
                    // once.
                    if (mLastConnectedDevice.getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
                        controllerState = ControllerState.WAIT_APP_MESSAGE_OTHERS;
                        restartTimeOut(TIMEOUT_ON_RECEPTION);
                    } else {
                        setCurrentOperation(CurrentOperation.IDLE);
                        controllerState = ControllerState.IDLE;
                    }
                }
                break;
            case UNPAIRED:
                setCurrentOperation(CurrentOperation.IDLE);
                controllerState = ControllerState.IDLE;
                onPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                break;
            case OS_CONNECTION_ERROR:
                LogManager.e(TAG, "handleTransportProtocolEvent / OS_CONNECTION_ERROR");
                stopTimeOut();
                controllerState = ControllerState.IDLE;
                if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
                    onPairingEvent(InBlueComLib.PairingEvent.FAILED);
                } else {
                    onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                }
                setCurrentOperation(CurrentOperation.IDLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleTimeout() {
        // Retries only in WAIT_MESSAGE_TWO or WAIT_APP_MESSAGE_TWO, and only while mRetryCounter
        // is negative. Each retry adds one, so a counter of -1 allows a single resend and the next
        // timeout runs the failure path below.
        if (controllerState == ControllerState.WAIT_MESSAGE_TWO || controllerState == ControllerState.WAIT_APP_MESSAGE_TWO) {
            if (mRetryCounter < 0) {
                mRetryCounter++;
                if(controllerState == ControllerState.WAIT_MESSAGE_TWO)
                {
                    sendTrans();
                    LogManager.d(TAG, "retrying sendTrans : " + mRetryCounter);
                }else if(controllerState == ControllerState.WAIT_APP_MESSAGE_TWO)
                {
                    handleChallenge(messageTwo.getChallenge(),(byte) 0);
                    LogManager.d(TAG, "retrying handleChallenge : " + mRetryCounter);
                }
                return;
            }
        }

        LogManager.i(TAG, "Timeout: ");
        // On failure this reports a pairing failure if pairing was running, then a timeout error,
        // and resets the counter, the state and the operation. It tells mVehicleConnection about a
        // disconnect when one is set and calls disconnect without the delay argument used on
        // format errors.
        if (getCurrentOperation().equals(CurrentOperation.PAIRING_RUNNING)) {
            onPairingEvent(InBlueComLib.PairingEvent.FAILED);
        }
        mRetryCounter = 0;
        onError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        controllerState = ControllerState.IDLE;
        setCurrentOperation(CurrentOperation.IDLE);
        if (mVehicleConnection != null) {
            mVehicleConnection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }
        mTransportProtocol.disconnect();
    }

    @Override
    protected void sendTrans(byte[] challengeBytes) {
        // Wraps the given bytes as the trans field of a MessageOne and sends its payload.
        send(new MessageOne.Builder().setTrans(challengeBytes).build().getPayloadBytes());
    }

    @Override
    protected void sendChallengeResponse(byte[] payload, byte userType) {
        // The MAC goes out together with mCmdToPerform, and the state then expects the first app
        // message.
        send(new MessageThree.Builder().setMac(payload).setCmdId(mCmdToPerform).build().getPayloadBytes());
        controllerState = ControllerState.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    protected void stopCommunication() {
        LogManager.i(TAG, "Communication stopped => move to IDLE state");
        // Resets only the state, leaving timers and the link as they are.
        controllerState = ControllerState.IDLE;
    }

    @Override
    protected void send(InBlueComLib.ApplicationId applicationId, byte[] data) {

        // Forwards the data to the transport without adding the application id.
        send(data);
    }

    void send(byte[] data) {
        mTransportProtocol.send(data);
    }

    private enum ControllerState {
        /**
         * States in handshake order: idle, waiting for MessageTwo, then the first, the second and
         * all later app messages.
         */
        IDLE, WAIT_MESSAGE_TWO, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_TWO, WAIT_APP_MESSAGE_OTHERS
    }
}
