package stand.mib;

/*
 * STAND-IN for the MIB backend (the remote service the MIB SDK talks to through MIBEnv's "get env"
 * request and MIBRequestBase: AppInitializeRequest, KeysRequest), which cannot be had.
 * A local HTTP server (JDK com.sun.net.httpserver) bound to 127.0.0.1; it answers from the apps
 * and keys the run registers on it:
 * - GET  /v2/env              X-IBM-Client-Id: <app token>  -> the app's env parameters
 * - POST /v2/apps/initialize  SDK headers + {"sdkIdentification","appName","keyUser"}
 *                             -> {"sdkData":{"token":<InBlue install token issued for keyUser>}},
 *                             or {} when the issuer has no token for keyUser (nothing to install);
 *                             sdkIdentification.token, the app's push token, is kept (getPushToken)
 * - GET  /v2/keys?limit=..&status=..&keyUser=..&vehicle=..  SDK headers -> {"data":[key...]}
 * Every answer is a JSON object; errors are {"error":{"statusCode":N,"message":"..."}}.
 * The run points MIBEnv at it: MIBEnv.setGetEnvUrl(env, server.getUrl()) (or the system property
 * mib.env.<environment>.url); the env url it answers is its own url.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class MibBackendServer {

    private static final class App {
        String token, platformId, spCode, clientId, clientSecret, appPushName, env;
        /** answered instead of this server's url when ownEnvUrl is false */
        String envUrl;
        boolean ownEnvUrl = true;
    }

    private static final class Key {
        String id, cidpu, vehicle, status;
        Date start, end;
    }

    private final HttpServer server;
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, List<Key>> keysByUser = new ConcurrentHashMap<>();
    private volatile Function<String, String> sdkTokenIssuer;
    private volatile String pushToken;

    /**
     * @param port the port on 127.0.0.1, 0 for any free port (see {@link #getPort()})
     */
    public MibBackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/v2/env", ex -> handle(ex, "GET", this::getEnv));
        server.createContext("/v2/apps/initialize", ex -> handle(ex, "POST", this::initialize));
        server.createContext("/v2/keys", ex -> handle(ex, "GET", this::keys));
        server.createContext("/", ex -> handle(ex, null, e -> { throw new HttpError(404, "No such path: " + e.getRequestURI().getPath()); }));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Root url of this server (no trailing '/'): the get env url and the env url it answers. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Register an app: the get env request made with this token answers these values, with this
     * server's url as envUrl; the other requests must carry the token and the client secret.
     */
    public void registerApp(String token, String platformId, String spCode, String clientId, String clientSecret, String appPushName, String env) {
        App app = new App();
        app.token = token;
        app.platformId = platformId;
        app.spCode = spCode;
        app.clientId = clientId;
        app.clientSecret = clientSecret;
        app.appPushName = appPushName;
        app.env = env;
        apps.put(token, app);
    }

    /**
     * The env url the get env request of a registered app answers, instead of this server's url
     * (null or "" answer a missing or empty envUrl).
     */
    public void setAppEnvUrl(String token, String envUrl) {
        App app = apps.get(token);
        app.envUrl = envUrl;
        app.ownEnvUrl = false;
    }

    /**
     * Who issues the InBlue SDK token of /v2/apps/initialize: keyUser -> token accepted by the
     * InBlue platform (e.g. a method of the platform stand-in), or null when there is nothing to
     * install for keyUser.
     */
    public void setSdkTokenIssuer(Function<String, String> issuer) {
        sdkTokenIssuer = issuer;
    }

    /** The push token the app sent in its last initialize (sdkIdentification.token), or null. */
    public String getPushToken() {
        return pushToken;
    }

    /** A key of keyUser for vehicle, active from start to end. */
    public void addKey(String keyUser, String id, String cidpu, Date start, Date end, String vehicle) {
        Key key = new Key();
        key.id = id;
        key.cidpu = cidpu;
        key.start = start;
        key.end = end;
        key.vehicle = vehicle;
        key.status = "active";
        keysByUser.computeIfAbsent(keyUser, u -> new CopyOnWriteArrayList<>()).add(key);
    }

    /** The key is answered as "deleted" from now on. */
    public void revokeKey(String keyUser, String id) {
        for (Key key : keysByUser.getOrDefault(keyUser, new ArrayList<>())) {
            if (key.id.equals(id)) {
                key.status = "deleted";
            }
        }
    }

    // ---- endpoints

    private JSONObject getEnv(HttpExchange ex) throws JSONException, HttpError {
        App app = apps.get(nonEmpty(ex.getRequestHeaders().getFirst("X-IBM-Client-Id"), 401, "Missing client id"));
        if (app == null) {
            throw new HttpError(401, "Unknown client id");
        }
        return new JSONObject()
                .put("platformId", app.platformId)
                .put("spCode", app.spCode)
                .put("clientId", app.clientId)
                .put("clientSecret", app.clientSecret)
                .put("envUrl", app.ownEnvUrl ? getUrl() : app.envUrl)
                .put("appPushName", app.appPushName)
                .put("env", app.env);
    }

    private JSONObject initialize(HttpExchange ex) throws JSONException, HttpError, IOException {
        App app = checkSdkHeaders(ex);
        JSONObject body;
        try {
            body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "Body is not a JSON object");
        }
        if (!app.appPushName.equals(body.optString("appName"))) {
            throw new HttpError(400, "Unknown appName: " + body.optString("appName"));
        }
        if (body.optJSONObject("sdkIdentification") == null) {
            throw new HttpError(400, "Missing sdkIdentification");
        }
        pushToken = body.getJSONObject("sdkIdentification").optString("token", null);
        String keyUser = nonEmpty(body.optString("keyUser", null), 400, "Missing keyUser");
        Function<String, String> issuer = sdkTokenIssuer;
        String token = issuer == null ? null : issuer.apply(keyUser);
        if (issuer == null) {
            throw new HttpError(503, "No InBlue token issuer for keyUser " + keyUser);
        }
        if (token == null) {
            return new JSONObject();
        }
        return new JSONObject().put("sdkData", new JSONObject().put("token", token));
    }

    private JSONObject keys(HttpExchange ex) throws JSONException, HttpError {
        checkSdkHeaders(ex);
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        int limit;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad limit: " + query.get("limit"));
        }
        String status = query.get("status");
        String keyUser = query.get("keyUser");
        String vehicle = query.get("vehicle");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray data = new JSONArray();
        for (Map.Entry<String, List<Key>> user : keysByUser.entrySet()) {
            if (keyUser != null && !keyUser.equals(user.getKey())) {
                continue;
            }
            for (Key key : user.getValue()) {
                if (data.length() >= limit) {
                    break;
                }
                if ((status == null || status.equals(key.status)) && (vehicle == null || vehicle.equals(key.vehicle))) {
                    data.put(new JSONObject()
                            .put("id", key.id)
                            .put("cidpu", key.cidpu)
                            .put("startDate", format.format(key.start))
                            .put("endDate", format.format(key.end))
                            .put("status", key.status)
                            .put("vehicle", key.vehicle));
                }
            }
        }
        return new JSONObject().put("data", data);
    }

    /** The headers MIBRequestBase sends: client id = app token, both secrets, sdk version, device info. */
    private App checkSdkHeaders(HttpExchange ex) throws HttpError {
        App app = apps.get(nonEmpty(ex.getRequestHeaders().getFirst("X-IBM-Client-Id"), 401, "Missing client id"));
        if (app == null) {
            throw new HttpError(401, "Unknown client id");
        }
        if (!app.clientSecret.equals(ex.getRequestHeaders().getFirst("X-IBM-Client-Secret"))
                || !app.clientSecret.equals(ex.getRequestHeaders().getFirst("client-secret"))) {
            throw new HttpError(401, "Wrong client secret");
        }
        nonEmpty(ex.getRequestHeaders().getFirst("tk_sdk_version"), 400, "Missing tk_sdk_version");
        try {
            new JSONObject(nonEmpty(ex.getRequestHeaders().getFirst("device_info"), 400, "Missing device_info"));
        } catch (JSONException e) {
            throw new HttpError(400, "device_info is not a JSON object");
        }
        return app;
    }

    // ---- plumbing

    private interface Endpoint {
        JSONObject answer(HttpExchange ex) throws Exception;
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String nonEmpty(String value, int status, String message) throws HttpError {
        if (value == null || value.isEmpty()) {
            throw new HttpError(status, message);
        }
        return value;
    }

    private void handle(HttpExchange ex, String method, Endpoint endpoint) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            if (method != null && !method.equals(ex.getRequestMethod())) {
                throw new HttpError(405, "Method not allowed: " + ex.getRequestMethod());
            }
            answer = endpoint.answer(ex);
        } catch (Exception e) {
            status = e instanceof HttpError ? ((HttpError) e).status : 500;
            answer = new JSONObject();
            try {
                answer.put("error", new JSONObject().put("statusCode", status).put("message", String.valueOf(e.getMessage())));
            } catch (JSONException ignored) {
                // put with a string key and plain values does not fail
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
