package com.obvobex.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This interface describes all the callbacks that you can implement when a {@link MIBInitializationAsyncTask} occurs.
 * <br>
 * Events can be split into 2 categories: events based on a user action and events triggered asynchronously or
 * as a background task
 * <p>
 * <b>Events based on a user action:</b>
 * <ul>
 * <li>Methods that return values (method names starting with 'get' or 'contains')</li>
 *
 * <li>Methods related to {@link MIBBleManager}:
 *  <ul>
 *  <li>{@link MIBListener#onReadyToSendCommand()}: we is ready to send a {@link MIBCommand}.</li>
 *  <li>{@link MIBListener#onCommandSent(MIBVehicle, ActionType)}: the {@link MIBCommand} has been sent to vehicle.</li>
 *  <li>{@link MIBListener#onBleScanStatus(MIBBleScanStatus, MIBException)}: notify the scanning status.</li>
 *  <li>{@link MIBListener#onCommandProcessed(MIBVehicle, ActionType, CommandStatus, MIBException)}: this method will be called in a number
 *  of cases :
 *      <ul>
 *      <li>the truck has sent the command status back to mobile.</li>
 *      <li>no BLE responses after each command until the timeout.</li>
 *      </ul>
 *  </li>
 *  </ul>
 *
 * <li>Methods related to errors or other functionality such as {@link MIBListener#onError(MIBException)},
 * {@link MIBListener#onLog(MIBLog.Level , String, String, Throwable)}</li>
 * </ul>
 * <br>
 *
 * <b>Asynchronous events or background tasks:</b>
 * <ul>
 * <li>Methods related to {@link MIBInitializationAsyncTask} methods:
 * <ul>
 * <li>{@link MIBListener#onInitLibEnded(MIBException)} notifies that the lib initialization is finished.</li>
 * <li>{@link MIBListener#onInitializeUserEnded(String, MIBException)} notifies that the user initialization is finished.</li>
 * </ul></li>
 * <li>Methods related to {@link MIBNetworkManager} methods:
 * <ul>
 * <li>{@link MIBListener#onRefreshKeys(MIBTa.KeyRetryStatus, ArrayList, ArrayList, ArrayList, MIBException)} :
 * provides a new list of {@link MIBKey} after sync with the backoffice is ended.</li>
 * </ul></li>
 * <li>Methods related to {@link MIBTaManager} methods:
 * <ul>
 * <li>{@link MIBListener#onTAReady()} : algorithms and configurations for setting up the TA
 * have been loaded. The TA is now ready to be flashed.</li>
 * <li>{@link MIBListener#onTAInstalling(int)} : Notify the current progression during installation.</li>
 * <li>{@link MIBListener#onTAInstallationEnded(MIBTa.InstallationStatus, MIBException)} : The TA installation is now over or an error occurred.</li>
 * </ul></li>
 * <li>Methods related to {@link MIBVehicleTimeSynchroManager} methods:
 * <ul>
 * <li>{@link MIBListener#onVehicleTimeSynchronizing(MIBVehicle, int, MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState, boolean)} :
 * TA time synchronization in progress.</li>
 * <li>{@link MIBListener#onVehicleTimeSynchronizationEnded(MIBVehicle, MIBVehicleTimeSynchroManager.State, MIBException, boolean)} :
 * TA time synchronization ended.</li>
 * </ul></li>
 * <li>Methods related to {@link MIBKeyManager} methods:
 * <ul>
 * <li>{@link MIBListener#onKeyTimeRangeAvailable(MIBVehicle)} : a key is now valid
 * following the first synchronization right after its installation.</li>
 * <li>{@link MIBListener#onKeyTimeRangeExpired(MIBVehicle)} : a key is expired.</li>
 * </ul></li>
 *
 * <li>Methods related to {@link MIBVehicleTable} updates:
 * <ul>
 * <li>{@link MIBListener#onVehicleAdded(MIBVehicle, MIBVehicleTable)} ()} : a vehicle has been added to the table with its new status.</li>
 * <li>{@link MIBListener#onVehicleRemoved(MIBVehicle, MIBVehicleTable)} ()} : a vehicle has been removed from the table.</li>
 * <li>{@link MIBListener#onVehicleUpdated(MIBVehicle, MIBVehiclePropertyTable, MIBVehicleTable)} ()} ()} : notify that a vehicle
 * in the table has been updated with some new fields.</li>
 * <li>{@link MIBListener#onUpdate(List)} : notify that the table has been updated with some vehicles.</li>
 * </ul></li>
 * <li>Methods related to {@link MIBPushHandler} methods:
 * <ul>
 * <li>{@link MIBListener#onPushReceived(RemoteMessage)} : notify the reception of a push from the backoffice.</li>
 * </ul></li>
 * </ul>
 * <br>
 */

@SuppressWarnings({"unused","SameParameterValue"})

public class MIBListener {
    // Tag under which every "Notify listener" trace below is written, so all listener
    // notifications can be filtered together in the log output.
    static String TAG = "MIBListener";

    // Traces the arguments of onInitializeUserEnded at INFO level before the listener is notified;
    // a null error is printed as the text "null".
    static void logOnInitializeUserEnded(@NonNull String keyUserId, @Nullable MIBException error){
        MIBLog.logInfo(TAG,"Notify listener with onInitializeUserEnded:\n"
                +"keyUserId = "+keyUserId+"\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces the outcome of the basic library initialization; a null error means success and is
    // printed as "null".
    static void logOnInitLibEnded( @Nullable MIBException error){
        MIBLog.logInfo(TAG,"Notify listener with onInitLibEnded:\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces the readiness notification; it has no arguments, so only the event name is logged.
    static void logOnReadyToSendCommand(){
        MIBLog.logInfo(TAG,"Notify listener with onReadyToSendCommand.");
    }

    // Traces a sent command using the vehicle's toString and the action's enum name; both
    // arguments must be non-null, because they are dereferenced without a check.
    static void logOnCommandSent(@NonNull MIBVehicle mibVehicle, @NonNull MIBCommand.ActionType actionType){
        MIBLog.logInfo(TAG,"Notify listener with onCommandSent:\n"
                +"mibVehicle = "+mibVehicle.toString()+"\n"
                +"actionType = "+actionType.name());
    }

    // Traces the result of a processed command, at the same INFO level as the other listener
    // traces.
    static void logOnCommandProcessed(@NonNull MIBVehicle mibVehicle,
                                      @NonNull MIBCommand.ActionType actionType,
                                      @NonNull MIBCommand.CommandStatus cmdStatus,
                                      @Nullable MIBException error){
        // The vehicle is checked before toString, but actionType and cmdStatus are dereferenced
        // through name(), so they must never be null here.
        MIBLog.logInfo(TAG,"Notify listener with onCommandProcessed:\n"
                +"mibVehicle = "+((mibVehicle!=null)?mibVehicle.toString():"null")+"\n"
                +"actionType = "+actionType.name()+"\n"
                +"cmdStatus = "+cmdStatus.name()+"\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces a BLE scan status change; the status is printed by its enum name and must be
    // non-null.
    static void logOnBleScanStatus(@NonNull MIBBleManager.MIBBleScanStatus status, @Nullable MIBException error){
        MIBLog.logInfo(TAG,"Notify listener with onBleScanStatus:\n"
                +"status = "+status.name()+"\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces a general error notification; the error may be null and is then printed as "null".
    static void logOnError(@Nullable MIBException error){
        MIBLog.logInfo(TAG,"Notify listener with onError: \n"
                +"error = "+((error==null)?"null":error));
    }


    // Traces a key refresh; each of the three key lists may be null and is printed as "null" in
    // that case, otherwise through the list's toString.
    static void logOnRefreshKeys(@NonNull MIBTa.KeyRetryStatus status,
                                 ArrayList<MIBKey> receivedKeys,
                                 ArrayList<MIBKey> awaitedKeys,
                                 ArrayList<MIBKey> plannedKeys, @Nullable MIBException error){
        // The status is concatenated directly, so its toString is used rather than name(), unlike
        // the other enum traces in this class.
        MIBLog.logInfo(TAG,"Notify listener with onRefreshKeys:\n"
                +"status = "+status+"\n"
                +"receivedKeys = "+((receivedKeys!=null)?receivedKeys.toString():"null")+"\n"
                +"awaitedKeys = "+((awaitedKeys!=null)?awaitedKeys.toString():"null")+"\n"
                +"plannedKeys = "+((plannedKeys!=null)?plannedKeys.toString():"null")+"\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces TA installation progress; the listener documents this value as a percentage between 0
    // and 100, but no range is enforced here.
    static void logOnTAInstalling(int progression){
        MIBLog.logInfo(TAG,"Notify listener with onTAInstalling: \n"
                +"progression = "+progression);
    }

    // Traces the end of a TA installation together with its final status and optional error.
    static void logOnTAInstallationEnded(@NonNull MIBTa.InstallationStatus status,
                                        @Nullable MIBException error){
        // The status is printed under the label "progression", so search the logs for that label,
        // not "status", when looking for installation results.
        MIBLog.logInfo(TAG,"Notify listener with onTAInstallationEnded: \n"
                +"progression = "+status+"\n"
                +"error = "+((error==null)?"null":error));
    }

    // Traces that the TA is ready; there are no arguments to record.
    static void logOnTAReady() {
        MIBLog.logInfo(TAG,"Notify listener with onTAReady");
    }

    // Traces time synchronization progress; the vehicle is identified only by its transceiver ID,
    // which keeps this frequently repeated trace short.
    static void logOnVehicleTimeSynchronizing(@NonNull MIBVehicle vehicle, int progression,@NonNull MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState status, boolean isMandatory){
        MIBLog.logInfo(TAG,"Notify listener with onVehicleTimeSynchronizing: \n"
                +"mibVehicle = "+vehicle.getTransceiverID()+"\n"
                +"progression = "+progression+"\n"
                +"state = "+status.name()+"\n"
                +"isTimeSynchroMandatory = "+isMandatory);
    }

    // Traces the end of a time synchronization; as with progress, only the transceiver ID
    // identifies the vehicle.
    static void logOnVehicleTimeSynchronizationEnded(@NonNull MIBVehicle vehicle, @NonNull MIBVehicleTimeSynchroManager.State status,
                                                     @Nullable MIBException error, boolean isMandatory){
        MIBLog.logInfo(TAG,"Notify listener with onVehicleTimeSynchronizationEnded:\n"
                +"vehicle = "+vehicle.getTransceiverID()+"\n"
                +"status = "+status+"\n"
                +"error = "+((error==null)?"null":error)+"\n"
                +"isTimeSynchroMandatory = "+isMandatory);
    }

    // Traces that a key time range became available, logging the whole vehicle through toString.
    static void logOnKeyTimeRangeAvailable(@NonNull MIBVehicle vehicle){
        MIBLog.logInfo(TAG,"Notify listener with onKeyTimeRangeAvailable:\n"
                +"mibVehicle = "+vehicle.toString());
    }

    // Traces that a key time range expired, logging the whole vehicle through toString.
    static void logOnKeyTimeRangeExpired(@NonNull MIBVehicle vehicle){
        MIBLog.logInfo(TAG,"Notify listener with onKeyTimeRangeExpired:\n"
                +"mibVehicle = "+vehicle.toString());
    }

    // Traces a received push message through RemoteMessage.toString.
    static void logOnPushReceived(@NonNull RemoteMessage remoteMessage){
        MIBLog.logInfo(TAG,"Notify listener with onPushReceived:\n"
                +"remoteMessage = "+remoteMessage.toString());
    }

    // Traces a vehicle update; the whole vehicle table is printed as well, so with many vehicles
    // this message can exceed 1024 characters and be cut off by MIBLog.
    static void logOnVehicleUpdated(@NonNull MIBVehicle vehicle, @NonNull MIBVehiclePropertyTable fields, @NonNull MIBVehicleTable vehicles){
        MIBLog.logInfo(TAG,"Notify listener with onVehicleUpdated:\n"
                +"mibVehicle = "+vehicle.toString()+"\n"
                +"fields = "+fields.toString()+"\n"
                +"mibVehicles = "+vehicles.toString());
    }

    // Traces a removal along with the full table; the table can be long enough for the message to
    // be truncated.
    static void logOnVehicleRemoved(@NonNull MIBVehicle vehicle, @NonNull MIBVehicleTable vehicles){
        MIBLog.logInfo(TAG,"Notify listener with onVehicleRemoved:\n"
                +"mibVehicle = "+vehicle.toString()+"\n"
                +"mibVehicles = "+vehicles.toString());
    }

    // Traces an addition along with the full table; the table can be long enough for the message
    // to be truncated.
    static void logOnVehicleAdded(@NonNull MIBVehicle vehicle, @NonNull MIBVehicleTable vehicles){
        MIBLog.logInfo(TAG,"Notify listener with onVehicleAdded:\n"
                +"mibVehicle = "+vehicle.toString()+"\n"
                +"mibVehicles = "+vehicles.toString());
    }


    /**
     * Notify the end of the Lib basic initialization. The Lib is ready, you can proceed with user initialization.
     * @param error The error reason in case of failure - {@code null} if successful
     * If null, you should now call {@link MIBSDK#proceedInitializeUser(Context)} to go on the Lib User initialization.
     * (BLE, GPS, Background location permissions and activation status should be granted before calling this method)
     */
    public void onInitLibEnded(@Nullable MIBException error){
        /** Nothing to be done here */
    }

    /**
     * Notify the end of the user initialization which can occur :
     * <ul><li>at first user initialization</li>
     * <li>each time user fails to be renewed during an automatic silent renew.</li></ul>
     * The user is now ready to send commands, retrieve its list of key ....
     * If user is logged out, the status is MIBError.Name.ERROR_USER_EXTERNALID_UNSET
     * If user is remotely disabled, the status is MIBError.Name.ERROR_USER_REMOTELY_DISABLED
     * @param keyUserId The user identifier
     * @param error The error reason in case of failure - {@code null} if successful
     */
    public void onInitializeUserEnded(@NonNull String keyUserId, @Nullable MIBException error){
        /** Nothing to be done here */
    }


    /**
     * Notify that we is ready to send a {@link MIBCommand}. It should be called, at least, after calling
     * successfully {@link MIBSDK#proceedInitializeUser(Context)} and after the end of this method,
     * the client should call {@link MIBSDK#sendCommand(MIBCommand)} to send a command to a vehicle.
     * <p/><br>User should have listened :
     * <ul><li>at the end of the user initialization.</li>
     * <li>at the end of the Tcu cache pull, {@link MIBListener#onRefreshKeys(MIBTa.KeyRetryStatus, ArrayList, ArrayList, ArrayList, MIBException)}.</li>
     * <li>at the end of each TA installation {@link MIBListener#onTAInstallationEnded(MIBTa.InstallationStatus, MIBException)}.</li></ul>
     */
    public void onReadyToSendCommand(){
        /** Nothing to be done here */
    }

    /**
     * Notify that the {@link MIBCommand} has been sent to vehicle.
     *
     * @param mibVehicle     The {@link MIBVehicle} that the command is sent to.
     * @param actionType The action type.
     *
     */
    public void onCommandSent(@NonNull MIBVehicle mibVehicle, @NonNull MIBCommand.ActionType actionType){
        /** Nothing to be done here */
    }

    /**
     * Notify the result of command processing.
     * <p/>
     * {@link MIBListener#onRefreshKeys(MIBTa.KeyRetryStatus, ArrayList, ArrayList, ArrayList, MIBException)}
     *
     * @param mibVehicle     The {@link MIBVehicle} that the command is sent to.
     * @param actionType The action type.
     * @param cmdStatus The {@link CommandStatus} of the processed command.
     * @param mibException   The reason in case of failure - {@code null} if successful.
     *
     */
    public void onCommandProcessed(@Nullable MIBVehicle mibVehicle, @NonNull MIBCommand.ActionType actionType,
                                   @NonNull MIBCommand.CommandStatus cmdStatus, @Nullable MIBException mibException){
        /** Nothing to be done here */
    }

    /**
     * Notify the scanning status.
     * @param status The BLE scanning progression status
     * @param error The error reason in case of failure - {@code null} if successful.
     */
    public void onBleScanStatus(@NonNull MIBBleManager.MIBBleScanStatus status, @Nullable MIBException error){
        /** Nothing to be done here */
    }

    /**
     * Notify that some error occurred. These errors are not the result of a command. Commands are handled in
     * {@link MIBListener#onCommandProcessed(MIBVehicle, MIBCommand.ActionType, CommandStatus, MIBException)}.
     *
     * @param error An {@link MIBException} with the error code and the reason of the error.
     */
    public void onError(@Nullable MIBException error){
        /** Nothing to be done here */
    }

    /**
     * Notify to the client that a refresh of the vehicles' keys is complete.
     * You will have three lists in parameter:
     * <ul>
     * <li>the {@link MIBKey} received from the backend.</li>
     * <li>the time range for the current key.</li>
     * <li>planned key ranges</li>
     * </ul>
     *
     * @param status      Status of the retry worker
     * @param receivedKey The list of sync keys or {@code null} if there is no sync key
     * @param currentKey  List of current keys or {@code null} if there is no current key
     * @param plannedKey The list of planned keys or {@code null} if there is no planned key
     * @param error       The reason in case of failure. Can be:
     *                    <ul>
     *                    <li>{@code MIBError.Name.NO_INTERNET_CONNECTION} in case we didn't pull for the keys due to the lack of Internet connection.</li>
     *                    <li>{@code MIBError.Name.UNKNOWN} in case we tried to pull for the keys, but the request failed</li>
     *                    </ul>
     */
    public void onRefreshKeys(@NonNull MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKey, ArrayList<MIBKey> currentKey, ArrayList<MIBKey> plannedKey, @Nullable MIBException error){
        /** Nothing to be done here */
    }

    /**
     * Notify the client of the reception that the TA is ready.
     */
    public void onTAReady() {
    }

    /**
     * Notify the current progression during installation.
     * @param progression id between 0 and 100
     */
    public void onTAInstalling(int progression){
    }

    /**
     * Notify to the client that the TA installation is now over or is in error with a reason.
     *
     * @param status Identifies whether the installation has been successful or not (with cancellation/error reason).
     * @param error {@link MIBException} with error code and reason.
     * If status is SUCCESS error is null, if status is IN ERROR, error contains code and reason
     */
    public void onTAInstallationEnded(@NonNull MIBTa.InstallationStatus status, @Nullable MIBException error){
    }

    /**
     * Notify to the client that the TA time synchronization is in progress.
     * <p> Depending on the state, the progression can be null as it can indicate
     * if the synchronization is done. In case the state is {@link MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState#DONE},
     * this means that the Tcu is synchronized and that keys are now available.
     * </p>
     * @param vehicle vehicle which state has changed
     * @param progression as a percentage
     * @param status current status of synchronization progression
     * @param isTimeSynchroMandatory {@code true} if time synchro on vehicle is mandatory for vehicle to exit clamp-F mode.
     */
    public void onVehicleTimeSynchronizing(@NonNull MIBVehicle vehicle, int progression, @NonNull MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState status,
                                           boolean isTimeSynchroMandatory){
    }

    /**
     * Notify to the client that the TA time synchronization is ended or is in error with a reason.
     * @param vehicle vehicle which state has changed.
     * @param status final sync status
     * @param error {@link MIBException} with error code and reason.
     * If status is SUCCESS error is null, if status is IN ERROR, error contains code and reason
     * @param isTimeSynchroMandatory {@code true} if time synchro on vehicle is mandatory for vehicle to exit clamp-F mode.
     */
    public void onVehicleTimeSynchronizationEnded(@NonNull MIBVehicle vehicle, @NonNull MIBVehicleTimeSynchroManager.State status,
                                                  @Nullable MIBException error, boolean isTimeSynchroMandatory){
    }

    /**
     * Notify when a key is now available on one {@link com.obvobex.sdk.db.entity.Vehicle}.
     * @param mibVehicle Vehicle with the new available key range
     */
    public void onKeyTimeRangeAvailable(@NonNull MIBVehicle mibVehicle) {
    }

    /**
     * Notify when a key becomes expired on one {@link com.obvobex.sdk.db.entity.Vehicle}.
     * @param mibVehicle Vehicle with the key that has expired
     */
    public void onKeyTimeRangeExpired(@NonNull MIBVehicle mibVehicle) {
        /** Nothing to be done here */
    }

    /**
     * Notify the reception of a push from the backoffice.
     * <p>
     *
     * @param remoteMessage {@link RemoteMessage} push received.
     * @see RemoteMessage
     *
     */
    public void onPushReceived(@NonNull RemoteMessage remoteMessage){
    }

    /**
     * Notify when a {@link MIBVehicle} has been updated with some fields
     * @param mibVehicle associated with update
     * @param fields updated field(s)
     * @param mibVehicles vehicle table
     * @see #onUpdate(List)
     * @see #onVehicleAdded(MIBVehicle, MIBVehicleTable)
     * @see #onVehicleRemoved(MIBVehicle, MIBVehicleTable)
     */
    public void onVehicleUpdated(@NonNull MIBVehicle mibVehicle, @NonNull MIBVehiclePropertyTable fields, @NonNull MIBVehicleTable mibVehicles) {
    }

    /**
     * Notify when a {@link MIBVehicle} has been added
     * @param mibVehicle associated with update
     * @param mibVehicles vehicle table
     * @see #onUpdate(List)
     * @see #onVehicleUpdated(MIBVehicle, MIBVehiclePropertyTable, MIBVehicleTable)
     * @see #onVehicleRemoved(MIBVehicle, MIBVehicleTable)
     */
    public void onVehicleAdded(@NonNull MIBVehicle mibVehicle, @NonNull MIBVehicleTable mibVehicles) {
    }

    /**
     * Notify when a {@link MIBVehicle} has been removed
     * @param mibVehicle associated with removal
     * @param mibVehicles vehicle table
     * @see #onUpdate(List)
     * @see #onVehicleUpdated(MIBVehicle, MIBVehiclePropertyTable, MIBVehicleTable)
     * @see #onVehicleAdded(MIBVehicle, MIBVehicleTable)
     */
    public void onVehicleRemoved(@NonNull MIBVehicle mibVehicle, @NonNull MIBVehicleTable mibVehicles) {
    }

    /**
     * Notify when a {@link MIBVehicle} has been updated
     * @param vehicles vehicle table
     * @see #onVehicleAdded(MIBVehicle, MIBVehicleTable)
     * @see #onVehicleUpdated(MIBVehicle, MIBVehiclePropertyTable, MIBVehicleTable)
     * @see #onVehicleRemoved(MIBVehicle, MIBVehicleTable)
     */
    public void onUpdate(@NonNull List<MIBVehicle> vehicles) {
    }

    /**
     * Notified every log from {@link MIBLogger} or any log at level
     * {@link MIBLog.Level#ERROR} or {@link MIBLog.Level#WARN}.
     * <p>
     * Overriding this method shouldn't be necessary.
     * <p>
     * If overriding, modify lines at your own risk.
     * @param level {@link MIBLog.Level}
     * @param tag log tag, can change depending the origin class
     * @param message the level message
     * @param throwable the exception thrown if it exists, can be null
     */
    public void onLog(@NonNull MIBLog.Level level, @NonNull String tag, @Nullable String message, @Nullable Throwable throwable) {
    }

}
