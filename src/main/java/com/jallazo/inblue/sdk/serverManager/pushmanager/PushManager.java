/*
 * Singleton entry point for push handling. init registers the PushEventBus receiver and fetches
 * the Firebase token when the platform is connected. The token is stored in a field that the
 * messaging service's onNewToken may also overwrite. Each observe method checks the connection
 * when it is called, not when it is subscribed: connected callers get the bus's hot stream, and
 * others get a deferred stream that emits one fixed event and completes.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Context;

import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public final class PushManager {

    static final String TAG = "InBlue.PushManager";
    /**
     * Created lazily by getInstance; the same instance, and therefore the same event bus, is
     * shared by the messaging service and by callers.
     */
    private static PushManager instance;
    private String token;
    private PushEventBus eventBus = new PushEventBus();

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public Observable<DeploymentAuthorization> observeDeploymentAuthorizations() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return eventBus.getDeploymentAuthorizations();
        } else {
            // Deferring builds a new fixed authorization for each subscriber, and the stream then
            // completes, unlike the bus stream, which does not complete.
            return Observable.defer(new Callable<ObservableSource<? extends DeploymentAuthorization>>() {
                @Override
                public Observable<DeploymentAuthorization> call() {
                    return Observable.just(new DeploymentAuthorization("00", ""));
                }
            });
        }
    }

    public void unregister(Context context) {
        eventBus.unregister(context);
    }

    /**
     * Called from onNewToken; the last write, from here or from init, is what getToken returns.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public Observable<DeploymentRequest> observeDeploymentRequests() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return eventBus.getDeploymentRequests();
        } else {
            return Observable.defer(new Callable<ObservableSource<? extends DeploymentRequest>>() {
                @Override
                public Observable<DeploymentRequest> call() {
                    return Observable.just(new DeploymentRequest(""));
                }
            });
        }
    }

    /**
     * Subscribing to the result runs registration and the token request on an IO thread; the
     * returned Observable emits this manager once and then completes.
     */
    public Observable<PushManager> init(Context context) {
        LogManager.i(TAG, "Initializing Push Manager");

        Observable<PushManager> connectedToPlatformNext;

        if (SecurePlatformManager.isConnectedToPlatform()) {
            // The chain emits once the token fetch emits, and ends with an error if the fetch
            // fails.
            connectedToPlatformNext = eventBus.register(context)
                    .flatMap(new Function<PushEventBus, Observable<String>>() {
                        @Override
                        public Observable<String> apply(PushEventBus pushEventBus) {
                            return FirebaseTokenFetcher.fetchToken();
                        }
                    })
                    .flatMap(new Function<String, Observable<PushManager>>() {
                        @Override
                        public Observable<PushManager> apply(String token) {
                            // The token is stored before the manager is emitted, so subscribers
                            // can read it with getToken in onNext.
                            PushManager.this.token = token;
                            return Observable.just(PushManager.this);
                        }
                    });
        } else {
            // Without a platform connection no receiver is registered and no token is fetched, so
            // getToken keeps whatever value it already had.
            connectedToPlatformNext = Observable.just(PushManager.this);
        }
        return connectedToPlatformNext.subscribeOn(Schedulers.io());
    }

    /**
     * Returns null until either init's fetch or onNewToken has set a value.
     */
    public String getToken() {
        return token;
    }

    public Observable<KeyAvailableEvent> observeKeyAvailable() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return eventBus.getKeyAvailable();
        } else {
            return Observable.defer(new Callable<ObservableSource<? extends KeyAvailableEvent>>() {
                @Override
                public Observable<KeyAvailableEvent> call() {
                    return Observable.just(new KeyAvailableEvent(""));
                }
            });
        }
    }

    public Observable<Boolean> observeOperationAvailable() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return eventBus.getOperationAvailable();
        } else {
            return Observable.defer(new Callable<ObservableSource<? extends Boolean>>() {
                @Override
                public Observable<Boolean> call() {
                    return Observable.just(true);
                }
            });
        }
    }
}
