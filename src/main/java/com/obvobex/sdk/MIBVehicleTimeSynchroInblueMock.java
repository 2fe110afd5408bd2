/*
 * Simulates a transceiver time synchronization by stepping through the library's
 * TrxSynchronizationState values on timers. Each step is reported to the
 * MIBVehicleTimeSynchroManager for the same transceiver. One instance per transceiver id lives in
 * a static table, while the simulation switches and the error to inject are static and apply to
 * all instances at once. startSimulatedSynchro moves to TRX_ASK_FOR_SYNCHRONIZATION,
 * requestTaFifoUpdate starts the timed chain, and most states then schedule the next one through
 * scheduleState until NOT_SYNCHRONIZING is reached. getTrxStateFor reports the mocked state, and
 * toMibException turns the configured error into an MIBException.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.Hashtable;

public class MIBVehicleTimeSynchroInblueMock {
    /**
     * Errors that can be injected. NO_ERROR lets a run complete normally, and each other value is
     * injected at a particular state in runStateAutomaton.
     */
    public enum Error {
        NO_ERROR,
        MIB_API_TIMEOUT_ERROR,
        MIB_API_CONNECTION_ERROR,
        MIB_API_NETWORK_ERROR,
        MIB_API_ERROR,
        BLE_CNX_ERROR,
        VEHICLE_NOT_AT_PROXIMITY,
        VEHICLE_TIME_SYNCHRO_TIMEOUT,
        VEHICLE_TIME_SYNCHRO_ERROR,
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED
    }
    /**
     * setSimulation sets this together with simulationActive, but the automaton later clears only
     * simulationActive. After a run ends, enabled can therefore stay true while active is false.
     */
    private static boolean simulationEnabled;
    private static boolean simulationActive;
    /**
     * When true, an injected error is raised once and the following run is allowed to finish.
     * Every path through SYNCHRONIZATION_DONE sets it back to false.
     */
    private static boolean simulationMandatory;
    private static Error   simulatedError = Error.NO_ERROR;


    /**
     * Per instance. It is set at SYNCHRONIZATION_ERROR in mandatory mode, and from then on each
     * error branch in runStateAutomaton is skipped.
     */
    private boolean errorRaised      = false;
    /**
     * Once true, startSimulatedSynchro does nothing for this instance. getInstance keeps returning
     * the same instance until clearInstances runs.
     */
    private boolean synchroFinished  = false;
    /**
     * Keyed by transceiver id. getInstance creates the table lazily, and clearInstances drops it.
     */
    private static Hashtable<String, MIBVehicleTimeSynchroInblueMock> instances;

    private DelayedAction scheduledTask = null;
    /**
     * trxState is what getTrxStateFor reports for the bound transceiver. runStateAutomaton copies
     * it into previousTrxState before each change.
     */
    private Vehicle.TrxSynchronizationState trxState     = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
    private Vehicle.TrxSynchronizationState previousTrxState = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;

    /**
     * getInstance binds this and stopSimulation clears it. getTrxStateFor treats null as no
     * running simulation.
     */
    private String transceiverId = null;

    private MIBVehicleTimeSynchroInblueMock() {};

    /**
     * Later getInstance calls then build fresh instances, whose per-instance flags and states
     * start from their initial values.
     */
    static void clearInstances() {
        instances = null;
    }

    static Error getSimulatedError() {
        return simulatedError;
    }

    static boolean isSimulationActive() {
        return simulationActive;
    }

    static boolean isSimulationMandatory() {
        return simulationMandatory;
    }

    static boolean isSimulationEnabled() {
        return simulationEnabled;
    }

    void stopSimulation() {
        MIBLog.logEnter("MIBVehicleTimeSynchroMockedManager");
        MIBLog.logInfo("MIBVehicleTimeSynchroMockedManager", "Stop simulated time synchronization");

        // Clearing the id makes getTrxStateFor report NOT_SYNCHRONIZING for every vehicle. The
        // instance stays registered in the table.
        transceiverId = null;
        if (scheduledTask != null) {
            MIBLog.logInfo("MIBVehicleTimeSynchroMockedManager", "Cancel scheduled mocked time synchro");
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    /**
     * Synchronized, so concurrent callers asking for one id share a single instance. A null id
     * makes Hashtable throw NullPointerException.
     */
    static synchronized MIBVehicleTimeSynchroInblueMock getInstance(String transceiverId) {
        MIBLog.logEnter("MIBVehicleTimeSynchroMockedManager");
        if (instances == null)  instances = new Hashtable<>();
        if (instances.containsKey(transceiverId)) return instances.get(transceiverId);
        MIBVehicleTimeSynchroInblueMock instance = new MIBVehicleTimeSynchroInblueMock();
        instance.transceiverId = transceiverId;
        instances.put(transceiverId, instance);
            return instance;
    }

    void requestTaFifoUpdate(MIBVehicle mibVehicle) {
        // Starts the timed chain. With no injected error, the run reaches SYNCHRONIZATION_DONE
        // after four 1000 ms steps and seven 50 ms steps (4350 ms), and then NOT_SYNCHRONIZING 50
        // ms later, 4400 ms in all.
        runStateAutomaton(mibVehicle, Vehicle.TrxSynchronizationState.REQUESTING_TA_FIFO_FOR_UPDATE);
    }

    void startSimulatedSynchro(MIBVehicle mibVehicle) {
        MIBLog.logEnter("MIBVehicleTimeSynchroMockedManager");
        // Starts only from an idle instance: not finished, no scheduled task and
        // NOT_SYNCHRONIZING, so a call during a run is ignored. TRX_ASK_FOR_SYNCHRONIZATION
        // schedules nothing by itself.
        if  (synchroFinished == false && scheduledTask == null && trxState == Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING){
            MIBLog.logInfo("MIBVehicleTimeSynchroMockedManager", "Launch mocked time synchronization");
            previousTrxState = Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
            trxState = Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION;
            runStateAutomaton(mibVehicle, trxState);
        }
    }


    static synchronized void setSimulation(boolean enabled, boolean mandatory, Error error) {
        MIBLog.logEnter("MIBVehicleTimeSynchroMockedManager");
        // error.name() is evaluated only when enabled is true, so a null error can pass through
        // only when disabling. In that case toMibException returns null.
        if (enabled) {
            MIBLog.logInfo("MIBVehicleTimeSynchroMockedManager", "Time synchronization simulation mode enabled, mandatory = " + mandatory + ", error = " + error.name());
        }
        simulationActive = simulationEnabled = enabled;
        MIBVehicleTimeSynchroInblueMock.simulationMandatory = mandatory;
        MIBVehicleTimeSynchroInblueMock.simulatedError = error;
    }

    MIBException toMibException() {
        MIBError.Name errorName;
        InBlueLibError inBlueLibError;
        String inBlueLibErrorDetails = "";
        String message = null;

        // A null error or NO_ERROR gives null. errorName starts as VEHICLE_TIME_SYNCHRO_ERROR, and
        // the default branch, which handles VEHICLE_TIME_SYNCHRO_ERROR itself, keeps that name.
        if (MIBVehicleTimeSynchroInblueMock.simulatedError == null) return null;
        errorName = MIBError.Name.VEHICLE_TIME_SYNCHRO_ERROR;
        switch (MIBVehicleTimeSynchroInblueMock.simulatedError) {
            case NO_ERROR:
                return null;
            case MIB_API_TIMEOUT_ERROR :
                errorName = MIBError.Name.MIB_API_TIMEOUT_ERROR;
                inBlueLibError = InBlueLibError.NETWORK_TIME_OUT;
                inBlueLibErrorDetails = "Failed to request TA operation fifo: Ta operation fifo request has timed out";
                break;
            case MIB_API_CONNECTION_ERROR :
                errorName = MIBError.Name.MIB_API_CONNECTION_ERROR;
                inBlueLibError = InBlueLibError.NETWORK_NOT_ENABLED;
                inBlueLibErrorDetails = "FAIL_GET_PLATFORM_SSYNC: Unable to resolve host\"site.domain.com\": No address associated with hostname";
                break;
            case MIB_API_NETWORK_ERROR :
                errorName = MIBError.Name.MIB_API_NETWORK_ERROR;
                inBlueLibError = InBlueLibError.NETWORK_ERROR;
                inBlueLibErrorDetails = "java.net.SocketException network is unreachable: no further information";
                break;
            case MIB_API_ERROR :
                errorName = MIBError.Name.MIB_API_ERROR;
                inBlueLibError = InBlueLibError.API_ERROR;
                inBlueLibErrorDetails = "Failed to request TA operation fifo: Code : 400, Action Class::Method constraints failed. (Parameter appInstallationId)";
                break;
            case BLE_CNX_ERROR:
                errorName = MIBError.Name.BLE_CNX_ERROR;
                inBlueLibError = InBlueLibError.BLE_CONNECTION_ERROR;
                inBlueLibErrorDetails = "BLE wrong communication status: CONNECTION_INTERRUPTED";
                break;
            case VEHICLE_NOT_AT_PROXIMITY:
                errorName = MIBError.Name.VEHICLE_NOT_AT_PROXIMITY;
                inBlueLibError = InBlueLibError.BLE_OUT_OF_RANGE;
                inBlueLibErrorDetails = "vehicle out of range => stop synchronization";
                break;
            case VEHICLE_TIME_SYNCHRO_TIMEOUT:
                // The timeout and key-removed cases carry no library error. The result then has a
                // null message and no cause.
                errorName = MIBError.Name.VEHICLE_TIME_SYNCHRO_TIMEOUT;
                inBlueLibError = null;
                break;
            case VEHICLE_TIME_SYNCHRO_KEY_REMOVED:
                errorName = MIBError.Name.VEHICLE_TIME_SYNCHRO_KEY_REMOVED;
                inBlueLibError = null;
                break;
            default :
                inBlueLibError = null;
        }

        InBlueLib.IBException inBlueLibException = null;
        // Only cases that set a library error get a wrapped IBException with fixed details text.
        // Its toString becomes the MIBException message.
        if (inBlueLibError != null) {
            inBlueLibException = new InBlueLib.IBException(inBlueLibError, inBlueLibErrorDetails, null);
            message = inBlueLibException.toString();
        }
        return new MIBException(errorName, message, inBlueLibException);
    }

    // Schedules a transition of the mocked automaton to the given state after the given delay
    void scheduleState(MIBVehicle mockedVehicle, Vehicle.TrxSynchronizationState scheduledState, int delayInMs) {
        // Copied into finals so the anonymous Runnable can capture them. When the task runs, it
        // first sets trxState to the target and then re-enters runStateAutomaton, which notifies
        // the manager and schedules the following step.
        final Vehicle.TrxSynchronizationState state = scheduledState;
        final MIBVehicle  vehicle = mockedVehicle;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                trxState = state;
                runStateAutomaton(vehicle, state );
            }
        };
        new DelayedAction(task, delayInMs);
    }

    void runStateAutomaton(MIBVehicle vehicle, Vehicle.TrxSynchronizationState newTrxState) {
        MIBLog.logEnter("MIBVehicleTimeSynchroMockedManager");
        // The manager is looked up by transceiver id. If none is registered, the call returns
        // before any state changes, and no further step is scheduled.
        MIBVehicleTimeSynchroManager mibVehicleTimeSynchroManager = MIBVehicleTimeSynchroManager.forVehicle(vehicle.getTransceiverID());
        if (mibVehicleTimeSynchroManager == null){
            MIBLog.logDebug("MIBVehicleTimeSynchroMockedManager", "runStateAutomaton: mibVehicleTimeSynchroManager is null, it shouldn't.");
            return;
        }

        previousTrxState = trxState;
        trxState = newTrxState;

        // The manager is notified after trxState is updated and before the next step is scheduled.
        mibVehicleTimeSynchroManager.onTrxSynchronizationProgress(vehicle);

        switch (trxState) {
            case NOT_SYNCHRONIZING:
                break;
            case TRX_ASK_FOR_SYNCHRONIZATION:
                break;
            case REQUESTING_TA_FIFO_FOR_UPDATE:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.WAIT_FOR_TA_FIFO_ANSWER, 50) ;
                break;
            case WAIT_FOR_TA_FIFO_ANSWER:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.TA_FIFO_UPDATE_DONE, 1000);
                break;
            // A failed TA fifo update carries on exactly like a successful one.
            case TA_FIFO_UPDATE_FAILED:
            case TA_FIFO_UPDATE_DONE:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.REQUESTING_TRX_FOR_SYNC_DATA, 50) ;
                break;
            case REQUESTING_TRX_FOR_SYNC_DATA:
                // Each injected error below checks errorRaised == false, so after a mandatory
                // error has been raised, the next run takes the normal path.
                // VEHICLE_NOT_AT_PROXIMITY fails 1000 ms after the transceiver is asked for data.
                if (simulatedError == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_NOT_AT_PROXIMITY && errorRaised == false) {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 1000) ;
                } else {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.WAIT_FOR_SYNC_DATA_FROM_TRX, 50) ;
                }
                break;
            case WAIT_FOR_SYNC_DATA_FROM_TRX:
                // VEHICLE_TIME_SYNCHRO_ERROR fails here at once, with a zero delay.
                if (simulatedError == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_ERROR && errorRaised == false) {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 0);
                } else {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.SENDING_TRX_SYNC_DATA_TO_SERVER, 1000);
                }
                break;
            case SENDING_TRX_SYNC_DATA_TO_SERVER:
                // With the timeout error, the automaton stays in this state and schedules nothing
                // while the manager has not timed out. Once a later call finds it timed out, no
                // branch below matches, so the run continues to WAIT_FOR_SERVER_ANSWER.
                if (simulatedError == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_TIMEOUT && errorRaised == false) {
                    boolean isTimeout =  mibVehicleTimeSynchroManager.getTimedOut();
                    if (isTimeout == false) {
                        // wait until the manager reports its time-out
                        break;
                    }
                }
                // Injected delays by error: API, network and key-removed errors fail at once,
                // connection errors fail after 50 ms, and the API timeout fails after 10000 ms.
                if ((simulatedError == MIBVehicleTimeSynchroInblueMock.Error.MIB_API_ERROR || simulatedError == MIBVehicleTimeSynchroInblueMock.Error.MIB_API_NETWORK_ERROR || simulatedError == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_KEY_REMOVED)  && errorRaised == false) {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 0);
                } else {
                    if (simulatedError == MIBVehicleTimeSynchroInblueMock.Error.MIB_API_CONNECTION_ERROR  && errorRaised == false) {
                        scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 50);
                    } else if (simulatedError == MIBVehicleTimeSynchroInblueMock.Error.MIB_API_TIMEOUT_ERROR  && errorRaised == false) {
                        // we should wait
                        scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 10000);
                    } else {
                        scheduleState(vehicle, Vehicle.TrxSynchronizationState.WAIT_FOR_SERVER_ANSWER, 50);
                    }
                }
                break;
            case WAIT_FOR_SERVER_ANSWER:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.TIME_INFO_RECEIVED, 1000);
                break;
            case TIME_INFO_RECEIVED:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.READY_TO_SEND_TIME_INFO_TO_TRX, 50);
                break;
            case READY_TO_SEND_TIME_INFO_TO_TRX:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.SENDING_TIME_INFO_TO_TRX, 50);
                break;
            case SENDING_TIME_INFO_TO_TRX:
                // BLE_CNX_ERROR is injected 3000 ms into sending the time info to the transceiver.
                if ((simulatedError == MIBVehicleTimeSynchroInblueMock.Error.VEHICLE_TIME_SYNCHRO_ERROR || simulatedError == MIBVehicleTimeSynchroInblueMock.Error.BLE_CNX_ERROR)  && errorRaised == false) {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_ERROR, 3000);
                } else {
                    scheduleState(vehicle, Vehicle.TrxSynchronizationState.WAIT_FOR_ACK_FROM_TRX, 50);
                }
                break;
            case WAIT_FOR_ACK_FROM_TRX:
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.SYNCHRONIZATION_DONE, 1000);
                break;
            case SYNCHRONIZATION_DONE:
                // simulateSuccess is false when this run follows a raised error. In mandatory
                // mode, a clean run resets the injected error to NO_ERROR and marks the instance
                // finished. A run after an error also clears mandatory and marks the instance
                // finished. simulationActive is cleared only if mandatory was already false when
                // it is checked.
                boolean simulateSuccess = (errorRaised == false);
                if (simulateSuccess && simulationMandatory == true) {
                    simulatedError = MIBVehicleTimeSynchroInblueMock.Error.NO_ERROR;
                    simulationMandatory = false;
                    synchroFinished = true;
                }
                if (simulationMandatory == false) simulationActive = false;
                if (simulateSuccess == false) {
                    simulationMandatory = false;
                    synchroFinished = true;
                    errorRaised  = true;
                }
                scheduleState(vehicle, Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING, 50) ;
                break;
            case SYNCHRONIZATION_ERROR:
                // In mandatory mode, the first error is recorded in errorRaised so the next run
                // avoids it. Without mandatory, errorRaised stays false and the simulation is
                // marked inactive, so any later run meets the error again.
                boolean completeSynchroWithError = (simulationMandatory == true && !errorRaised);
                if (completeSynchroWithError) {
                    errorRaised = true;
                }
                if (simulationMandatory == false) simulationActive = false;

                scheduleState(vehicle, Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING, 50) ;
                break;
            default:
                // Reached for any state not handled above. Nothing is scheduled, so the run stops
                // in that state.
                MIBLog.logError("MIBVehicleTimeSynchroMockedManager","Unknown Vehicle.TrxSynchronizationState: " + trxState.name());
        }
    }

    /**
     * Three cases. With no bound transceiver, which is the case after stopSimulation, the result
     * is NOT_SYNCHRONIZING. The bound transceiver gets the mocked state. Any other vehicle also
     * gets NOT_SYNCHRONIZING, and a real synchronization request from it is only logged.
     */
    Vehicle.TrxSynchronizationState getTrxStateFor(MIBVehicle vehicle) {
        // return state "not_sync" when no time synchronization is simulated
        if (transceiverId == null)  return Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;

        if (vehicle.getTransceiverID().equals(transceiverId)) return trxState;

        if (vehicle.getInblueVehicle().getTrxSynchronizationState() == Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION) {
            MIBLog.logVerbose("MIBVehicleTimeSynchroMockedManager", "Mocked mode => Ignore real TRX time synchro request for " + vehicle.getTransceiverID());
        }

        return Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING;
    }
}
