package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The MIB environment: the backend parameters the SDK works with (platform id, sp code, client
 * id and secret, env url, app push name) and the InBlue environment derived from them.
 *
 * <p>With a token, the parameters are fetched from the MIB backend by the "get env" request
 * (GET {get env url}/v2/env, the token sent as X-IBM-Client-Id). Without a token, the env is
 * configured locally from the sp code and the app push name.</p>
 *
 * <p>The get env url of each {@link MIBEnvironment} is a setting: {@link #setGetEnvUrl} or the
 * system property <code>mib.env.&lt;environment&gt;.url</code> (for example
 * <code>mib.env.prod.url</code>).</p>
 */
public class MIBEnv {
    private static final String TAG = "MIBEnv";

    /**
     * Path of the get env request, appended to the get env url of the environment.
     */
    static final String GET_ENV_PATH = "/v2/env";

    private static final String PREFS_PLATFORM_ID = "MIB_ENV_PLATFORM_ID";
    private static final String PREFS_SP_CODE = "MIB_ENV_SP_CODE";
    private static final String PREFS_CLIENT_ID = "MIB_ENV_CLIENT_ID";
    private static final String PREFS_CLIENT_SECRET = "MIB_ENV_CLIENT_SECRET";
    private static final String PREFS_ENV_URL = "MIB_ENV_URL";
    private static final String PREFS_APP_PUSH_NAME = "MIB_ENV_APP_PUSH_NAME";
    private static final String PREFS_ENV = "MIB_ENV_ENV";

    /**
     * The MIB backend environments the SDK can be initialized with.
     */
    public enum MIBEnvironment {
        prod,
        integ
    }

    private static MIBEnv instance;

    private static final Map<MIBEnvironment, String> getEnvUrls = new Hashtable<>();

    private String token;
    private MIBEnvironment environment;
    private String platformId;
    private String spCode;
    private String clientId;
    private String clientSecret;
    private String envUrl;
    private String appPushName;
    private InBlueLib.Environment inBlueEnvironment;
    private volatile boolean ready = false;

    private MIBEnv() {
    }

    public static synchronized MIBEnv getInstance() {
        if (instance == null) {
            instance = new MIBEnv();
        }
        return instance;
    }

    /**
     * Set the url the get env request of an environment is sent to (scheme, host, port and
     * optional prefix; {@link #GET_ENV_PATH} is appended). A null url removes the setting.
     */
    public static void setGetEnvUrl(MIBEnvironment pEnvironment, String pUrl) {
        if (pUrl == null) {
            getEnvUrls.remove(pEnvironment);
        } else {
            getEnvUrls.put(pEnvironment, pUrl);
        }
    }

    /**
     * @return the get env url of the environment: the value set by {@link #setGetEnvUrl}, else the
     * system property <code>mib.env.&lt;environment&gt;.url</code>, else null.
     */
    static String getGetEnvUrl(MIBEnvironment pEnvironment) {
        String url = getEnvUrls.get(pEnvironment);
        if (MIBHelpers.isEmpty(url)) {
            url = System.getProperty("mib.env." + pEnvironment.name() + ".url");
        }
        return MIBHelpers.isEmpty(url) ? null : url;
    }

    /**
     * Token flow: ask the MIB backend for the environment parameters. On success they are stored,
     * the env is ready and onReady is run (its MIBException goes to onError); any failure goes to
     * onError.
     */
    void initialize(Context pContext, String pToken, MIBEnvironment pEnvironment, final ThrowingAction pOnReady, final ResponseCallback<MIBException> pOnError) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Initialize the MIB env: environment=" + pEnvironment);

        clear();
        token = pToken;
        environment = pEnvironment;

        String url = pEnvironment == null ? null : getGetEnvUrl(pEnvironment);
        if (url == null) {
            pOnError.onResult(new MIBException(MIBError.Name.ENV_URL_EMPTY, "No get env url set for the MIB environment " + pEnvironment));
            return;
        }

        new GetEnvRequest(pContext, url, pToken) {
            @Override
            void onEnv(JSONObject pAnswer) {
                try {
                    apply(pAnswer);
                } catch (MIBException e) {
                    MIBLog.logErrorThrowable(TAG, "Invalid get env answer", e);
                    pOnError.onResult(e);
                    return;
                }

                ready = true;
                MIBLog.logInfo(TAG, "MIB env ready: platformId=" + platformId + ", spCode=" + spCode + ", envUrl=" + envUrl + ", inblueEnvironment=" + inBlueEnvironment);

                try {
                    pOnReady.execute();
                } catch (MIBException e) {
                    pOnError.onResult(e);
                }
            }

            @Override
            void onEnvError(MIBException pError) {
                MIBLog.logErrorThrowable(TAG, "Get env request failed", pError);
                pOnError.onResult(pError);
            }
        }.launch(30000, 1);
    }

    /**
     * Local flow, no request: the env is built from the sp code and the app push name, the InBlue
     * environment from the '_PROD_' / '_STAGE_' marker of the app push name.
     */
    void configure(String pSpCode, String pAppPushName, MIBEnvironment pEnvironment) throws MIBException {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Configure the MIB env locally: spCode=" + pSpCode + ", appPushName=" + pAppPushName + ", environment=" + pEnvironment);

        clear();
        environment = pEnvironment;

        if (MIBHelpers.isEmpty(pSpCode)) {
            throw new MIBException(MIBError.Name.SPCODE_EMPTY);
        }
        if (MIBHelpers.isEmpty(pAppPushName)) {
            throw new MIBException(MIBError.Name.APP_PUSH_NAME_EMPTY);
        }

        boolean prod = isProd(null, pAppPushName);
        checkSdkMatchesEnv(prod);

        spCode = pSpCode;
        appPushName = pAppPushName;
        inBlueEnvironment = prod ? InBlueLib.Environment.PROD : InBlueLib.Environment.STAGE;
        platformId = inBlueEnvironment.name();
        ready = true;
    }

    /**
     * Checks the get env answer and takes its values.
     */
    private void apply(JSONObject pAnswer) throws MIBException {
        if (pAnswer == null || pAnswer.length() == 0) {
            throw new MIBException(MIBError.Name.EMPTY_GETENV_ANSWER);
        }

        String newPlatformId = readString(pAnswer, "platformId", MIBError.Name.PLATFORM_ID_EMPTY);
        String newSpCode = readString(pAnswer, "spCode", MIBError.Name.SPCODE_EMPTY);
        String newClientId = readString(pAnswer, "clientId", MIBError.Name.CLIENT_ID_EMPTY);
        String newClientSecret = readString(pAnswer, "clientSecret", MIBError.Name.CLIENT_SECRET_EMPTY);
        String newEnvUrl = readString(pAnswer, "envUrl", MIBError.Name.ENV_URL_EMPTY);
        String newAppPushName = readString(pAnswer, "appPushName", MIBError.Name.APP_PUSH_NAME_EMPTY);
        String env = pAnswer.isNull("env") ? null : pAnswer.optString("env", null);

        InBlueLib.Environment newInBlueEnvironment = null;
        for (InBlueLib.Environment candidate : InBlueLib.Environment.values()) {
            if (candidate.name().equalsIgnoreCase(newPlatformId)) {
                newInBlueEnvironment = candidate;
            }
        }
        if (newInBlueEnvironment == null) {
            throw new MIBException(MIBError.Name.PLATFORM_ID_UNKNOWN, "platformId: " + newPlatformId);
        }

        boolean prod = isProd(env, newAppPushName);
        checkSdkMatchesEnv(prod);

        // A production env works on the production platform only, a pre-production env never on it.
        if (prod != (newInBlueEnvironment == InBlueLib.Environment.PROD)) {
            throw new MIBException(MIBError.Name.MISMATCH_PLATFORM_AND_SDK_TYPES, "platformId: " + newPlatformId + ", production env: " + prod);
        }

        platformId = newPlatformId;
        spCode = newSpCode;
        clientId = newClientId;
        clientSecret = newClientSecret;
        // The request paths start with '/'.
        envUrl = newEnvUrl.endsWith("/") ? newEnvUrl.substring(0, newEnvUrl.length() - 1) : newEnvUrl;
        appPushName = newAppPushName;
        inBlueEnvironment = newInBlueEnvironment;

        store(env);
    }

    private static String readString(JSONObject pAnswer, String pKey, MIBError.Name pErrorIfEmpty) throws MIBException {
        String value = pAnswer.isNull(pKey) ? null : pAnswer.optString(pKey, null);
        if (MIBHelpers.isEmpty(value)) {
            throw new MIBException(pErrorIfEmpty);
        }
        return value;
    }

    /**
     * The env value decides when it is set and not 'undefined'; otherwise the app push name must
     * contain '_PROD_' or '_STAGE_' (case-insensitive).
     */
    private static boolean isProd(String pEnv, String pAppPushName) throws MIBException {
        if (!MIBHelpers.isEmpty(pEnv) && !"undefined".equalsIgnoreCase(pEnv)) {
            return "prod".equalsIgnoreCase(pEnv);
        }

        String pushName = pAppPushName == null ? "" : pAppPushName.toUpperCase(Locale.US);
        if (pushName.contains("_PROD_")) {
            return true;
        }
        if (pushName.contains("_STAGE_")) {
            return false;
        }
        throw new MIBException(MIBError.Name.CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT, "env: " + pEnv + ", appPushName: " + pAppPushName);
    }

    /**
     * The "store" SDK is a production SDK: it works with production envs only.
     */
    private static void checkSdkMatchesEnv(boolean pProd) throws MIBException {
        boolean prodSdk = "store".equals(BuildConfig.FLAVOR_environment);
        if (pProd != prodSdk) {
            throw new MIBException(MIBError.Name.MISMATCH_SDK_VERSION_AND_ENV, "sdk flavor: " + BuildConfig.FLAVOR_environment + ", production env: " + pProd);
        }
    }

    private void store(String pEnv) {
        try {
            SecurePrefs.putString(PREFS_PLATFORM_ID, platformId);
            SecurePrefs.putString(PREFS_SP_CODE, spCode);
            SecurePrefs.putString(PREFS_CLIENT_ID, clientId);
            SecurePrefs.putString(PREFS_CLIENT_SECRET, clientSecret);
            SecurePrefs.putString(PREFS_ENV_URL, envUrl);
            SecurePrefs.putString(PREFS_APP_PUSH_NAME, appPushName);
            SecurePrefs.putString(PREFS_ENV, pEnv == null ? "undefined" : pEnv);
        } catch (MIBException e) {
            MIBLog.logErrorThrowable(TAG, "Cannot store the MIB env in shared settings", e);
        }
    }

    private void clear() {
        ready = false;
        token = null;
        platformId = null;
        spCode = null;
        clientId = null;
        clientSecret = null;
        envUrl = null;
        appPushName = null;
        inBlueEnvironment = null;
    }

    /**
     * Drop the env values stored in the secure settings.
     */
    void clearSecurePrefs() {
        MIBLog.logEnter(TAG);
        SecurePrefs.remove(PREFS_PLATFORM_ID);
        SecurePrefs.remove(PREFS_SP_CODE);
        SecurePrefs.remove(PREFS_CLIENT_ID);
        SecurePrefs.remove(PREFS_CLIENT_SECRET);
        SecurePrefs.remove(PREFS_ENV_URL);
        SecurePrefs.remove(PREFS_APP_PUSH_NAME);
        SecurePrefs.remove(PREFS_ENV);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * @return the token given at init, sent as client id to the MIB backend
     */
    public String getToken() {
        return token;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getEnvUrl() {
        return envUrl;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getSpCode() {
        return spCode;
    }

    public String getAppPushName() {
        return appPushName;
    }

    public MIBEnvironment getEnvironment() {
        return environment;
    }

    public InBlueLib.Environment getInBlueEnvironment() {
        return inBlueEnvironment;
    }

    /**
     * GET {get env url}/v2/env with the token as client id; the answer is a JSON object with
     * platformId, spCode, clientId, clientSecret, envUrl, appPushName and env.
     */
    abstract static class GetEnvRequest extends MIBRequestGet {
        private final String getEnvUrl;
        private final String requestToken;

        GetEnvRequest(Context context, String pGetEnvUrl, String pToken) {
            super(context, GET_ENV_PATH);
            getEnvUrl = pGetEnvUrl.endsWith("/") ? pGetEnvUrl.substring(0, pGetEnvUrl.length() - 1) : pGetEnvUrl;
            requestToken = pToken;
        }

        @Override
        protected String getRootUrl() {
            return getEnvUrl;
        }

        @Override
        protected String getClientId() {
            return requestToken;
        }

        @Override
        protected Map<String, String> getHeaders() {
            Map<String, String> params = super.getHeaders();
            // No client secret exists before the env is known.
            params.remove("X-IBM-Client-Secret");
            params.remove("client-secret");
            return params;
        }

        @Override
        protected void onErrorResponse(MIBException error) {
            onEnvError(error);
        }

        @Override
        protected void onResponse(JSONObject response) {
            onEnv(response);
        }

        abstract void onEnv(JSONObject pAnswer);

        abstract void onEnvError(MIBException pError);
    }
}
