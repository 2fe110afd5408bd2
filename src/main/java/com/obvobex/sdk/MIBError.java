package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

/**
 * {@hide} Mapping inblue error to MIBError
 */
public class MIBError {


    /**
     * Names are shown to users through toString and getExplanation. Renaming a constant changes
     * that visible text and any JSON built from it.
     */
    public enum Name {
        UNKNOWN_INBLUE_ERROR,
        /**
         * WARNING and NO_ERROR are the only non-failure names.
         */
        WARNING, //No-issue case. It doesn't prevent to access a vehicle.
        NO_ERROR, // No error: the command has been successfully executed.
        //#################################
        // Inblue Errors:
        //#################################
        INBLUE_NETWORK_CNX_ERROR,// The inblue lib meets a network error
        INBLUE_INIT_ERROR, // The inblue lib didn't initialize
        INBLUE_INSTANCE_IS_NULL, // The inblue instance is null
        INBLUE_INIT_TIMEOUT, // The inblue lib didn't initialize in time
        TA_DEPLOYMENT_ERROR, // The TA Deployment has failed
        TA_WRONG_PIN_CODE, // Unused in V3
        TA_PIN_CODE_BLOCKED, // Unused in V3
        TA_PIN_CODE_EXCEEDED, // Unused in V3
        TA_PERSONALIZATION_ERROR, // Unused in V3
        TA_CORRUPTED, // TA is corrupted
        TA_INIT_TIMEOUT,
        TRX_REJECT_CMD_INVALID_CREDENTIALS, // The challenge between the TRX and the smartphone has failed
        TRX_REJECT_KEY_EXPIRED, // The key is no more available
        TRX_DESYNCHRONIZED, // The TRX time has a delay more than 30 min. It needs to be resynchronized
        TRX_WRONG_CHALLENGE, // Challenge between the TRX and the mobile has failed. This error has been observed when a command is executed immediately after turning on the TRX.
        TRX_REPEAT_CHALLENGE, // Attempt to reuse a challenge of a previous command
        TRX_TIME_SYNC_ALREADY_ONGOING, // The TRX time sync has been initiated by another smartphone
        TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT, // Bad BLE protocol packet received
        TRX_PACKET_RECEPTION_TIMEOUT, // The smartphone hasn't receive the expected packet in the expected time
        TRX_CNX_INTERRUPTED, // Connection Interrupted between the smartphone and the TRX
        TRX_CNX_INITIALIZATION_ERROR, // Error occurs between the smartphone and the TRX, during connection initialization
        TRX_CNX_CONNECTING_ERROR, //The connection is in status CONNECTING and it shouldn't
        TRX_CNX_CONNECTED_ERROR, //An error occurred during the connected phase between the TRX and the device.
        TRX_CNX_DISCONNECTING_ERROR, //The connection is in status DISCONNECTING and it shouldn't
        TRX_CNX_NO_BLE, //Device is OUT_OF_RANGE. The command cannot be processed.
        COMMAND_CANCELED_BY_SDK,  // Command has been canceled by the sdk
        TRX_CNX_UNAVAILABLE, //Device is UNAVAILABLE. The command cannot be processed.
        BLE_CNX_ERROR,    //A BLE error occurred during the TRX-DEVICE communication
        BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED, //A GATT BLE error happened
        BLE_NOT_ENABLED_ON_DEVICE, // BLE is not enabled on the device
        BLE_SCAN_NOT_RUNNING, // BLE scan is not running on the device
        BLE_SCAN_HAS_BEEN_STOPPED_BY_APP, //The BLE scan has explicitly been stopped by the app
        MIB_API_ERROR, // Error during call to MIB API
        MIB_API_CONNECTION_ERROR, // Error during connection to MIB API
        MIB_API_TIMEOUT_ERROR, // Timeout during connection to MIB API
        MIB_API_JSON_PARSE_ERROR, // Error during JSON parse for MIB API
        MIB_API_NETWORK_ERROR,  // Network errors while calling MIB API
        MIB_SDK_NOT_INITIALIZED, // The MIB sdk failed to initialize
        MIB_SHARE_PREF_NOT_INITIALIZED, // Shared preferences failed to initialized
        MIB_KEY_USER_ID_NOT_SET, // The key user id is not set
        JSON_PARSE_ERROR, // JSON exception
        VEHICLE_NOT_AT_PROXIMITY, // No vehicle proximity
        VEHICLE_UNKNOWN_STATUS, // The vehicle state is UNKNOWN
        VEHICLE_IS_NULL, // A vehicle object is null
        VEHICLE_STATUS_CHANGE_TIMEOUT, // New vehicle status hasn't been received in the expected delay
        UNKNOWN_COMMAND, // The command asked is unknown
        PUSH_ERROR, // Something is wrong with firebase push
        INBLUE_PUSH_ID_UNDEFINED, // The Inblue push id is not defined
        TOKEN_EMPTY, // Auth token is empty
        OBVOBEX_LISTENER_NULL, // Obvobex Listener is null
        BASE_CONTEXT_NULL, // Base context is null
        CALL_INIT_MIB_BEFORE, // Init mib must be called first
        CANNOT_INITIALIZED_SHARED_PREF, // Shared Preferences cannot be initialized
        KEY_USER_NULL, // Key user is null
        NO_PUSH_RECEIVED, // No push received
        PLATFORM_ID_EMPTY, // Platform Id is not set
        SPCODE_EMPTY, // spcode is not set
        CLIENT_ID_EMPTY, // client id is not set
        CLIENT_SECRET_EMPTY, // client secret is not set
        ENV_URL_EMPTY, // env url is not set
        APP_PUSH_NAME_EMPTY, // The app push name is not set
        TA_PROVIDE_MONITORING_CONNECTION_ERROR,
        TA_SUBSCRIBE_AVAILABLE_TIMEOUT,
        TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR,
        TA_ACK_DEPLOYMENT_CONNECTION_ERROR, //Could not connect to the TA server
        TA_INSTALLATION_5001_ERROR, //inblue server error
        TA_INSTALLATION_5003_ERROR, //inblue server error
        PUSH_ID_TIMEOUT, // The push id is not set and the max wait delay has been reached
        KEY_ID_NOT_SET, //The key id is not set
        CIDPU_NOT_SET, //The cidpu is not set
        DEBUGGER_DETECTED, // A debugger is detected during the inblue initialization or the TA installation
        UNKNOWN_ERROR,
        COMMAND_CANCELED,
        INBLUE_SDK_TOKEN_EMPTY,
        USER_NOT_INITIALIZED,
        WRONG_APP_SIGNATURE, //The certificate used to sign the application is not allowed to use the sdk
        TA_GTO_PROVIDER_NETWORK_ERROR, //Connection failed with inBlue server
        TA_GTO_PROVIDER_ERROR_7, //Ta corrupted, probably due to an instable network during installation (code: 7)
        TA_GTO_PROVIDER_ERROR_NO_HOSTNAME, //Connection failed with inBlue server, hostname empty, It can happen  because  you try to use a prod sdk on a preprod env or the opposite.
        TA_INSTALLATION_5004_ERROR, //inblue server error
        TA_INSTALLATION_5006_ERROR, //inblue server error
        INBLUE_SERVER_ERROR,
        PLATFORM_ID_UNKNOWN,
        MISMATCH_PLATFORM_AND_SDK_TYPES, // SDK type or Platform id is wrong
        SYNC_DATA_NOT_RECEIVED,
        SYNC_DATA_NOT_CHANGED,
        EMPTY_GETENV_ANSWER, // No MIB environment parameters received
        KEY_NOT_YET_AVAILABLE,
        KEY_IS_EXPIRED,
        CMD_ALREADY_PROCESSING,
        MUST_WAIT_VEHICLE_READY,
        IGNITION_ON, // Vehicle ignition is ON then cannot execute any action
        SQL_EXCEPTION,
        UNKOWN_LOG_LEVEL_NAME,
        UNKOWN_LOG_LEVEL_CODE,
        VEHICLE_TIME_SYNCHRO_TIMEOUT, // the time synchronisation of the vehicle takes too much time
        VEHICLE_TIME_SYNCHRO_ERROR, // the time synchronisation has been interruped
        VEHICLE_TIME_SYNCHRO_KEY_REMOVED, //the time synchronisation has been interrupted because the key has been removed.
        NB_COMMAND_MAX_REACHED, // The maximal number of commands is reached, wait for completion of running commands
        FAIL_TO_INSTANTIATE_SHARED_SETTINGS, // Shared settings received a null value
        BLE_INSYNC_NOT_RECEIVED, // The insync ble packet has not been received.
        BLE_SCANNING_FAILED, // The BLE scanning has failed
        BLE_REPEATED_CHALLENGE,
        BLE_GATT_CNX_LOST,
        CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING,
        CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING,
        BLE_FAILED_TO_START,
        MISMATCH_SDK_VERSION_AND_ENV,
        CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT,
        DEVICE_HAS_NO_AUTHENTICATION, //  No authentication on the device
    }



    /**
     * Set only by mapInblueError. Every branch of that switch assigns it, so it is non-null once a
     * constructor finishes.
     */
    private Name name;

    /**
     * This default is always overwritten by the constructor.
     */
    private InBlueLib.Error inblueError = InBlueLib.Error.NO_ERROR;

    /**
     * MIBError constructor
     *
     * @param inblueError internal inblue error type
     */
    MIBError(InBlueLib.Error inblueError) {
        // Mapping runs at construction, so name is fixed from this point and never recomputed.
        MIBLog.logEnter("MIBError");
        this.inblueError = inblueError;
        mapInblueError();
    }


    /**
     * Map inblue library error  with MIB error type
     */
    private void mapInblueError() {
        MIBLog.logEnter("MIBError");
        // A null inblueError throws NullPointerException at this switch, so the default branch
        // only sees non-null values.
        switch (inblueError) {
            // Each recognised inblue error maps to exactly one MIBError name. Any value with no
            // case below falls to UNKNOWN_INBLUE_ERROR, so adding a mapping means adding a case
            // here.
            case NO_ERROR:
                name = Name.NO_ERROR;
                break;
            case TA_DEPLOYMENT:
                name = Name.TA_DEPLOYMENT_ERROR;
                break;
            case INVALID_CREDENTIALS:
                name = Name.TRX_REJECT_CMD_INVALID_CREDENTIALS;
                break;
            case WRONG_PIN_CODE:
                name = Name.TA_WRONG_PIN_CODE;
                break;
            case PIN_CODE_BLOCKED:
                name = Name.TA_PIN_CODE_BLOCKED;
                break;
            case KEY_IS_EXPIRED:
                name = Name.TRX_REJECT_KEY_EXPIRED;
                break;
            // A key that is not yet active is reported as TRX desynchronisation, not as
            // KEY_NOT_YET_AVAILABLE. Callers see the clock-resync explanation for this inblue
            // error.
            case KEY_NOT_YET_ACTIVE:
                name = Name.TRX_DESYNCHRONIZED;
                break;
            case WRONG_CHALLENGE:
                name = Name.TRX_WRONG_CHALLENGE;
                break;
            case NB_COMMAND_MAX_REACHED:
                name = Name.NB_COMMAND_MAX_REACHED;
                break;
            case PIN_CODE_EXCEEDED:
                name = Name.TA_PIN_CODE_EXCEEDED;
                break;
            case SYNC_ALREADY_ONGOING:
                name = Name.TRX_TIME_SYNC_ALREADY_ONGOING;
                break;
            case RECEIVED_PACKET_WITH_WRONG_FORMAT:
                name = Name.TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT;
                break;
            // A generic inblue timeout is reported as a packet-reception timeout on the TRX link.
            case TIMEOUT_OCCURRED:
                name = Name.TRX_PACKET_RECEPTION_TIMEOUT;
                break;
            case CONNECTION_INTERRUPTED_BLE:
                name = Name.TRX_CNX_INTERRUPTED;
                break;
            // The inblue BLE connection error maps to the TRX connection-initialisation name, not
            // to BLE_CNX_ERROR.
            case BLE_CONNECTION_ERROR:
                name = Name.TRX_CNX_INITIALIZATION_ERROR;
                break;
            case TA_PERSONALIZATION:
                name = Name.TA_PERSONALIZATION_ERROR;
                break;
            case INSYNC_NOT_RECEIVED:
                name = Name.BLE_INSYNC_NOT_RECEIVED;
                break;
            case SCANNING_FAILED:
                name = Name.BLE_SCANNING_FAILED;
                break;
            case REPEATED_CHALLENGE:
                name = Name.BLE_REPEATED_CHALLENGE;
                break;
            case GATT_CNX_LOST:
                name = Name.BLE_GATT_CNX_LOST;
                break;
            // Unmapped inblue errors still get a non-null name, so getName, toString and
            // getExplanation keep working. The raw inblue name is written to the log, because the
            // returned name loses it.
            default:
                name = Name.UNKNOWN_INBLUE_ERROR;
                if (inblueError != null) {
                    MIBLog.logError("MIBError", "Unknown inblue error: " + inblueError.name());
                } else {
                    MIBLog.logError("MIBError", "null inblue error");
                }
                break;
        }
    }

    /**
     * Package-private: only SDK code reads the mapped name. Outside code goes through toString or
     * getExplanation.
     */
    Name getName() {
        return name;
    }


    public static String getExplanation(Name value) {
        // The value must not be null, since switching on a null enum throws NullPointerException.
        // Every name without its own case, such as MISMATCH_PLATFORM_AND_SDK_TYPES, returns the
        // fallback text at the end.
        switch(value) {
            case UNKOWN_LOG_LEVEL_NAME:
                return "Unknown log level name";
            case UNKOWN_LOG_LEVEL_CODE:
                return "Unknown logcat level code";
            case PUSH_ID_TIMEOUT:
                return "The push id is not set and the max wait delay has been reached. First, check the network. If it's ok and you've defined your own firebase service: check the google firebase configuration, the google-services.json file, the firebase service declaration in the manifest. If everything ok, ask the MIB Team to check the app push name.";
            case MIB_API_ERROR:
                return "A MIB Api error occurred.";
            case UNKNOWN_ERROR:
                return "Unknown error";
            case APP_PUSH_NAME_EMPTY:
                return "The app push name is not set, ask the MIB team for checking your get env configuration.";
            case ENV_URL_EMPTY:
                return "The env url is not set, ask the MIB team for checking your get env configuration.";
            case CLIENT_SECRET_EMPTY:
                return "The client secret id is not set, ask the MIB team for checking your get env configuration.";
            case CLIENT_ID_EMPTY:
                return "The client  id is not set, ask the MIB team for checking your get env configuration.";
            case SPCODE_EMPTY:
                return "The spcode is not set, ask the MIB team for checking your get env configuration.";
            case PLATFORM_ID_EMPTY:
                return "The platform id is not set, ask the MIB team for checking your get env configuration.";
            case NO_PUSH_RECEIVED:
                return "No push received: check the network, " +
                        " the app push name (it's displayed in the logcat console), " +
                        "the inblue configuration (ask the MIB team for)";
            case KEY_USER_NULL:
                return "The key user is null.";
            case CANNOT_INITIALIZED_SHARED_PREF:
                return "Cannot initialize share preferences.";
            case CALL_INIT_MIB_BEFORE:
                return "ObvoBexLib.init mub be called before.";
            case BASE_CONTEXT_NULL:
                return "The base context is not set in the MIB lib.";
            case OBVOBEX_LISTENER_NULL:
                return "The obvobex event listener is not set.";
            case TOKEN_EMPTY:
                return "The MIB authentification token is not set.";
            case INBLUE_PUSH_ID_UNDEFINED:
                return "The Inblue Push Id is not defined.";
            case PUSH_ERROR:
                return "Something is wrong with firebase push.";
            case TA_PROVIDE_MONITORING_CONNECTION_ERROR:
                return "Failed to connect to TA server";
            case TA_SUBSCRIBE_AVAILABLE_TIMEOUT:
                return "Connection to TA server has timed out";
            // These two names fall through to one shared message.
            // TA_PROVIDE_MONITORING_CONNECTION_ERROR returns the same text from its own case.
            case TA_ACK_DEPLOYMENT_CONNECTION_ERROR:
            case TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR:
                return "Failed to connect to TA server";
            // The number in the name is repeated in the returned text so it can be matched in user
            // reports, as with code 5003 below.
            case TA_INSTALLATION_5001_ERROR: //inblue server error
                return "Failed to connect to TA server (code: 5001).";
            case TA_INSTALLATION_5003_ERROR: //inblue server error
                return "Ta corrupted, probably due to an instable network during installation (code: 5003)";
            case TA_INSTALLATION_5004_ERROR: //inblue server error
                return "Inblue GTO Server error, should be due to server GTO down";
            case TA_INSTALLATION_5006_ERROR: //inblue server error
                return "Inblue GTO Server error, TA corrupted, need to clear TA and relaunch";
            case TA_GTO_PROVIDER_ERROR_7:
                return "Ta corrupted, probably due to an instable network during installation (code: 7)";
            case TA_GTO_PROVIDER_NETWORK_ERROR:
                return "Connection failed with inBlue server, check your connection.";
            case TA_GTO_PROVIDER_ERROR_NO_HOSTNAME:
                return "Connection failed with inBlue server, hostname empty, It can happen " +
                        " because  you try to use a prod sdk on a preprod env or the opposite. It could " +
                        " also happen after a network issue during the installation. In this last " +
                        " case the TA is corrupted and must be fully reinstalled.";
            case KEY_ID_NOT_SET:
                return "The key id is not set";
            case CIDPU_NOT_SET:
                return "The cidpu is not set";

            case DEBUGGER_DETECTED:
                    return "The debugger is detected during the inblue initialiation orthe " +
                    "TA installation. Remove it and restart the app. " +
                            "You can launch the app with the debbuger if the TA installation is "+
                            "already performed or attach it after the TA installation.";
            case COMMAND_CANCELED:
                return "Command was canceled by the sdk";
            case INBLUE_SDK_TOKEN_EMPTY:
                return "No token found in inblue sdk identification structure";
            case JSON_PARSE_ERROR:
                return "Generic json parse error";
            case USER_NOT_INITIALIZED:
                return "User hasn't be initialized";
            case WRONG_APP_SIGNATURE:
                return "The certificate used to sign the application is not allowed to use the MIB SDK. The jks you use " +
                        " must have a sha-256 corresponding to the sha-256 declared to the MIB Team. To obtain the sha-256 of your jks, use: \n" +
                        "keytool -list -v -keystore {keystore.jks} -alias {alias_name}\n";
            case NO_ERROR:
                return "No error";
            case WARNING:
                return "Warning, can be ignored";
            case MIB_SDK_NOT_INITIALIZED:
                return "The MIB sdk failed to initialize.";
            case MIB_API_CONNECTION_ERROR:
                return "A MIB Api connection error occurred.";
            case MIB_API_TIMEOUT_ERROR:
                return "A MIB Api time out connection error occurred.";
            case MIB_API_JSON_PARSE_ERROR:
                return "A json sent by the MIB API is not correct.";
            case MIB_API_NETWORK_ERROR:
                return "A network happened during a MIB api call.";
            case MIB_SHARE_PREF_NOT_INITIALIZED:
                return "The stored shared preference failed to initialize.";
            case MIB_KEY_USER_ID_NOT_SET:
                return "The key user id is not set.";
            case BLE_NOT_ENABLED_ON_DEVICE:
                return "BLE is not enabled on the device.";
            case BLE_CNX_ERROR:
                return "A BLE error occurred during the TRX-DEVICE communication protocol.";
            case BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED:
                return "An GATT BLE error happened.";
            case INBLUE_NETWORK_CNX_ERROR:
                return "Inblue lib meets a network error";
            case INBLUE_INIT_ERROR:
                return "Inblue lib cannot initialized";
            case INBLUE_INIT_TIMEOUT:
                return "Inblue lib takes too much time to initialize. If you're developing " +
                        "and have just  switch from a preprod to a prod sdk or the opposite, " +
                        "make a clean on android studio, uninstall the app on the device and " +
                        "relaunch a build. This error also occurs just after updating the " +
                        "app with android studio and the network is disabled on the mobile. " +
                        "Enable the network and relaunch the app. " +
                        "Then you can disable the network and relaunch the app. This case cannot happen in production.";
            case TRX_CNX_CONNECTING_ERROR:
                return "The connection is in status CONNECTING and it shouldn't. ";
            case TRX_CNX_CONNECTED_ERROR:
                return "An error occurred during the connected phase for the TRX-DEVICE communication protocol.";
            case TRX_CNX_DISCONNECTING_ERROR:
                return "The connection is in status DISCONNECTING and it shouldn't.";
            case TRX_CNX_NO_BLE:
                return "Device is OUT_OF_RANGE. The command cannot be processed.";
            case TRX_CNX_UNAVAILABLE:
                return "Connection is in status UNAVAILABLE. The command cannot be processed.";
            case TRX_CNX_INITIALIZATION_ERROR:
                return "The connection initialization between the trx and the device has failed.";
            case TA_DEPLOYMENT_ERROR:
                return "The TA installation has failed";
            case TA_WRONG_PIN_CODE:
                return  "The pin code is wrong. Unused in V3";
            case TA_PIN_CODE_BLOCKED :
                return "The pin code is blocked. Unused in V3";
            case TA_PIN_CODE_EXCEEDED:
                return "Too many tries, the pin code is blocked. Unused in V3";
            case TA_PERSONALIZATION_ERROR:
                return "The TA initialization has failed. Unused in V3";
            case TA_CORRUPTED:
                return "The TA is corrupted. It can happen if some network errors " +
                        "happen during the installation.";
            case TA_INIT_TIMEOUT:
                return "TA takes too much time to finalize. It can happen if some network errors " +
                        "happen during the installation.";
            case TRX_REJECT_CMD_INVALID_CREDENTIALS:
                return "The challenge between the TRX and the smartphone has failed";
            case TRX_REJECT_KEY_EXPIRED:
                return "The key is no more available";
            case TRX_DESYNCHRONIZED :
                // The 30 minute threshold and the 5 minute retry delay are stated only in this
                // text. Keep it in line with the enum comment for TRX_DESYNCHRONIZED.
                return "The clock of the TRX has a " +
                        "delay more than 30 min. It needs to be synchronized.  " +
                        "If the process is not automatically  launched just after the failed command, it will ask again a time synchronization in 5 min. Wait this delay and retry to run a command.";
            case TRX_WRONG_CHALLENGE:
                return "Challenge between the TRX and the mobile has failed. " +
                        "This error has been observed when a command is executed immediately " +
                        "after turning on the TRX.";
            case TRX_REPEAT_CHALLENGE:
                return "Attempt to reuse a challenge of a previous command";
            case TRX_TIME_SYNC_ALREADY_ONGOING:
                return "The TRX time synchronization has been initiated by another smartphone.";
            case TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT:
                return "Bad BLE protocol packet received.";
            case TRX_PACKET_RECEPTION_TIMEOUT:
                return "An awaited BLE packet takes too much time to arrive.";
            case TRX_CNX_INTERRUPTED:
                return "The BLE connection between the trx and the device has failed.";
            case VEHICLE_NOT_AT_PROXIMITY:
                return "The vehicle is not detected.";
            case VEHICLE_UNKNOWN_STATUS:
                return "Don't know if the vehicle is closed or open.";
            case VEHICLE_IS_NULL:
                return "MIB lib internal error, a vehicle object is null.";
            case VEHICLE_STATUS_CHANGE_TIMEOUT:
                return "The new status (closed or open) takes too much time to be received. If it's systematic and you're performing your tests with a real vehicle and you're trying to open the vehicle, then check doors haven't been closed with the physical key.";
            case UNKNOWN_COMMAND:
                return "The sent command is unknown.";
            case SQL_EXCEPTION:
                return "SQL Exception";
            case BLE_GATT_CNX_LOST:
                return "The BLE connection with the TRX has been lost. This erreur occurs " +
                        "usually when you are far from the trx";
            case BLE_SCAN_NOT_RUNNING:
                return "The BLE scan is not running on the device.";
            case BLE_SCAN_HAS_BEEN_STOPPED_BY_APP:
                return "The BLE scan has explicitly been stop by the app.";
            case EMPTY_GETENV_ANSWER:
                return "No MIB Environment parameters received. Check you're using " +
                        "the right MIB environment (prod or integ) " +
                        "when you're calling the MIB sdk initialization. " +
                        " If ok, ask the MIB team to check your configuration is correctly set.";
            case INBLUE_SERVER_ERROR:
                return "INBLUE server error";
            case COMMAND_CANCELED_BY_SDK:
                return "Command canceled by the sdk";
            case PLATFORM_ID_UNKNOWN:
                return "Unknown platform id, ask the mib team to check their server config.";
            case SYNC_DATA_NOT_RECEIVED:
                return "Sync data not received.";
            case SYNC_DATA_NOT_CHANGED:
                return "Sync data hasn't changed compared to data stored in cache.";
            case KEY_NOT_YET_AVAILABLE:
                return "The key is not yet available";
            case KEY_IS_EXPIRED:
                return "The key is expired";
            case CMD_ALREADY_PROCESSING:
                return "A command is already processing. Wait for the current command is ended before retrying.";
            case MUST_WAIT_VEHICLE_READY:
                return "The vehicle is not yet ready to receive a command. Retry later.";
            case IGNITION_ON:
                return "IGNITION is set to ON. Commands cannot be processed.";
            case VEHICLE_TIME_SYNCHRO_TIMEOUT:
                return "The time synchronisation of the vehicle takes too much time.";
            case VEHICLE_TIME_SYNCHRO_ERROR:
                return "The time synchronisation has been interrupted.";
            case VEHICLE_TIME_SYNCHRO_KEY_REMOVED:
                return "The time synchronisation has been interrupted because the key has been removed.";
            // This name is reached from the inblue mapping as well as being usable directly, so
            // the text covers both the command limit and an ongoing time synchronisation.
            case NB_COMMAND_MAX_REACHED:
                return  "The maximal number of commands is reached. Must wait. The error also occurs " +
                        "when the time synchronization of the trx is in progress.";
            case FAIL_TO_INSTANTIATE_SHARED_SETTINGS:
                return "Cannot instantiate shared settings, received a null value";
            case UNKNOWN_INBLUE_ERROR:
                return "Unknown inblue error";
            case BLE_SCANNING_FAILED:
                return "An error occurs during BLE scan.";
            case BLE_REPEATED_CHALLENGE:
                return "The sdk tries to reuse a challenge already used";
            case BLE_INSYNC_NOT_RECEIVED:
                return "The Insync ble packet hasn't been received. " +
                        "Usually it happens because the BLE connection has been interrupted by an external cause.";
            case CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING:
                return "Cannot stop BLE because a command is processing.";
            case CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING:
                return "Cannot stop BLE because a time synchronization is processing.";
            case INBLUE_INSTANCE_IS_NULL:
                return "The inblue lib instance is null";
            case BLE_FAILED_TO_START:
                return "Failed to start the BLE scan";
            case MISMATCH_SDK_VERSION_AND_ENV:
                return "You are trying to use a pre-production sdk with the production environment or the opposite.";
            case CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT:
                // The text names the '_STAGE_' and '_PROD_' markers and the 'undefined' env value
                // that users must check. Keep it in line with the code that raises this name.
                return "Unable to determine if the environment is a production one or not. " +
                        "To fix it you can set a value to the MIB env different from 'undefined' " +
                        "or check the appPushName contains '_STAGE_' or '_PROD_' (the case of the characters is not important).";
            case DEVICE_HAS_NO_AUTHENTICATION:
                return "No authentication is set on the mobile device. Set at least one method.";
            // Returning after the switch, not inside default, gives one fallback for every name
            // without a case.
            default:
                break;
        }
        return "No detail, probably the dev has forgotten to fill this section, ask him (or her) to complete.";
    }

    /**
     * Uses the name mapped at construction, never the raw inblue error.
     */
    public String getExplanation() {
        return getExplanation(name);
    }

    /**
     * Returns the constant name itself, for example "TRX_WRONG_CHALLENGE", not the explanation.
     */
    @Override
    public String toString() {
        return name.name();
    }
}
