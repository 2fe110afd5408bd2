package stand.platform;

/*
 * STAND-IN for the InBlue key platform server (the remote platform that deploys the TA, issues
 * virtual keys and answers time-sync requests), which cannot be had. It also carries the log-ingest
 * endpoint that stands in for the remote log service. HTTPS (TLS 1.2, self-signed EC certificate from
 * LocalTls) on 127.0.0.1 only; every answer is computed from its own state.
 *
 * Formats shared with the TEE stand-in com.obvobex.secure.sdk.SecureKeyManager (see its header):
 * consent C0|01|taInstanceId(16); DGI records tag(2)|len(1)|value with 0101 personalize
 * sidpu(16)|signKey(32)|puk(6)|keyId, 0102 add key cidpu(32)|tsr(4)|start(4)|end(4)|rights(1)|secret(16),
 * 0103 remove key cidpu(32); sync request cidpu(32)|trxSync(16)|HMAC(secret,"sync"|trxSync)[0..16).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InBluePlatformServer {

    public static final int DEFAULT_PORT = 47443;
    private static final Pattern AUTH = Pattern.compile(
            "INBLUE-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/smartphone/request, SignedHeaders=([^,]*), Signature=([0-9A-Fa-f]+)");

    /** One virtual key issued by the platform. */
    private static final class Key {
        final byte[] cidpu, secret;
        final long tsr, start, end;
        final int rights;

        Key(byte[] cidpu, long tsr, long start, long end, int rights, byte[] secret) {
            this.cidpu = cidpu; this.tsr = tsr; this.start = start; this.end = end; this.rights = rights; this.secret = secret;
        }
    }

    private static final class Op {
        final String id, dgi, etag;

        Op(String id, String dgi, String etag) { this.id = id; this.dgi = dgi; this.etag = etag; }
    }

    /** One phone's TA deployment, found by its platform token or its personalized key id. */
    private static final class Installation {
        final String token;
        JsonObject registration;
        byte[] taInstanceId;
        boolean deployed;
        String keyId, appInstallationId, mibData;
        byte[] signKey;
        String puk;
        final Deque<Op> queue = new ArrayDeque<>();

        Installation(String token) { this.token = token; }
    }

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final Map<String, Installation> byToken = new HashMap<>();
    private final List<String> issuedTokens = new ArrayList<>();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final List<String> diagnostics = Collections.synchronizedList(new ArrayList<>());
    private BiConsumer<String, Map<String, String>> pushSender;
    private boolean verifySignatures = true;
    private boolean consentByPush;
    private int opCounter;
    private LocalTls tls;
    private HttpsServer server;
    private ExecutorService executor;

    public InBluePlatformServer() {
        this(DEFAULT_PORT);
    }

    /** @param port the port to listen on, 0 for any free port */
    public InBluePlatformServer(int port) {
        this.requestedPort = port;
    }

    // ---------------------------------------------------------------- run / test API

    /** Starts HTTPS (TLS 1.2) on 127.0.0.1 with a fresh self-signed certificate. */
    public synchronized InBluePlatformServer start() throws Exception {
        tls = LocalTls.generate();
        // another run on this machine may hold the port for a while: wait for it, as a device would retry
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            } catch (java.net.BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext()) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[]{"TLSv1.2"});
                params.setNeedClientAuth(false);
            }
        });
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** Makes this JVM trust the server's certificate (call after start, before the app builds its clients). */
    public void trustInThisJvm() throws Exception {
        tls.trustInThisJvm();
    }

    public LocalTls getTls() { return tls; }
    public int getPort() { return server.getAddress().getPort(); }
    /** The base URL for the app's url_environment_* settings, e.g. https://localhost:47443/ */
    public String getBaseUrl() { return "https://localhost:" + getPort() + "/"; }

    /** Where pushes go (e.g. the FCM stand-in): (appInstallationId, push data). */
    public synchronized void setPushSender(BiConsumer<String, Map<String, String>> sender) { pushSender = sender; }
    /**
     * true: provideGtoData answers without a consent and the consent goes by a
     * ta_deployment_authorization push instead.
     */
    public synchronized void setConsentByPush(boolean byPush) { consentByPush = byPush; }

    /** Asks the phone to deploy its TA for this platform token (a ta_deployment_request push). */
    public synchronized void requestDeployment(String platformToken) {
        Map<String, String> data = new HashMap<>();
        data.put("action_type", "ta_deployment_request");
        data.put("platform_token", platformToken);
        Installation in = byToken.get(platformToken);
        if (pushSender != null) pushSender.accept(in == null ? null : in.appInstallationId, data);
    }

    /** Signed requests (all but provideGtoData and finalizeDeployment) are checked by default; false only logs a mismatch. */
    public synchronized void setVerifySignatures(boolean verify) { verifySignatures = verify; }

    /** A platform token for the MIB backend's sdkData.token. Once any is issued, provideGtoData accepts only issued ones. */
    public synchronized String issuePlatformToken() {
        String token = "PT-" + hex(randomBytes(12));
        issuedTokens.add(token);
        return token;
    }

    /** Issues a key valid from start to end (TSR = end) with a fresh 16-byte secret; returns the secret. */
    public byte[] addKey(String cidpuHex, Date start, Date end, int rights) {
        byte[] secret = randomBytes(16);
        addKey(cidpuHex, end, start, end, rights, secret);
        return secret;
    }

    /** Issues a key and queues it to every deployed TA (with a ta_operation_available push). */
    public synchronized void addKey(String cidpuHex, Date tsr, Date start, Date end, int rights, byte[] secret) {
        byte[] cidpu = unhex(cidpuHex);
        if (cidpu.length != 32 || secret.length != 16) throw new IllegalArgumentException("cidpu 32 bytes, secret 16 bytes");
        Key k = new Key(cidpu, tsr.getTime() / 1000, start.getTime() / 1000, end.getTime() / 1000, rights & 0xFF, secret.clone());
        keys.put(hex(cidpu), k);
        for (Installation in : byToken.values()) {
            if (in.deployed) queue(in, addKeyRecord(k), true);
        }
    }

    /** Revokes a key: queues its removal to every deployed TA. */
    public synchronized void removeKey(String cidpuHex) {
        Key k = keys.remove(hex(unhex(cidpuHex)));
        if (k == null) return;
        for (Installation in : byToken.values()) {
            if (in.deployed) queue(in, record(0x0103, k.cidpu), true);
        }
    }

    public synchronized byte[] getKeySecret(String cidpuHex) {
        Key k = keys.get(hex(unhex(cidpuHex)));
        return k == null ? null : k.secret.clone();
    }

    public synchronized boolean isDeployed(String platformToken) {
        Installation in = byToken.get(platformToken);
        return in != null && in.deployed;
    }

    /** Number of TA operations still waiting for the phone. */
    public synchronized int pendingOperations(String platformToken) {
        Installation in = byToken.get(platformToken);
        return in == null ? 0 : in.queue.size();
    }

    /** The PUK personalized into the TA of this deployment (the user gets it from the platform). */
    public synchronized String getPuk(String platformToken) {
        Installation in = byToken.get(platformToken);
        return in == null ? null : in.puk;
    }

    /** Log lines received on /logs/ingest, one JSON object per line. */
    public List<String> getIngestedLogLines() { return new ArrayList<>(logLines); }
    /** Remote diagnostics received, as JSON. */
    public List<String> getDiagnostics() { return new ArrayList<>(diagnostics); }

    /** Challenge response a vehicle expects from the key: HMAC-SHA256(secret, challenge|control|protocol)[0..16). */
    public static byte[] challengeResponse(byte[] secret, byte[] challenge, byte control, byte protocol) throws Exception {
        return Arrays.copyOf(hmac(secret, challenge, new byte[]{control, protocol}), 16);
    }

    /** Time info for the TRX: AES-ECB(secret, trxSync) | AES-ECB(secret, epochSeconds(8) | trxSync[0..8)). */
    public static byte[] syncAnswer(byte[] secret, byte[] trxSync16, long epochSeconds) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
        byte[] time = ByteBuffer.allocate(16).putLong(epochSeconds).put(trxSync16, 0, 8).array();
        byte[] out = new byte[32];
        System.arraycopy(aes.doFinal(trxSync16), 0, out, 0, 16);
        System.arraycopy(aes.doFinal(time), 0, out, 16, 16);
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String[] p = path.split("/");
            String answer;
            if (method.equals("POST") && path.equals("/v1/apps/provideGtoData")) {
                answer = provideGtoData(json(body));
            } else if (method.equals("POST") && path.equals("/v2/apps/finalizeDeployment")) {
                answer = finalizeDeployment(json(body));
            } else if (method.equals("GET") && path.equals("/v1/taOperations/fifo")) {
                answer = fifo(authenticate(ex, body), query(ex).get("appInstallationId"));
            } else if (method.equals("PATCH") && p.length == 4 && path.startsWith("/v1/taOperations/")) {
                answer = patch(authenticate(ex, body), p[3], ex.getRequestHeaders().getFirst("If-Match"), json(body));
            } else if (method.equals("POST") && path.equals("/v1/ecus/synchronize")) {
                authenticate(ex, body);
                answer = synchronize(json(body));
            } else if (method.equals("POST") && p.length == 5 && path.startsWith("/v1/apps/remoteDiag/")) {
                authenticate(ex, body);
                diagnostics.add(json(body).toString());
                answer = null;
            } else if (method.equals("GET") && p.length == 5 && path.startsWith("/v1/apps/") && p[4].equals("newConsent")) {
                answer = newConsent(authenticate(ex, body));
            } else if (method.equals("POST") && path.equals("/logs/ingest")) {
                answer = ingest(ex, json(body));
            } else {
                throw new HttpError(404, "No route " + method + " " + path);
            }
            if (answer == null) {
                ex.sendResponseHeaders(204, -1);
            } else {
                send(ex, 200, answer);
            }
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("message", e.getMessage());
            send(ex, e.code, err.toString());
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("message", "Bad request: " + e);
            send(ex, 400, err.toString());
        } finally {
            ex.close();
        }
    }

    /** POST v1/apps/provideGtoData: registers the phone's TA data under the platform token and answers (or pushes) the TA consent. */
    private synchronized String provideGtoData(JsonObject req) throws HttpError {
        String token = str(req, "token");
        for (String f : new String[]{"token", "deviceFingerPrint", "serviceId", "teeId", "taId"}) {
            if (str(req, f) == null) throw new HttpError(400, "Missing " + f);
        }
        if (!issuedTokens.isEmpty() && !issuedTokens.contains(token)) throw new HttpError(401, "Unknown platform token");
        Installation in = byToken.computeIfAbsent(token, Installation::new);
        in.registration = req;
        if (in.taInstanceId == null) in.taInstanceId = randomBytes(16);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        String consent = "C001" + hex(in.taInstanceId);
        if (consentByPush && pushSender != null) {
            Map<String, String> data = new HashMap<>();
            data.put("action_type", "ta_deployment_authorization");
            data.put("ta_consent", consent);
            data.put("platform_token", token);
            BiConsumer<String, Map<String, String>> sender = pushSender;
            executor.execute(() -> sender.accept(in.appInstallationId, data));
        } else {
            out.addProperty("taConsent", consent);
        }
        return out.toString();
    }

    /** POST v2/apps/finalizeDeployment: the TA is installed; personalizes it and queues every key. Answers the first operation. */
    private synchronized String finalizeDeployment(JsonObject req) throws HttpError {
        Installation in = byToken.get(str(req, "token"));
        if (in == null || in.taInstanceId == null) throw new HttpError(404, "No deployment for this token");
        String code = str(req, "taDeploymentCode");
        if (!"0".equals(code)) {
            in.deployed = false;
            throw new HttpError(422, "TA deployment failed with code " + code);
        }
        in.deployed = true;
        in.mibData = str(req, "mibData");
        in.signKey = randomBytes(32);
        in.keyId = "KID-" + hex(randomBytes(8));
        in.puk = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        in.queue.clear();
        queue(in, record(0x0101, concat(randomBytes(16), in.signKey, in.puk.getBytes(StandardCharsets.US_ASCII),
                in.keyId.getBytes(StandardCharsets.UTF_8))), false);
        for (Key k : keys.values()) queue(in, addKeyRecord(k), false);
        return opJson(in.queue.peekFirst());
    }

    /** GET v1/apps/{id}/newConsent: a consent for a new TA instance of this deployment (TA update). */
    private synchronized String newConsent(Installation in) {
        in.taInstanceId = randomBytes(16);
        JsonObject data = new JsonObject();
        data.addProperty("message", "New TA consent");
        data.addProperty("taConsent", "C001" + hex(in.taInstanceId));
        JsonObject out = new JsonObject();
        out.add("sdkData", data);
        return out.toString();
    }

    /** GET v1/taOperations/fifo: the oldest operation not yet acknowledged, or 204. */
    private synchronized String fifo(Installation in, String appInstallationId) {
        if (appInstallationId != null) in.appInstallationId = appInstallationId;
        Op op = in.queue.peekFirst();
        return op == null ? null : opJson(op);
    }

    /** PATCH v1/taOperations/{id}: the TA's result for an operation; answers whether more are waiting. */
    private synchronized String patch(Installation in, String opId, String etag, JsonObject req) throws HttpError {
        Op op = in.queue.peekFirst();
        if (op == null || !op.id.equals(opId)) throw new HttpError(404, "No pending operation " + opId);
        if (!op.etag.equals(etag)) throw new HttpError(412, "eTag mismatch for " + opId);
        in.queue.pollFirst();
        if (!"0".equals(str(req, "codeReturn"))) {
            System.err.println("InBluePlatformServer: operation " + opId + " failed on the TA: " + str(req, "codeReturn"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("nextTaOperation", !in.queue.isEmpty());
        return out.toString();
    }

    /** POST v1/ecus/synchronize: checks the TA's sync MAC with the key secret and answers the 32-byte time info. */
    private synchronized String synchronize(JsonObject req) throws Exception {
        String sync = str(req, "sync");
        byte[] data = sync == null ? new byte[0] : unhex(sync);
        if (data.length != 64) throw new HttpError(400, "sync must be 64 bytes");
        Key k = keys.get(hex(Arrays.copyOf(data, 32)));
        if (k == null) throw new HttpError(404, "Unknown virtual key");
        byte[] trxSync = Arrays.copyOfRange(data, 32, 48);
        byte[] mac = Arrays.copyOf(hmac(k.secret, "sync".getBytes(StandardCharsets.US_ASCII), trxSync), 16);
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, 48, 64))) throw new HttpError(403, "Bad sync MAC");
        JsonObject out = new JsonObject();
        out.addProperty("sync", hex(syncAnswer(k.secret, trxSync, System.currentTimeMillis() / 1000)));
        return out.toString();
    }

    /** Log ingest: stores each line of {"lines":[...]} with the ingestion key's user name. */
    private String ingest(HttpExchange ex, JsonObject req) throws HttpError, IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) throw new HttpError(401, "Missing ingestion key");
        String user = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
        JsonElement lines = req.get("lines");
        if (lines == null || !lines.isJsonArray()) throw new HttpError(400, "Missing lines");
        Map<String, String> q = query(ex);
        for (JsonElement line : (JsonArray) lines) {
            JsonObject o = line.getAsJsonObject().deepCopy();
            o.addProperty("_key", user);
            if (q.get("hostname") != null) o.addProperty("_hostname", q.get("hostname"));
            if (q.get("tags") != null) o.addProperty("_tags", q.get("tags"));
            logLines.add(o.toString());
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.addProperty("batchID", hex(randomBytes(8)));
        return out.toString();
    }

    /** Finds the installation by the key id of a signed request and checks the signature. */
    private Installation authenticate(HttpExchange ex, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : AUTH.matcher(auth.trim());
        if (m == null || !m.matches()) throw new HttpError(401, "Missing or malformed Authorization");
        Installation in;
        synchronized (this) {
            in = null;
            for (Installation i : byToken.values()) if (m.group(1).equals(i.keyId)) in = i;
        }
        if (in == null) throw new HttpError(401, "Unknown key id " + m.group(1));
        String dateTime = ex.getRequestHeaders().getFirst("X-Inblue-Date");
        StringBuilder headers = new StringBuilder();
        for (String name : m.group(3).split(";")) {
            String v = ex.getRequestHeaders().getFirst(name);
            headers.append(name).append(':').append(v == null ? "" : v.trim().replaceAll(" +", " ")).append('\n');
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(query(ex)).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(uriEncode(e.getKey())).append('=').append(uriEncode(e.getValue()));
        }
        String canonical = ex.getRequestMethod() + "\n" + ex.getRequestURI().getPath() + "\n" + query + "\n" + headers
                + "\n" + m.group(3) + "\n" + sha256Hex(new String(body, StandardCharsets.UTF_8));
        String toSign = "INBLUE-HMAC-SHA256\n" + dateTime + "\n" + m.group(1) + "/" + m.group(2) + "/smartphone/request\n"
                + sha256Hex(canonical);
        String expected = hex(hmac(in.signKey, toSign.getBytes(StandardCharsets.UTF_8)));
        if (dateTime == null || !dateTime.startsWith(m.group(2)) || !expected.equalsIgnoreCase(m.group(4))) {
            System.err.println("InBluePlatformServer: signature mismatch; canonical request:\n" + canonical);
            if (verifySignatures) throw new HttpError(401, "Bad request signature");
        }
        return in;
    }

    // ---------------------------------------------------------------- helpers

    private void queue(Installation in, byte[] dgi, boolean push) {
        String id = "op" + (++opCounter);
        in.queue.addLast(new Op(id, hex(dgi), "e" + hex(Arrays.copyOf(sha256(dgi), 6))));
        if (push && pushSender != null) {
            Map<String, String> data = new HashMap<>();
            data.put("action_type", "ta_operation_available");
            pushSender.accept(in.appInstallationId, data);
        }
    }

    private static byte[] addKeyRecord(Key k) {
        ByteBuffer b = ByteBuffer.allocate(61);
        b.put(k.cidpu).putInt((int) k.tsr).putInt((int) k.start).putInt((int) k.end).put((byte) k.rights).put(k.secret);
        return record(0x0102, b.array());
    }

    private static byte[] record(int tag, byte[] value) {
        if (value.length > 255) throw new IllegalArgumentException("DGI value too long");
        return concat(new byte[]{(byte) (tag >> 8), (byte) tag, (byte) value.length}, value);
    }

    private static String opJson(Op op) {
        JsonObject o = new JsonObject();
        o.addProperty("id", op.id);
        o.addProperty("dgiMessage", op.dgi);
        o.addProperty("eTag", op.etag);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static JsonObject json(byte[] body) throws HttpError {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Body is not a JSON object");
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            q.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String uriEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", (int) c));
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String s) {
        return hex(sha256(s.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.ROOT);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) mac.update(p);
        return mac.doFinal();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) throw new IllegalArgumentException("Odd or null hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Not hex: " + s);
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }
}
