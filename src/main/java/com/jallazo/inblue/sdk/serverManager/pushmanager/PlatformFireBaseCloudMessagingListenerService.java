/*
 * Receives Firebase Cloud Messaging callbacks and forwards them inside the app. Each data payload
 * is copied into a Bundle and sent as a local broadcast that PushEventBus's receiver picks up
 * while it is registered, and each new token is stored in the PushManager singleton.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Map;

/**
 * Listener for firebase cloud messaging.
 */
public final class PlatformFireBaseCloudMessagingListenerService extends FirebaseMessagingService {
    private static final String TAG = PlatformFireBaseCloudMessagingListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogManager.d(TAG, "FireBase cloud messaging received from " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Bundle bundle = new Bundle();
            // Every data value is a String, so the map copies over entry for entry; for example
            // {action_type=ta_operation_available} becomes a Bundle with that one entry.
            for (Map.Entry<String, String> value : data.entrySet()) {
                bundle.putString(value.getKey(), value.getValue());
            }

            String json = new Gson().toJson(data);
            LogManager.d(TAG, "FireBase cloud messaging remote message received " + (json == null ? "Empty message" : json));

            Intent intent = new Intent(PushConstants.INCOMING_MESSAGE_ACTION);
            intent.putExtra(PushConstants.PUSH_BUNDLE_KEY, bundle);
            // Local broadcasts reach only receivers registered in this process, so a message that
            // arrives before a PushEventBus.register subscription is not delivered to the bus.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        PushManager.getInstance().setToken(token);
    }
}
