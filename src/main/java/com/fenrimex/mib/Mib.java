/*
 * Bridges Cordova JavaScript actions to the MIBManager SDK: execute dispatches each action name to
 * a handler, and results go back through Cordova callbacks. The "setup" action stores its callback
 * in proxyStatus, which then receives a stream of kept-alive status messages from the SDK
 * listener. open and close each send one unlock or lock command, gated by readyToSendCommand: they
 * clear it before sending, and the listener sets it again through ready(). The result of a command
 * goes to proxyOperationStatus, the callback of the latest accepted open or close, so setup must
 * have run before either is used.
 */
package com.fenrimex.mib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicle;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Mib extends CordovaPlugin {

    static final String TAG = "MIBBtPlugin";

    /**
     * Callback of the latest "setup" action. Status messages go here with keepCallback true so the
     * JavaScript side keeps receiving them. It is null until setup runs, and ready, notReady and
     * the listener all write to it.
     */
    private CallbackContext proxyStatus;

    /**
     * Replaced by each open or close that passes the readiness check. onCommandProcessed reports
     * lock and unlock results here.
     */
    private CallbackContext proxyOperationStatus;

    /**
     * Assigned in setup. list and refresh dereference it without a check, so they need setup to
     * have run first.
     */
    private MIBManager mibManager;

    /**
     * Gate for open and close. While it is false they answer NOT_READY, so a second command is
     * refused until the listener reports readiness again.
     */
    private boolean readyToSendCommand = false;

    /*
     * UTILS
     */

    private void sendSuccess(CallbackContext ctx, String message) {
        // The two-argument forms keep the callback open, so the same JavaScript handler can fire
        // again for later messages.
        sendSuccess(ctx, message, true);
    }

    private void sendError(CallbackContext ctx, String message) {
        sendError(ctx, message, true);
    }

    /**
     * keepCallback false makes this the callback's last result. The message is also logged under
     * TAG before it is sent.
     */
    private void sendSuccess(CallbackContext ctx, String message, boolean keepCallback) {
        final PluginResult result = new PluginResult(PluginResult.Status.OK, message);

        result.setKeepCallback(keepCallback);

        Log.i(TAG, message);
        ctx.sendPluginResult(result);
    }

    private void sendError(CallbackContext ctx, String message, boolean keepCallback) {
        final PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);

        result.setKeepCallback(keepCallback);

        Log.e(TAG, message);
        ctx.sendPluginResult(result);
    }

    /*
     * ACTION HANDLERS
     */
    private void ready() {
        // The flag is set before READY is sent, so a JavaScript caller that reacts to READY finds
        // open and close already accepted.
        readyToSendCommand = true;
        sendSuccess(proxyStatus, "READY", true);
    }

    private void notReady() {
        readyToSendCommand = false;
        sendSuccess(proxyStatus, "NOT_READY", true);
    }

    private boolean setup(String token, final String cid, boolean debug) {
        // The instance is stored before the permission check, so a setup that fails on permissions
        // still leaves mibManager set for list and refresh.
        mibManager = MIBManager.getInstance();

        // A missing permission ends the status callback with MISSING_PERMISSIONS (keepCallback
        // false) and skips SDK init. The JavaScript side must call setup again.
        if (!requestForAllPermissions(cordova.getActivity())) {
            sendError(proxyStatus, "MISSING_PERMISSIONS", false);
            return false;
        }

        try {
            // Arguments after the listener: the app context, the token from JavaScript, the prod
            // environment, WARN log level, and true.
            mibManager.init(
                    new MIBListener() {
                        @Override
                        public void onInitLibEnded(MIBException exception) {
                            if (exception == null) {
                                // After a successful init, SDK metadata is reported one message at
                                // a time, then the user is initialised with the cid passed to
                                // setup.
                                sendSuccess(proxyStatus, "MIB SDK: " + mibManager.getMibSDKVersion(), true);
                                sendSuccess(proxyStatus, "INBLUE SDK: " + MIBManager.getInblueSDKVersion(), true);
                                sendSuccess(proxyStatus, "Platform: " + mibManager.getPlatformId(), true);
                                sendSuccess(proxyStatus, "Env url: " + mibManager.getEnvUrl(), true);
                                sendSuccess(proxyStatus, "SpCode: " + mibManager.getSpCode(), true);
                                sendSuccess(proxyStatus, "initializing user...");

                                mibManager.initializeUser(cid, true);
                            } else {
                                sendError(proxyStatus, "onInitLibEnded" + exception);
                            }
                        }

                        @Override
                        public void onTAInstalling(int progressIn0to100) {
                            // 0 and 100 get fixed texts; any other value is shown as a percentage,
                            // e.g. 42 gives "TA installing: 42%".
                            if (progressIn0to100 == 0) {
                                sendSuccess(proxyStatus, "onTAInstalling: Ready for TA installation");
                            } else if (progressIn0to100 == 100) {
                                sendSuccess(proxyStatus, "onTAInstalling: TA installation completed");
                            } else {
                                sendSuccess(proxyStatus, "onTAInstalling: TA installing: " + progressIn0to100 + "%");
                            }
                        }

                        @Override
                        public void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException exception) {
                            sendSuccess(proxyStatus, "onTAInstallationEnded: " + status);
                        }

                        @Override
                        public void onTAReady() {
                            sendSuccess(proxyStatus, "onTAReady");
                        }

                        @Override
                        public void onError(MIBException exception) {
                            sendError(proxyStatus, "onError: " + exception.toString() + " " + exception.getDetail());
                        }

                        @Override
                        public void onReadyToSendCommand() {
                            // Reopens the gate, then starts a BLE scan. The isBleScanStarted check
                            // keeps repeated readiness callbacks from starting it twice.
                            ready();

                            sendSuccess(proxyStatus, "onReadyToSendCommand");

                            if (!mibManager.isBleScanStarted()) {
                                try {
                                    mibManager.startBleScan();
                                } catch (MIBException e) {
                                    sendError(proxyStatus, "startBleScan" + e);
                                }
                            }

                        }

                        @Override
                        public void onCommandSent(MIBVehicle selectedVehicle, MIBCommand.ActionType actionType) {
                            sendSuccess(proxyStatus, "COMMAND_SENT_" + actionType);
                        }

                        @Override
                        public void onCommandProcessed(MIBVehicle selectedVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus status,
                                                       MIBException exception) {
                            sendSuccess(proxyStatus, "onCommandProcessed");

                            // Successful LOCK and UNLOCK are reported on the operation callback.
                            // DATA_REQUEST is only logged, and other action types send nothing
                            // there.
                            if (status == MIBCommand.CommandStatus.OK) {
                                switch (actionType) {
                                    case LOCK:
                                        sendSuccess(proxyOperationStatus, "Vehicle locked");
                                        break;
                                    case UNLOCK:
                                        sendSuccess(proxyOperationStatus, "Vehicle unlocked");
                                        break;
                                    case DATA_REQUEST:
                                        Log.i(TAG, "SyncData: " + selectedVehicle.getMibSyncData());
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // On failure the gate is reopened so the user can retry. With an
                                // exception, its name goes to both callbacks; without one, only
                                // the status value goes to the operation callback.
                                ready();

                                if (exception != null) {
                                    sendError(proxyOperationStatus, exception.getName().toString());
                                    sendSuccess(proxyStatus, exception.getName().toString());
                                } else {
                                    sendError(proxyOperationStatus, String.valueOf(status));
                                }
                            }
                        }
                    },
                    cordova.getContext(),
                    token,
                    MIBEnv.MIBEnvironment.prod,
                    MIBLog.Level.WARN,
                    true
            );
        } catch (MIBException exception) {
            // error() ends the status callback, but setup still returns true, so Cordova treats
            // the action as handled.
            proxyStatus.error(exception.getName().toString());
        }
        return true;
    }

    private boolean open(CallbackContext ctx, String carId) {
        // A refused request does not change the gate; the error keeps ctx open.
        if (!readyToSendCommand) {
            sendError(ctx, "NOT_READY");
            return true;
        }

        // The gate closes before the lookup, so the missing-vehicle branch below has to reopen it.
        notReady();

        proxyOperationStatus = ctx;

        // carId is matched against each vehicle's cidpu; null means no key for that id.
        MIBVehicle vehicle = mibManager.getAllVehicles().lookForVehicleWithCidpu(carId);

        if (vehicle == null) {
            sendError(ctx,"MISSING_KEY");
            ready();
            return true;
        }

        // The unlock result arrives later through onCommandProcessed on proxyOperationStatus.
        vehicle.unlock();
        return true;
    }

    private boolean close(CallbackContext ctx, String carId) {
        if (!readyToSendCommand) {
            sendError(ctx, "NOT_READY");
            return true;
        }

        notReady();

        proxyOperationStatus = ctx;

        MIBVehicle vehicle = mibManager.getAllVehicles().lookForVehicleWithCidpu(carId);

        if (vehicle == null) {
            sendError(ctx,"MISSING_KEY");
            ready();
            return true;
        }

        MIBVehicle.IgnitionState ignition = vehicle.getMibIgnitionState();
        MIBVehicle.FixedKeyState fixedKey = vehicle.getMibFixedKeyState();

        // Locking needs ignition OFF and the fixed key DETECTED. When both checks fail, only the
        // ignition error is sent, as "IGNITION_" followed by the state name.
        if (ignition != MIBVehicle.IgnitionState.OFF || fixedKey != MIBVehicle.FixedKeyState.DETECTED) {
            if (ignition != MIBVehicle.IgnitionState.OFF) {
                sendError(ctx, "IGNITION_" + ignition);
            } else {
                if (fixedKey != MIBVehicle.FixedKeyState.DETECTED) {
                    sendError(ctx, "KEY_" + fixedKey);
                }
            }

            ready();
            return true;
        }

        vehicle.lock();
        return true;
    }

    private boolean list(CallbackContext ctx) {
        // A one-shot success: keepCallback stays false, and the payload is the vehicle
        // collection's toString.
        ctx.success(mibManager.getAllVehicles().toString());
        return true;
    }

    private boolean refresh(CallbackContext ctx) {
        // REFRESH_KEYS is sent as soon as refreshKeys returns, with the callback kept open.
        mibManager.refreshKeys();
        sendSuccess(ctx, "REFRESH_KEYS");
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
        Log.i("CORDOVA ACTION: " + action, args.toString());

        switch (action) {
            case "setup":
                // Each setup call takes over proxyStatus, even when the SDK is already
                // initialised, so status messages go to the newest caller.
                proxyStatus = ctx;

                if (mibManager != null && mibManager.isInitialized()) {
                    sendSuccess(proxyStatus, "ALREADY_INIT", true);
                    return true;
                }

                // args are token, cid and a boolean. A missing or mistyped entry throws
                // JSONException out of execute.
                return setup(
                        args.getString(0),
                        args.getString(1),
                        args.getBoolean(2)
                );
            case "open":
                return open(ctx, args.getString(0));
            case "close":
                return close(ctx, args.getString(0));
            case "list":
                return list(ctx);
            case "refresh":
                return refresh(ctx);
            case "ready":
                // Answers from SDK init state, not from readyToSendCommand, and ends the callback
                // either way.
                if (mibManager != null && mibManager.isInitialized()) {
                    sendSuccess(ctx, "READY", false);
                } else {
                    sendError(ctx, "NOT_READY", false);
                }
                return true;
            default:
                // Returning false makes Cordova report the action as unknown.
                return false;
        }
    }

    /*
     * PERMISSION HANDLERS
     */
    private void checkPermission(String permission, int grantResult, ArrayList<String> errorLogs, Context context) {
        // A permission is recorded only when its state is neither PERMISSION_GRANTED nor
        // grantResult. For the two callers that pass PERMISSION_GRANTED, only an ungranted state
        // counts.
        int permissionGranted = ContextCompat.checkSelfPermission(context, permission);

        if (permissionGranted != PackageManager.PERMISSION_GRANTED && permissionGranted != grantResult && errorLogs != null) {
            errorLogs.add(permission);
        }
    }

    /**
     * Returns the names of the permissions still missing, or an empty array when all pass.
     */
    private String[] checkAllPermissions(Context context) {
        ArrayList<String> deniedPermissions = new ArrayList<>();

        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 4096, deniedPermissions, context);
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED, deniedPermissions, context);
        checkPermission(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED, deniedPermissions, context);

        String[] deniedPermissionsArray = new String[deniedPermissions.size()];
        deniedPermissions.toArray(deniedPermissionsArray);
        return deniedPermissionsArray;
    }

    private boolean requestForAllPermissions(Activity activity) {
        String[] permissions = checkAllPermissions(activity.getApplicationContext());

        if (permissions.length != 0) {
            // requestPermissions shows the system prompt asynchronously with request code 1, so
            // the recheck below sees only permissions granted before this call.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }

        return checkAllPermissions(activity.getApplicationContext()).length == 0;
    }
}
