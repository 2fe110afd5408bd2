package stand.fcm;

/*
 * STAND-IN for Firebase Cloud Messaging's token service and push delivery (Google's servers and
 * the device's Play services), which are never contacted.
 * - Token: a Firebase component that provides FirebaseInstanceIdInternal. FirebaseMessaging
 *   22.0.0 takes an optional FirebaseInstanceIdInternal and, when one is present, answers
 *   getToken() from it (and asks it nothing else on the network). Registered by a meta-data line in
 *   the manifest's ComponentDiscoveryService:
 *     com.google.firebase.components:stand.fcm.FcmStandIn -> com.google.firebase.components.ComponentRegistrar
 *   The token is issued per app installation and sender id, kept in the app's shared preferences
 *   until deleteToken, and each new token is announced to FirebaseMessaging's new-token listeners.
 * - Push: deliver(service, token, data) hands a data message addressed to a token to a
 *   FirebaseMessagingService the way Play services does (a RECEIVE intent to handleIntent), after
 *   checking that the token is the one issued to that app installation.
 */

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FcmStandIn implements ComponentRegistrar {

    private static final String PREFS = "stand.fcm";
    private static final String INSTANCE_ID = "instanceId";
    private static final String TOKEN_PREFIX = "token|";

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> new TokenService(container.get(FirebaseApp.class)))
                .build());
    }

    /**
     * Delivers a data message to the service, as Play services does for a message sent to token.
     *
     * @return the message id
     * @throws IllegalArgumentException if token is not the current token of the service's app
     */
    public static String deliver(FirebaseMessagingService service, String token, Map<String, String> data) {
        SharedPreferences prefs = prefs(service);
        String senderId = null;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(TOKEN_PREFIX) && entry.getValue().equals(token)) {
                senderId = entry.getKey().substring(TOKEN_PREFIX.length());
            }
        }
        if (token == null || senderId == null) {
            throw new IllegalArgumentException("Requested entity was not found: no registration with token " + token);
        }
        String messageId = "0:" + System.currentTimeMillis() + "%" + UUID.randomUUID();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(service.getPackageName())
                .putExtra("from", senderId)
                .putExtra("google.message_id", messageId)
                .putExtra("google.sent_time", System.currentTimeMillis());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        service.handleIntent(intent);
        return messageId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The registration of one FirebaseApp: instance id and a token per sender id. */
    static final class TokenService implements FirebaseInstanceIdInternal {
        private static final SecureRandom RANDOM = new SecureRandom();

        private final FirebaseApp app;
        private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();

        TokenService(FirebaseApp app) {
            this.app = app;
        }

        @Override
        public String getId() {
            SharedPreferences prefs = prefs(app.getApplicationContext());
            synchronized (TokenService.class) {
                String id = prefs.getString(INSTANCE_ID, null);
                if (id == null) {
                    id = random(16);
                    prefs.edit().putString(INSTANCE_ID, id).commit();
                }
                return id;
            }
        }

        @Override
        public String getToken() {
            String senderId = app.getOptions().getGcmSenderId();
            if (senderId == null) {
                throw new IllegalStateException("FirebaseOptions without a sender id (gcmSenderId)");
            }
            SharedPreferences prefs = prefs(app.getApplicationContext());
            String token;
            synchronized (TokenService.class) {
                token = prefs.getString(TOKEN_PREFIX + senderId, null);
                if (token != null) {
                    return token;
                }
                token = getId() + ":" + random(105);
                prefs.edit().putString(TOKEN_PREFIX + senderId, token).commit();
            }
            for (NewTokenListener listener : listeners) {
                listener.onNewToken(token);
            }
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            try {
                return Tasks.forResult(getToken());
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        @Override
        public void deleteToken(String senderId, String scope) {
            synchronized (TokenService.class) {
                prefs(app.getApplicationContext()).edit().remove(TOKEN_PREFIX + senderId).commit();
            }
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
            listeners.add(listener);
        }

        private static String random(int bytes) {
            byte[] value = new byte[bytes];
            RANDOM.nextBytes(value);
            return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
