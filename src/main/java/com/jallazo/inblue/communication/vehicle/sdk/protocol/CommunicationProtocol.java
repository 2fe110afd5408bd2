package com.jallazo.inblue.communication.vehicle.sdk.protocol;

import com.jallazo.inblue.communication.vehicle.sdk.BaseProtocol.ProtocolBase;
import com.jallazo.inblue.communication.vehicle.sdk.BaseProtocol.protocol.message.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.BaseProtocol.protocol.message.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.BaseProtocol.protocol.message.TransMessage;
import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Class which implements {@link ProtocolBase} with a trans / challenge / response
 * handshake followed by application messages
 */
public final class CommunicationProtocol extends ProtocolBase
{
    /**
     * private object that keeps a copy of the challenge received from the host in case we need to send it more than once
     */
    private ChallengeMessage challenge;
    
    /**
     * Private enum of state used internally
     */
    private enum ControllerState
    {
        IDLE, WAIT_MESSAGE_TWO, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_TWO, WAIT_APP_MESSAGE_OTHERS
    }
    
    /**
     * Current state of the controller
     */
    private ControllerState state = ControllerState.IDLE;
    
    
    /**
     * Binds this protocol to one scanned device, its BLE link and the credential used for the
     * handshake; the fixed true flag is passed through to the base class.
     */
    public CommunicationProtocol(DeviceScan device, BleConnection controller, Credential credential)
    {
        super(device, controller, credential, true);
    }
    
    /**
     * Handles a received application message and advances the application message state
     *
     * @param data
     *            received message bytes
     */
    private void handleAppMessage(byte[] data)
    {
        try
        {
            // The first application message resets and loads the application data, so later
            // messages are forwarded against that context.
            if (state == ControllerState.WAIT_APP_MESSAGE_ONE)
            {
                clearAppData();
                processFirstAppMessage(data);
                state = ControllerState.WAIT_APP_MESSAGE_TWO;
            }
            else if (state == ControllerState.WAIT_APP_MESSAGE_TWO)
            {
                state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
            }
            // Every application message, including the first, is forwarded, whatever state it
            // arrived in.
            forwardAppMessage(applicationData, data);
        }
        catch (Exception exception)
        {
            // A malformed application message drops the session back to IDLE and starts a 750 ms
            // timer rather than retrying in place.
            LogManager.e("InBlueC.CommunicationProtocol", "Error in app message, going to Idle", exception);
            notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            controller.startTimer(750);
            state = ControllerState.IDLE;
        }
    }
    
    /*****************************************
     * protected methods
     */
    @Override
    protected void handleTransportEvent(InBlueConnection.TransportProtocolEvent tpEvent)
    {
        // log transport protocol event and current state of controller
        LogManager.i("InBlueC.CommunicationProtocol", "handleTPEvent: TPEvent = " + tpEvent.toString() + ", controllerState = "
                + state.toString());
        
        int delay;
        switch (tpEvent)
        {
            // transport is connected, schedule timer for inblue application
            case CONNECTED:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTED);
                retryCount = 0;
                // While pairing the link is only held open (60 s) and no handshake starts;
                // otherwise the peer has 5 s to answer with message two.
                if (!getProtocolState().equals(ProtocolState.PAIRING_RUNNING)) {
                    delay = 5000;
                    scheduleTimeout(delay);
                    state = ControllerState.WAIT_MESSAGE_TWO;
                    // send transport message
                    // in case we have pairing room we will not send Trans if InBlue device is previous SDK
                    if(device.getScanInfo().getVersion() != -125){
                        // Devices reporting version -125 get no trans message, so the handshake
                        // waits on the peer alone.
                        startHandshake();
                    }
                    
                } else {
                    delay = 60000;
                    scheduleTimeout(delay);
                }
                break;
            
            case OS_CONNECTION_ERROR:
                // if OS error might be reset transport on this behavior
                clearAppData();
                // The local state is cleared before reporting and the base protocol state right
                // after, so a listener that reconnects starts from IDLE.
                state = ControllerState.IDLE;
                if (!getProtocolState().equals(ProtocolState.PAIRING_RUNNING)) {
                    notifyError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                } else {
                    // if in pairing state and this happens then we failed to pair so notify and return
                    notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
                }
                setProtocolState(ProtocolState.IDLE);
                break;
            
            case DISCONNECTED:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.DISCONNECTED);
                // The pending timeout is cancelled first so it cannot fire on a link that is
                // already gone.
                controller.cancelTimeout();
                // A drop in IDLE or WAIT_APP_MESSAGE_TWO is not reported as an interruption; any
                // other state counts as a broken session.
                if (!(state.equals(ControllerState.IDLE) ||
                        state.equals(ControllerState.WAIT_APP_MESSAGE_TWO))){
                    LogManager.i("InBlueC.CommunicationProtocol", "Trigger timeout: " + state);
                    // interrupted connection
                    notifyError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getProtocolState().equals(ProtocolState.PAIRING_RUNNING)) {
                        notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }
                setProtocolState(ProtocolState.IDLE);
                state = ControllerState.IDLE;
                clearAppData();
                break;
            
            case PAIRED:
                // PAIRED is acted on only when a pin code is present; otherwise the event is
                // ignored.
                if (pinCode != null)
                {
                    notifyPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    notifyError(InBlueComLib.Error.NO_ERROR);
                    // Transition to wait for message 3 and expected it in the timeout time
                    if(device.getScanInfo().getVersion() != -125){
                        delay = 750;
                        state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
                        scheduleTimeout(delay);
                    } else {
                        setProtocolState(ProtocolState.IDLE);
                        state = ControllerState.IDLE;
                    }
                }
                break;
            case UNPAIRED:
                // transition to idle mode OK
                setProtocolState(ProtocolState.IDLE);
                state = ControllerState.IDLE;
                //At this point and as we already know that is unpaired let's launch the notification
                notifyPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                break;
            
            case CONNECTING:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.CONNECTING);
                // A pairing connection gets a 15 s timeout, while a normal connection schedules a
                // retry after 5 s.
                if (getProtocolState().equals(ProtocolState.PAIRING_RUNNING)) {
                    delay = 15000;
                    scheduleTimeout(delay);
                } else {
                    delay = 5000;
                    scheduleRetry(delay);
                }
                break;
            
            default:
                break;
        }
    }
    
    @Override
    protected void handleApplicationData(InBlueComLib.ApplicationId applicationId, byte[] data)
    {
        // Application data is sent as is, with no message framing, since encodeData also returns
        // the bytes unchanged.
        sendBytes(data);
    }
    
    @Override
    protected void sendResponse(byte[] bytes, byte trailer)
    {
        // The trailer parameter is ignored; the pinCodeTrailer field is written instead.
        ResponseMessage response = new ResponseMessage.ResponseMessageBuilder().setPayload(bytes).setTrailer(pinCodeTrailer).build();
        sendBytes(response.getData());
        // After the response the peer's next packet is treated as the first application message.
        state = ControllerState.WAIT_APP_MESSAGE_ONE;
    }
    
    
    @Override
    protected byte[] encodeData(byte[] data)
    {
        return data;
    }
    
    /**
     * method which must handle all received BLE packet
     * depending on {@link #state} this method will trigger ApplicationMessage handling
     * if state is {@link ControllerState#WAIT_APP_MESSAGE_ONE}, {@link ControllerState#WAIT_APP_MESSAGE_TWO} or {@link ControllerState#WAIT_APP_MESSAGE_OTHERS}
     * or handle transport messages { {@link ControllerState#WAIT_MESSAGE_TWO}}
     * in case if the format of transport packet isn't valid this method will change to {@link ControllerState#IDLE}
     * 
     * @param data
     *            array of bytes representing a received message
     */
    @Override
    protected void handleReceivedPacket(final byte[] data)
    {
        switch (state)
        {
            case WAIT_MESSAGE_TWO:
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                // Message two with challenge
                try
                {
                    // Parsing throws if the type byte is not CHALLENGE; the copy is kept so a
                    // timeout can resend the same response.
                    ChallengeMessage challenge = new ChallengeMessage(data);
                    this.challenge = challenge;
                    sendChallengeResponse(challenge.getChallenge(), (byte) 0);
                }
                catch (Exception exception)
                {
                    LogManager.e("InBlueC.CommunicationProtocol", "Error in message two, going to Idle", exception);
                    notifyError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    // A bad message two starts a 750 ms timer and returns to IDLE, so later
                    // packets are ignored.
                    controller.startTimer(750);
                    state = ControllerState.IDLE;
                }
                break;
            
            case WAIT_APP_MESSAGE_ONE:
                // The first application packet is what confirms authentication; control then falls
                // through to the shared handler.
                notifyConnectionStatus(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                //intentional execution flow -- no break statement
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                // now can determine the service it was directed to
                handleAppMessage(data);
                
                break;
            
            case IDLE:
            default:
                break;
        }
        LogManager.d("InBlueC.CommunicationProtocol", "State: " + state);
    }
    
    @Override
    protected void handleTimeout()
    {
        // Only the two handshake wait states may be retried; every other state ends in a timeout
        // error.
        if (state == ControllerState.WAIT_MESSAGE_TWO ||
            state == ControllerState.WAIT_APP_MESSAGE_TWO)
        {
            // retryCount is reset to 0 on CONNECTED and after each timeout, so this branch runs
            // only if it is negative, and each retry moves it one step toward 0.
            if (retryCount < 0)
            {
                retryCount++;
                if (state == ControllerState.WAIT_MESSAGE_TWO)
                {
                    startHandshake();
                    LogManager.d("InBlueC.CommunicationProtocol", "retrying sendTrans : " + retryCount);
                }
                else if (state == ControllerState.WAIT_APP_MESSAGE_TWO)
                {
                    // Resends the reply to the challenge kept from message two; challenge is only
                    // set once message two has been parsed.
                    sendChallengeResponse(challenge.getChallenge(), (byte) 0);
                    LogManager.d("InBlueC.CommunicationProtocol", "retrying handleChallenge : " + retryCount);
                }
                else
                {
                    // This branch cannot be reached because the outer condition limits state to
                    // the two cases above.
                    return;
                }
                return;
            }
        }
        LogManager.i("InBlueC.CommunicationProtocol", "Timeout: ");
        if (getProtocolState().equals(ProtocolState.PAIRING_RUNNING)) {
            // if in pairing state and this happens then we failed to pair so notify and return
            notifyPairingEvent(InBlueComLib.PairingEvent.FAILED);
        }
    
        retryCount = 0;
        notifyError(InBlueComLib.Error.TIMEOUT_OCCURRED);
    
        // the self state and protocol state is in idle
        state = ControllerState.IDLE;
        setProtocolState(ProtocolState.IDLE);
        // when timeout occurs then we should clear the authentication and disconnect BLE
        if (connection != null) connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        controller.stopTimer();
    }
    
    @Override
    protected void sendTrans(byte[] data)
    {
        TransMessage trans = new TransMessage.TransMessageBuilder().setPayload(data).build();
        sendBytes(trans.getData());
    }
    
    void sendBytes(byte[] data)
    {
        controller.send(data);
    }
    
    @Override
    protected void resetToIdle() {
        LogManager.i("InBlueC.CommunicationProtocol", "set to idle");
        state = ControllerState.IDLE;
    }
}
