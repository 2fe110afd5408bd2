/*
 * Bridges local push broadcasts to RxJava streams. Subscribing to register attaches a single
 * receiver for the incoming-message action. The receiver pulls the push Bundle out of each intent,
 * reads its action_type and routes it to a handler that checks the required fields and pushes a
 * typed event into one of four PublishSubjects, which PushManager exposes to callers.
 * PublishSubjects do not replay, so a subscriber sees only pushes that arrive after it subscribes.
 * The registered flag stops repeated register subscriptions from adding the receiver twice until
 * unregister clears it.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

class PushEventBus {

    private static final String TAG = PushManager.TAG;
    private static final String ACTION_TYPE_KEY = "action_type";
    private static final String DEPLOYMENT_AUTHORIZATION_ACTION = "ta_deployment_authorization";
    private static final String DEPLOYMENT_REQUEST_ACTION = "ta_deployment_request";
    private static final String OPERATION_AVAILABLE_ACTION = "ta_operation_available";
    private static final String KEY_AVAILABLE_ACTION = "key_available";
    private static final String DATA_ACTION = "ta_data";
    private static final String CONSENT_KEY = "ta_consent";
    private static final String PLATFORM_TOKEN_KEY = "platform_token";

    /**
     * Tracks whether pushReceiver is currently attached; register sets it and unregister clears
     * it.
     */
    private boolean registered = false;

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the bundle extra are logged and dropped rather than dispatched.
            Bundle pushBundle = intent.getBundleExtra(PushConstants.PUSH_BUNDLE_KEY);
            if (pushBundle != null) {
                LogManager.d(TAG, "Push content: " + bundleToString(pushBundle));
                dispatchAction(pushBundle);
            } else {
                LogManager.e(TAG, "No data in pushBundle intent!");
            }
        }
    };

    /**
     * None of these subjects is completed or errored in this class, so subscribers stay subscribed
     * until they dispose.
     */
    private PublishSubject<DeploymentRequest> deploymentRequests = PublishSubject.create();
    private PublishSubject<DeploymentAuthorization> deploymentAuthorizations = PublishSubject.create();
    private PublishSubject<Boolean> operationAvailable = PublishSubject.create();
    private PublishSubject<KeyAvailableEvent> keyAvailable = PublishSubject.create();

    /**
     * Builds a log string such as "Bundle{ action_type => key_available; }Bundle" for a one-entry
     * bundle; a null bundle yields null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String result = "Bundle{";
        for (String key : bundle.keySet()) {
            result += " " + key + " => " + bundle.get(key) + ";";
        }
        result += " }Bundle";
        return result;
    }

    private void handleKeyAvailable(Bundle pushBundle) {
        String token = pushBundle.getString(PLATFORM_TOKEN_KEY);
        // The null check runs before construction, so a missing token is logged instead of
        // surfacing as the event's IllegalStateException.
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }
        KeyAvailableEvent keyAvailableEvent = new KeyAvailableEvent(token);
        keyAvailable.onNext(keyAvailableEvent);
    }

    private void dispatchAction(Bundle pushBundle) {
        // Pushes with no action_type or an unrecognised one are only logged, so they emit nothing
        // on any subject.
        String actionType = pushBundle.getString(ACTION_TYPE_KEY);
        if (actionType == null) {
            LogManager.w(TAG, "No action_type field in Push Message, ignoring it!");
            return;
        }

        switch (actionType) {
            case DEPLOYMENT_AUTHORIZATION_ACTION:
                handleDeploymentAuthorization(pushBundle);
                break;
            case DEPLOYMENT_REQUEST_ACTION:
                handleDeploymentRequest(pushBundle);
                break;
            case OPERATION_AVAILABLE_ACTION:
                handleOperationAvailable(pushBundle);
                break;
            case KEY_AVAILABLE_ACTION:
                handleKeyAvailable(pushBundle);
                break;
            default:
                LogManager.w(TAG, "Unknown Action Type: " + actionType);
                break;
        }
    }

    private void handleDeploymentAuthorization(Bundle pushBundle) {
        String token = pushBundle.getString(PLATFORM_TOKEN_KEY);
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }

        // Both the token and the consent must be present; if either is missing, nothing is
        // emitted.
        String consent = pushBundle.getString(CONSENT_KEY);
        if (consent == null) {
            LogManager.e(TAG, "No Consent in Push Message");
            return;
        }
        DeploymentAuthorization deploymentAuthorization = new DeploymentAuthorization(consent, token);
        deploymentAuthorizations.onNext(deploymentAuthorization);
    }

    private void handleOperationAvailable(Bundle pushBundle) {
        // The bundle's contents are not read; any push of this action type emits true.
        operationAvailable.onNext(true);
    }

    private void handleDeploymentRequest(Bundle pushBundle) {
        String token = pushBundle.getString(PLATFORM_TOKEN_KEY);
        if (token == null) {
            LogManager.e(TAG, "No token in Push Message");
            return;
        }

        DeploymentRequest deploymentRequest = new DeploymentRequest(token);
        deploymentRequests.onNext(deploymentRequest);
    }

    Observable<DeploymentAuthorization> getDeploymentAuthorizations() {
        return deploymentAuthorizations;
    }

    void unregister(Context context) {
        // Resetting the flag lets a later register subscription attach the receiver again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pushReceiver);
        registered = false;
    }

    Observable<DeploymentRequest> getDeploymentRequests() {
        return deploymentRequests;
    }

    Observable<PushEventBus> register(final Context context) {
        return Observable.defer(new Callable<ObservableSource<? extends PushEventBus>>() {
            @Override
            public Observable<PushEventBus> call() {
                // Registration happens when the returned Observable is subscribed, not when
                // register is called, and only on the first subscription since the last
                // unregister.
                if (!registered) {

                    registered = true;
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(
                                    pushReceiver,
                                    new IntentFilter(PushConstants.INCOMING_MESSAGE_ACTION));
                }
                // Emitting the bus itself lets PushManager.init chain the token fetch after
                // registration.
                return Observable.just(PushEventBus.this);
            }
        });
    }

    Observable<KeyAvailableEvent> getKeyAvailable() {
        return keyAvailable;
    }

    Observable<Boolean> getOperationAvailable() {
        return operationAvailable;
    }
}
