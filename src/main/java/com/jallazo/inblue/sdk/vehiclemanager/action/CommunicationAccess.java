/*
 * Runs one access exchange with the vehicle as a state machine driven by connection events,
 * incoming commands, pairing events, timeouts and resets. Authentication starts the exchange and
 * waits for message four. Message four's result then picks message five or message fifteen as the
 * next reply to wait for. A successful pairing sends a packet and waits for message fourteen. Each
 * handler for a final reply publishes its result and then NO_ERROR before going back to IDLE.
 * Timeouts, resets, disconnects and parsing errors publish an error chosen from the current state
 * and also return to IDLE.
 */
package com.jallazo.inblue.sdk.vehiclemanager.action;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.keys.KeyBundle;
import com.jallazo.inblue.sdk.vehiclemanager.payload.InsyncPayload;
import com.jallazo.inblue.sdk.vehiclemanager.payload.PairedListPayload;
import com.jallazo.inblue.sdk.vehiclemanager.payload.ResultPayload;
import com.jallazo.inblue.sdk.vehiclemanager.payload.VirtualKeyInfo13Payload;
import com.jallazo.inblue.sdk.vehiclemanager.payload.VirtualKeyInfoPayload;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.nio.charset.StandardCharsets;

public class CommunicationAccess extends com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess {

    /**
     * Current step of the exchange. The success, error, timeout, reset and disconnect paths all
     * set it back to IDLE, and dispatchMessage parses incoming data only while it holds one of the
     * WAIT states.
     */
    private State state;

    public CommunicationAccess() {
        state = State.IDLE;
    }

    @Override
    public void onConnection(InBlueConnection connection) {
        InBlueComLib.ConnectionStatus status = connection.getConnectionStatus();

        // Authentication starts the exchange, and the timeout guards the wait for message four,
        // the first reply expected.
        if (status == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MS);
            state = State.WAIT_MESSAGE_FOUR;
        } else {
            // Any other status cancels the pending timeout, so onTimeout cannot fire for an
            // exchange that is no longer running.
            stopTimeout();
            if (status == InBlueComLib.ConnectionStatus.DISCONNECTED && state == State.WAIT_MESSAGE_FIVE) {
                // connection lost after message 4
                publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
            }
            state = State.IDLE;
        }
    }

    @Override
    protected void onTimeout() {

        LogManager.i("InBlue.CommunicationAccess", "Timeout: ");

        // Waiting for message five means message four already arrived with OK, so the timeout is
        // reported as INSYNC_NOT_RECEIVED rather than as a generic TIMEOUT_OCCURRED.
        if(state == State.WAIT_MESSAGE_FIVE) // connection lost after message 4
        {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        }
        else
        {
            publishError(InBlueLibError.TIMEOUT_OCCURRED);
        }

        state = State.IDLE;
    }

    @Override
    public byte[] handleCommand(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand command, byte[] data) {
        setConnection(connection);
        byte[] toSend = new byte[0];
        // Any exception thrown while parsing or handling drops the exchange to IDLE and publishes
        // RECEIVED_PACKET_WITH_WRONG_FORMAT, and the empty array is returned.
        try {
            toSend = dispatchMessage(applicationId, command, data);
        } catch (Exception e) {
            LogManager.e("InBlue.CommunicationAccess", "Error in message parsing, going to idle", e);
            state = State.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }

        LogManager.d("InBlue.CommunicationAccess", "processReceivedData ending state: " + state);
        return toSend;
    }

    private byte[] dispatchMessage(InBlueComLib.ApplicationId applicationId, AccessCommand command, byte[] data) throws  Exception {
        byte[] toSend = new byte[0];

        // The state, not the command or application id, picks which payload class parses data, and
        // in IDLE the data is ignored. Each waiting branch stops the timeout before parsing, so an
        // exception while parsing leaves no timeout running.
        switch (state) {
            case WAIT_MESSAGE_FOUR:
                stopTimeout();
                handleMessageFour(new ResultPayload(data), command);
                break;
            case WAIT_MESSAGE_FIVE:
                stopTimeout();
                handleMessageFive(new InsyncPayload(data));
                break;
            case WAIT_MESSAGE_FIFTEEN:
                stopTimeout();
                handleMessageFifteen(new PairedListPayload(data));
                break;
            case WAIT_MESSAGE_FOURTEEN:
                stopTimeout();
                handleMessageFourteen(new VirtualKeyInfoPayload(data));
                break;
            default:

                break;
        }
        return toSend;
    }

    @Override
    public byte[] handlePairing(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent pairingEvent,
                                PairingData pairingData) {
        byte[] packet = new byte[0];

        // Only a SUCCESS event starts the exchange. Any other event drops whatever exchange was in
        // progress to IDLE without publishing an error.
        switch (pairingEvent) {

            case SUCCESS:
                packet = startPairing(connection, deviceName, pairingData);
                break;
            default:

                state = State.IDLE;
        }

        return packet;
    }

    @Override
    public byte[][] handleKeys(KeyExchangeData keys) {
        byte[][] toReturn = new byte[0][];
        return toReturn;
    }

    private byte[] startPairing(InBlueConnection connection, String deviceName, PairingData pairingData) {
        byte[] packet = new byte[0];

        // Devices with no device object, or whose scan info reports version 0x83, skip the
        // exchange. They finish at once with NO_ERROR.
        if (connection.getDevice() != null && connection.getDevice().getScanInfo().getVersion() != ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
            // The reply expected to this pairing packet is message fourteen, which dispatchMessage
            // sends to handleMessageFourteen.
            state = State.WAIT_MESSAGE_FOURTEEN;
            packet = buildPairingPacket(deviceName, pairingData);
        } else {
            state = State.IDLE;
            publishError(InBlueLibError.NO_ERROR);
        }
        return packet;
    }

    private byte[] buildPairingPacket(String deviceName, PairingData pairingData) {

        VirtualKeyInfo13Payload.KeyInfo13Builder builder = new VirtualKeyInfo13Payload.KeyInfo13Builder();
        // The pairing data bytes go to the builder as head and the UTF-8 bytes of the device name
        // as tail.
        builder.withHead(pairingData.getBytes()).withTail(deviceName.getBytes(StandardCharsets.UTF_8));

        return builder.build().getPayload();
    }

    private void handleMessageFour(ResultPayload resultPayload, AccessCommand command) {
        ResultPayload.Result result = resultPayload.getResult();
        LogManager.d("InBlue.CommunicationAccess", "handleMessageFour result: " + result.toString());
        switch (result) {
            case OK:
                // OK moves on to the second reply: a GET_PAIRED_LIST command waits for message
                // fifteen, and every other command waits for message five. Because dispatchMessage
                // already stopped the timeout, restartTimeout gives this second wait a full
                // TIMEOUT_MS window of its own.
                state = command == AccessCommand.GET_PAIRED_LIST ? State.WAIT_MESSAGE_FIFTEEN : State.WAIT_MESSAGE_FIVE;
                restartTimeout(TIMEOUT_MS);
                break;
            case COMMAND_RIGHTS_REFUSED:
                state = State.IDLE;
                publishError(InBlueLibError.RIGHTS_REFUSED);
                break;
            case UNUSED_1:
            case UNUSED_2:
            case UNUSED_3:
            case UNUSED_4:
            case UNUSED_5:
            case UNUSED_6:
            case UNKNOWN_ERROR:
                state = State.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e("InBlue.CommunicationAccess", "Unknown error in Message 4: result = "+result.toString());
                break;
            // Results not listed above leave the state at WAIT_MESSAGE_FOUR, so the next incoming
            // data is again parsed as message four.
            default:
                break;
        }
    }

    private void handleMessageFive(InsyncPayload payload) {
        // Builds the status snapshot from the message-five payload with ignition status always set
        // to false, and the builder order here decides which payload getter feeds each InsyncData
        // field.
        InsyncData.Builder databuilder = new InsyncData.Builder();
        databuilder.setLockStatus(payload.isHoodOpen())
                .setFuelLevel(payload.getTireFrontRightPressure())
                .setIgnitionStatus(false)
                .setEngineRunning(payload.isTrunkOpen())
                .setBatteryLevel(payload.getBatteryLevel())
                .setServiceStatus(payload.isLocked())
                .setFrontLeftDoorState(payload.isStatusBit0())
                .setFrontRightDoorState(payload.isStatusBit2())
                .setRearLeftDoorState(payload.isStatusBit1())
                .setRearRightDoorState(payload.isStatusBit3())
                .setTrunkState(payload.isStatusBit5())
                .setHoodState(payload.isStatusBit4())
                .setRearWindowState(payload.isStatusBit6())
                .setTireFrontLeftPressure(payload.getFrontLeftDoorState())
                .setTireFrontRightPressure(payload.getFrontRightDoorState())
                .setTireRearRightPressure(payload.getRearRightDoorState())
                .setTireRearLeftPressure(payload.getRearLeftDoorState())
                .setDistanceToNextMaintenanceService(payload.getServiceStatus())
                .setTotalDistanceDriven(payload.getRearWindowState())
                .setLatitude(payload.getDistanceToNextMaintenanceService())
                .setLongitude(payload.getLatitude());

        // The snapshot is published before NO_ERROR, so listeners receive the data before the
        // completion signal.
        publishInsync(databuilder.build());
        publishError(InBlueLibError.NO_ERROR);
        state = State.IDLE;
    }

    private void handleMessageFourteen(VirtualKeyInfoPayload payload) {
        // The bundle is built from the payload's third block, last block and content, in that
        // order, and is published as an event before the NO_ERROR completion.
        KeyBundle info = new KeyBundle(payload.getThirdBlock(), payload.getLastBlock(), payload.getContent());
        publishEvent(info);
        state = State.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }

    private void handleMessageFifteen(PairedListPayload payload) {
        // The key table from the paired list is flattened into a single byte array by
        // Utils.tableByteToByteArray before it is published.
        publishData(Utils.tableByteToByteArray(payload.getKeys()));
        publishError(InBlueLibError.NO_ERROR);
        state = State.IDLE;
    }

    @Override
    protected void onReset() {
		LogManager.i("InBlue.CommunicationAccess", "set to idle");
        // Follows the same rule as onTimeout: after message four it reports INSYNC_NOT_RECEIVED,
        // in any other waiting state it reports CONNECTION_INTERRUPTED_BLE, and from IDLE it
        // publishes nothing.
        if( state == State.WAIT_MESSAGE_FIVE ) // connection lost after message 4
        {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        }
        else if( state != State.IDLE )// Unexpected reset
        {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = State.IDLE;
    }

    /**
     * Steps of the exchange, each named after the message it waits for. Four is the first reply
     * after authentication, five or fifteen follows an OK result, and fourteen answers the pairing
     * packet.
     */
    private enum State {
        IDLE,
        WAIT_MESSAGE_FOUR,
        WAIT_MESSAGE_FIVE,
        WAIT_MESSAGE_FOURTEEN,
        WAIT_MESSAGE_FIFTEEN;
    }



}
