/*
 * Handles an incoming push message: it hands the message to the client listener, if one is
 * registered, and then forwards the push to the inblue library as a local broadcast. Only pushes
 * whose data contains "action_type" are forwarded. A "ta_deployment_authorization" push is dropped
 * once MIBTa reports that its retries are finished.
 */
package com.obvobex.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

public class MIBFirebaseService extends FirebaseMessagingService {

    private static String logTag = "MIBFirebaseService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        MIBLog.logEnter(logTag);

        MIBLog.logInfo(logTag, "Push received");

        Map<String, String> data = remoteMessage.getData();

        MIBLog.logDebug(logTag, remoteMessage.toString());

        if (data == null){
            MIBLog.logDebug(logTag, "No data contained in push => ignore");
            return;
        }

        MIBManager manager = MIBManager.getInstance();
        MIBListener mibListener = manager.getListener();
        // Runs for every push that carries data, including pushes that are later not forwarded.
        manager.markInitRequested();

        if (mibListener != null) {
            MIBListener.logOnPushReceived(remoteMessage);
            // Client exceptions are caught so that a failing listener cannot stop the broadcast
            // below.
            try {
                mibListener.onPushReceived(remoteMessage);
            } catch (Exception e) {
                MIBLog.logErrorThrowable(logTag,
                        "Client code exception", e);
            }
        }

        String jsonData = new Gson().toJson(data);
        MIBLog.logInfo(logTag, "data = " + jsonData);

        //re-broadcast the message
        if(!jsonData.contains("action_type")) {
            MIBLog.logInfo(logTag, "not an inblue push, do not broadcast it to inblue");
            return;
        }

        // The same substring test applies here, so the token can match in a key or in a value.
        if (jsonData.contains("ta_deployment_authorization")) {
            MIBTa ta = MIBTa.getInstance();
            if (ta.isRetryFinished()) {
                //  install retries are finished and active installation is requested
                //  ignore the push
                MIBLog.logWarn(logTag, "TA installation retrying is finished, ignore " +
                        "ta_deployment_authorization push to avoid retry loop");
                return;
            }
        }

        // Data should only be forwarded to inblue
        Bundle bundle = new Bundle();
        // Every data entry is copied as a string extra, so receivers read the values back from the
        // "pushBundle" extra.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        MIBLog.logInfo(logTag, "Broadcast intent push to the inblue lib");
        Intent push = new Intent("incomingMessage");
        push.putExtra("pushBundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(push);
    }

}
