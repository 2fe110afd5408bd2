/*
 * Runs the receiving side of an exchange on an authenticated connection as a state machine: state
 * names the packet it waits for, and each incoming frame is parsed as that packet, so a frame
 * arriving in IDLE is ignored. A result packet leads to one of three paths: completion, a data
 * packet whose part is joined to a held payload, or a status packet followed by a location packet,
 * which are published together as sync and diagnostic data. A timer bounds each wait, and
 * timeouts, resets, parse failures and error results all return to IDLE with an error published.
 * handleKeys separately turns key bytes into two outgoing packets.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessCommand;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.LocationPacket;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.Packet;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.PacketFactory;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.Packet6;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.ResultPacket;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.ResultPacket.ResultType;
import com.jallazo.inblue.sdk.vehiclemanager.packet6.StatusPacket;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyExchangeData;
import com.jallazo.inblue.sdk.virtualkeymanager.PairingData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Protocol module handling the exchange of packets 5 to 8 once the connection is authenticated.
 */

public class CommunicationAccess extends com.jallazo.inblue.sdk.vehiclemanager.access.CommunicationAccess {

	/**
	 * Each non-idle value names the packet number expected next; dispatchPacket parses the
	 * incoming frame according to it.
	 */
	private enum CommunicationState {
		IDLE, WAIT_PACKET_FIVE, WAIT_PACKET_SIX, WAIT_PACKET_SEVEN, WAIT_PACKET_EIGHT

	}

    private static final String TAG = "InBlue.CommunicationAccess";

    private static final int HALF_KEY_LENGTH = 16;
    private static final int KEY_LENGTH = 32;

	private CommunicationState state = CommunicationState.IDLE;
	/**
	 * Holds the status packet, then the location packet, of one exchange. publishSyncData reads
	 * positions 0 and 1, and handlePacketFive clears the list.
	 */
	private List<Packet> packets = new ArrayList<>();
	/**
	 * Set only by a TSR_EXPIRED result; handleData1Packet joins it with the next data packet.
	 */
	private byte[] pendingData;

	/**
	 * Called with the timer already stopped by dispatchPacket; each outcome either restarts it for
	 * the next wait or ends in IDLE. Each call publishes outgoing exactly once: either the
	 * forwarded payload or null.
	 */
	private void handlePacketFive(InBlueDevice device, ResultPacket packet) {
		ResultType result = packet.getResult();
		LogManager.d(TAG, "handlePacketFive result: " + result.toString());
		boolean payloadSent = false;

        switch (result) {
            case OK:
                // Devices of version 0x83 do not send packets 7 and 8
				if (device != null && device.getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE) {
					state = CommunicationState.IDLE;
					publishError(InBlueLibError.NO_ERROR);
					stopTimeout();
				}
                else {
					// Also reached when device is null.
					state = CommunicationState.WAIT_PACKET_SEVEN;
					restartTimeout(TIMEOUT_MS);
				}

                break;
            case TSR_EXPIRED:
            case TIMER_RESYNCHRO:
                if (result == ResultType.TSR_EXPIRED) {
					// The 16-byte payload is held until the data packet arrives, instead of being
					// published now.
					pendingData = packet.getPayload();
					state = CommunicationState.WAIT_PACKET_SIX;
					restartTimeout(TIMEOUT_MS);
                } else {
                    payloadSent = true;
                    // The payload goes out directly, and the flow continues with packet 7.
                    publishOutgoing(packet.getPayload());
                    state = CommunicationState.WAIT_PACKET_SEVEN;
					restartTimeout(TIMEOUT_MS);
                }

                break;
            case KEY_OUTDATED:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.KEY_IS_EXPIRED);
                break;
            case KEY_NOT_YET_ACTIVE:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
                break;
            case PIN_CODE_EXCEEDED:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.PIN_CODE_EXCEEDED);
                break;
            case SYNC_ALREADY_ONGOING:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
                break;
            case UNKNOWN:
                state = CommunicationState.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e(TAG, "Unknown error in Packet 5");
                break;
        }

        if (!payloadSent) {
            publishOutgoing(null);
        }
        // Cleared after every result so the status and location packets that follow land at
        // positions 0 and 1.
        packets.clear();
	}

    /**
     * Handles packet 8: publishes the synchronized data and returns to the idle state.
     * @param packet8 the location packet
     */
    private void handleLocationPacket(LocationPacket packet8) {
        // Relies on the status packet having been added first in the same exchange, since
        // publishSyncData casts position 0 to StatusPacket and position 1 to LocationPacket.
        packets.add(packet8);

        publishSyncData();

        state = CommunicationState.IDLE;
        // NO_ERROR is published after the data, marking the exchange complete.
        publishError(InBlueLibError.NO_ERROR);
    }

    private void handleStatusPacket(StatusPacket packet7) {
        packets.add(packet7);
        // dispatchPacket restarts the timer for this wait after this method returns.
        state = CommunicationState.WAIT_PACKET_EIGHT;
    }

	private void handleData1Packet(Packet6 packet6) {
		if (pendingData != null) {
			// The output is the held payload followed by the data packet's part; the timer stopped
			// in dispatchPacket is not restarted.
			byte[] output = Utils.concat(pendingData, packet6.getData2());

			state = CommunicationState.IDLE;
			publishError(InBlueLibError.NO_ERROR);
			publishData(output);
		} else {
			// A data packet with no held part means no TSR_EXPIRED result preceded it.
			LogManager.e(TAG, "Invalid DATA_1 part, aborting");
			state = CommunicationState.IDLE;
			publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
		}
	}

	private byte[] dispatchPacket(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand command, byte[] packet) throws Exception {
		// Always returned empty; results leave through the publish methods.
		byte[] output = new byte[0];

		switch (state) {
        case WAIT_PACKET_FIVE: {
            // Each case stops the timer before parsing, so a parse exception caught in
            // handleCommand leaves no timer running.
            stopTimeout();
            ResultPacket packet5 = ResultPacket.parse(packet);
            handlePacketFive(connection.getDevice(), packet5);
            break;
        }
		case WAIT_PACKET_SIX: {
			stopTimeout();
			Packet6 packet6 = Packet6.parse(packet);
			handleData1Packet(packet6);
			break;
		}
		case WAIT_PACKET_SEVEN: {
			stopTimeout();
			StatusPacket packet7 = StatusPacket.parse(packet);
			handleStatusPacket(packet7);
			// Restarted after handling so the wait for packet 8 gets a full TIMEOUT_MS.
			restartTimeout(TIMEOUT_MS);
			break;
		}
        case WAIT_PACKET_EIGHT: {
            stopTimeout();
            LocationPacket packet8 = LocationPacket.parse(packet);
            handleLocationPacket(packet8);
            break;
        }

		// In IDLE the frame is dropped without an error.
		default:
			break;
		}
		return output;
	}

	private void publishSyncData() {
        InsyncData.Builder insyncBuilder = new InsyncData.Builder();

        StatusPacket packet7 = (StatusPacket) packets.get(0);
        LocationPacket packet8 = (LocationPacket) packets.get(1);

        // Engine running is set to false, not read from either packet.
        insyncBuilder
                .setLockStatus(packet7.isLocked())
                .setFuelLevel(packet7.getFuelLevel())
                .setIgnitionStatus(packet7.isIgnitionOn())
			.setEngineRunning(false)
                .setBatteryLevel(packet7.getBatteryLevel())
                .setServiceStatus(packet7.isServiceDue())
                .setFrontLeftDoorState(packet7.isFrontLeftDoorOpen())
                .setFrontRightDoorState(packet7.isFrontRightDoorOpen())
                .setRearLeftDoorState(packet7.isRearLeftDoorOpen())
                .setRearRightDoorState(packet7.isRearRightDoorOpen())
                .setTrunkState(packet7.isTrunkOpen())
                .setHoodState(packet7.isHoodOpen())
                .setRearWindowState(packet7.isRearWindowOpen())
                .setTireFrontLeftPressure(packet7.getTireFrontLeftPressure())
                .setTireFrontRightPressure(packet7.getTireFrontRightPressure())
                .setTireRearRightPressure(packet7.getTireRearRightPressure())
                .setTireRearLeftPressure(packet7.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(packet7.getDistanceToService())
                .setTotalDistanceDriven(packet7.getTotalDistanceDriven())
                .setLatitude(packet8.getLatitude())
                .setLongitude(packet8.getLongitude());

        publishInsync(insyncBuilder.build());


        // Diagnostic values mix both packets: the sync date, state and count come from the
        // location packet, and the counters and versions from the status packet.
        DiagnosticData.Builder diagnosticBuilder = new DiagnosticData.Builder();

        diagnosticBuilder
                .setDateLastSync(packet8.getDateLastSync())
                .setNumberCcReset(packet7.getNumberCcReset())
                .setNumberFailedCommands(packet7.getNumberFailedCommands())
                .setNumberSuccessfulCommands(packet7.getNumberSuccessfulCommands())
                .setNumberTrxReset(packet7.getNumberTrxReset())
                .setSwVersionCc(packet7.getSwVersionCc())
                .setSwVersionRl78(packet7.getSwVersionRl78())
                .setSynchronizationState(packet8.getSynchronizationState())
                .setTCount(packet8.getTCount())
                .setTimeSinceReset(packet7.getTimeSinceReset());

        publishDiagnostic(diagnosticBuilder.build());
	}

	@Override
	public void onConnection(InBlueConnection connection) {
		// Only an authenticated connection starts the exchange; any other status drops a wait in
		// progress without publishing an error.
		if (connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MS);
			state = CommunicationState.WAIT_PACKET_FIVE;
		} else {
			stopTimeout();
			state = CommunicationState.IDLE;
		}
	}

	@Override
	public byte[] handleCommand(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, AccessCommand command, byte[] data) {
		byte[] output = new byte[0];

		setConnection(connection);

		try {
            output = dispatchPacket(connection, applicationId, command, data);
		} catch (Exception e) {
			// Any exception, including the IllegalArgumentException the parsers throw on a wrong
			// length or type, returns to IDLE with a format error.
			LogManager.e(TAG, "Error in message parsing, going to idle", e);
			state = CommunicationState.IDLE;
			publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
		}

		LogManager.d(TAG, "processReceivedData ending state: " + state);

		return output;
	}

	@Override
	public byte[] handlePairing(InBlueConnection connection, String deviceAddress, InBlueComLib.PairingEvent event, PairingData pairingData) {
		// Pairing is not handled here; the method returns an empty array.
		return new byte[0];
	}

    /**
     * The 2 returned arrays are respectively for the InSync Key and the Command Key,
     * built from the first and the second half of the first 32 key bytes.
     */
    @Override
    public byte[][] handleKeys(KeyExchangeData keys) {

		// toBytes is called once for each half. If it returns fewer than 32 bytes, copyOfRange
		// pads the missing positions with zeros; fewer than 16 makes the second call throw.
		Packet packet3 = PacketFactory.createSyncPacket(Arrays.copyOfRange(keys.toBytes(), 0, HALF_KEY_LENGTH));

        Packet packet4 = PacketFactory.createCommandPacket(Arrays.copyOfRange(keys.toBytes(), HALF_KEY_LENGTH, KEY_LENGTH));

        return new byte[][]{packet3.getData(), packet4.getData()};
    }

	@Override
	protected void onTimeout() {
		LogManager.i(TAG, "Timeout: ");
		// The pending wait ends, and no further packet is parsed until onConnection sees an
		// authenticated connection again.
		state = CommunicationState.IDLE;
        publishError(InBlueLibError.TIMEOUT_OCCURRED);
	}

	@Override
	protected void onReset() {
		LogManager.i(TAG, "set to idle");
        // An error is published only if an exchange was in progress.
        if(state != CommunicationState.IDLE) {
			publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
		}

		state = CommunicationState.IDLE;
    }
}
