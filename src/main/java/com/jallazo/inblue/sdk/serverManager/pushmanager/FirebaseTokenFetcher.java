/*
 * Turns the Firebase Messaging getToken task into an RxJava Observable so PushManager.init can
 * chain the token fetch after the receiver is registered. The class has only static members and a
 * private constructor, so it is never instantiated.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class FirebaseTokenFetcher {

    private static final String TAG = "d";

    private FirebaseTokenFetcher() {
    }

    /**
     * Emits the token once per subscription; a failing getToken task ends the stream with its
     * error, so subscribers are not left waiting.
     */
    static Observable<String> fetchToken() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                // getToken is called inside subscribe, so nothing is requested until someone
                // subscribes, and two subscribers start two separate requests; Task listeners
                // added without an executor run on the main thread.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String instanceIdResult) {
                        LogManager.d(TAG, "FireBase cloud messaging token : " + instanceIdResult);
                        emitter.onNext(instanceIdResult);
                        // Completing right after the single token lets the flatMap chain in
                        // PushManager.init finish instead of waiting for more items.
                        emitter.onComplete();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        emitter.onError(e);
                    }
                });
            }
        });
    }
}
