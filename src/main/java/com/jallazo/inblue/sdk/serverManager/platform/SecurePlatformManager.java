/*
 * Builds one OkHttp client and two Retrofit services over it, then exposes each platform endpoint
 * as an RxJava Observable that runs on the io scheduler and delivers on the Android main thread.
 * The constructor picks the base URL from a string resource chosen by the environment, limits TLS
 * to version 1.2 with three AES-128-GCM suites, and installs an interceptor that forces network
 * fetches, re-signs any request that carries an Authorization header, and stores the latest
 * x-api-version response header for getApiVersion. The endpoint methods share one pipeline: a
 * filter turns any non-2xx response into an IBApiException through toApiException, and a map turns
 * the response into its body or a value taken from it.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import android.content.Context;
import android.util.Log;

import com.obvobex.secure.sdk.SecureKeyManager;
import com.jallazo.inblue.sdk.R;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.api.PlatformApi;
import com.jallazo.inblue.sdk.serverManager.platform.api.PlatformValidationApi;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PatchTaOperationReturn;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class SecurePlatformManager {

    private static final String TAG = "InBlue.platform";

    /**
     * Used only in the constructor, to resolve the environment URL string resource.
     */
    private final Context context;
    /**
     * Sent as a path value or request field by getNextConsent, sendDiagnostics, finalizeUpdate,
     * sendTaOperationResult and getNextTaOperation.
     */
    private final String platformId;

    /**
     * Bound to the environment base URL, so every call through it goes through the signing
     * interceptor and the TLS restrictions below.
     */
    private final PlatformApi platformApi;
    /**
     * Uses its own fixed base URL but the same OkHttp client, so it gets the same signing,
     * timeouts and TLS rules as platformApi.
     */
    private final PlatformValidationApi validationApi;
    private final String baseUrl;
    /**
     * Stays null until a response carries x-api-version, and is then overwritten by each later
     * response that has the header.
     */
    private String apiVersion;
    private InBlueLibEnvironment environment;

    /**
     * This is the class that manages the dialog with the platform.
     * It allows to safely communicate data with the platform.
     *
     * @param context          the Context from which the SDK is instantiating.
     * @param environment      the environment in which the Platform is. Used for the URL
     * @param virtualKeyManager the object that will be used to sign the data sent to the platform
     * @param platformId       the platform ID of the current application
     */
    public SecurePlatformManager(Context context,
                                    InBlueLibEnvironment environment,
                                    VirtualKeyManager virtualKeyManager,
                                    String platformId) {

        this.context = context;
        this.platformId = platformId;
        // The field initializer that sets signer to null runs before this constructor body, so
        // this assignment is the value the interceptor later sees.
        signer = new RequestSigner(virtualKeyManager);

        this.environment = environment;


        // Any environment without its own case logs a warning and falls back to the
        // VT_NEW_FEATURES URL, and a null environment makes the switch throw NullPointerException
        // before any client is built.
        int urlId;
        switch (environment) {
            case DEVELOPMENT:
                urlId = R.string.url_environment_dev;
                break;
            case VT_NEW_FEATURES:
                urlId = R.string.url_environment_vt_nf;
                break;
            case STAGE:
                urlId = R.string.url_environment_stage;
                break;
            case PROD:
                urlId = R.string.url_environment_prod;
                break;
            default:
                LogManager.i(TAG, "Warning ! The environment is not defined.");
                urlId = R.string.url_environment_vt_nf;

        }

        // Retrofit.Builder.baseUrl below rejects a URL whose path does not end with a slash, so
        // each of these resource strings must end with one.
        baseUrl = context.getString(urlId);
        LogManager.i(TAG, "Starting SecurePlatformManager using URL: " + baseUrl);

        // Starts from MODERN_TLS but replaces both its versions and its suites, so a server
        // offering only other suites or other TLS versions fails the handshake; because this is
        // the only spec given to the client, plain http connections are refused as well.
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).
                tlsVersions(TlsVersion.TLS_1_2).
                cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256).
                build();

        // Created every time, but added to the client only when logging is enabled.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Application interceptors run in the order they are added, so these loggers sit outside
        // the signing interceptor and log the request before the date and signature are added.
        if (LogManager.isLogEnabled) {
            // Put logging interceptors only when logging is enabled
            // Log request and response
            httpClient.addInterceptor(httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY));
            // Log SSL handshake
            httpClient.addInterceptor(new SslHandshakeLogger());
        }

        // Signing interceptor: every call through either Retrofit service passes here before going
        // to the network.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Add no cache header
                Request newRequest = chain.request().newBuilder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build();

                LogManager.i(TAG, newRequest.toString());


                // The loop walks a snapshot of the original headers, so only the presence of an
                // Authorization header matters and its incoming value is thrown away; for example,
                // with three headers and Authorization at index one, exactly one signing pass
                // runs.
                Headers headers = newRequest.headers();
                int headersSize = headers.size();
                for (int i = 0; i < headersSize; i++) {

                    // Requests without an Authorization header go out unsigned and without the
                    // date header.
                    if (signer != null && headers.name(i).equals("Authorization")) {
                        LogManager.i(TAG, "Adding authorization...");

                        // Remove authorization
                        Request requestWithoutAuth = newRequest.newBuilder().removeHeader("Authorization").build();

                        // Add datetime;
                        Date now = new Date();
                        // A fresh formatter is made per request because SimpleDateFormat instances
                        // are not safe to share between concurrent calls.
                        SimpleDateFormat iso8601Formater = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                        // The pattern prints a literal Z, so the zone must be UTC; without this
                        // line the device local time would be sent still marked with Z.
                        iso8601Formater.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The date header is added before signing so that the signer reads a
                        // request that already carries it; swapping the two steps would sign a
                        // request without the date.
                        Request requestWithDate = requestWithoutAuth.newBuilder()
                                .header("X-Inblue-Date", iso8601Formater.format(now))
                                .build();

                        // Add authorization
                        String authorizationHeaderValue = signer.buildAuthorizationHeader(requestWithDate);
                        LogManager.i(TAG, "authorizationHeaderValue computed");
                        newRequest = requestWithDate.newBuilder()
                                .header("Authorization", authorizationHeaderValue)
                                .build();
                    }
                }
                // Authorization is stripped from this log copy only, so the signature never
                // reaches the log while the outgoing request keeps it.
                LogManager.i(TAG, "Request Headers: " + newRequest.headers().newBuilder().removeAll("Authorization").build().toString());
                Response response = chain.proceed(newRequest);
                LogManager.i(TAG, response.headers().toString());
                LogManager.i(TAG, response.toString());
                // OkHttp header lookup ignores case, so an X-Api-Version header also matches; a
                // response without the header leaves the stored version unchanged.
                String foundApiVersion = response.headers().get("x-api-version");
                if(foundApiVersion != null) {
                    SecurePlatformManager.this.apiVersion = foundApiVersion;
                }

                return response;
            }
        });


        Retrofit retrofit;
        // Connect and read each time out after 60 seconds, and the single connection spec enforces
        // the TLS rules built above.
        OkHttpClient client = httpClient
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(cs))
                .cache(null)
                .build();

        // The null-on-empty factory is registered before Gson so that it is asked first and can
        // pass non-empty bodies on to Gson through nextResponseBodyConverter; in the other order
        // Gson would be asked to parse empty bodies itself.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        platformApi = retrofit.create(PlatformApi.class);

        // Same converters, call adapter and client as the first service; only the base URL
        // differs.
        Retrofit retrofit2 = new Retrofit.Builder()
                .baseUrl("https://platform-validation.example/validation/")
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        validationApi = retrofit2.create(PlatformValidationApi.class);
    }

    /**
     * Wraps the next converter in the chain, normally Gson, and turns a zero-length body into a
     * null result. A body of unknown length reports -1, not 0, so it still goes to the delegate.
     */
    public class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(
                final Type type, final Annotation[] annotations, final Retrofit retrofit) {

            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(final ResponseBody body) throws IOException {
                    if (body.contentLength() == 0) return null;
                    return delegate.convert(body);
                }
            };
        }
    }

    /**
     * Logs the negotiated TLS version and cipher suite after each call, through the Android log
     * directly rather than LogManager, and is installed only when logging is enabled.
     */
    public class SslHandshakeLogger implements Interceptor {
        private static final String LOG_TAG = "OkHttp3-SSLHandshake";

        private void logHandshake(Response response) {
            if (response != null) {
                Handshake handshake = response.handshake();
                // Responses from a connection without TLS have no handshake, so nothing is logged
                // for them.
                if (handshake != null) {
                    CipherSuite cipherSuite = handshake.cipherSuite();
                    TlsVersion tlsVersion = handshake.tlsVersion();
                    Log.v(LOG_TAG, "TLS: " + tlsVersion + ", CipherSuite: " + cipherSuite);
                }
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            logHandshake(response);
            return response;
        }
    }

    private RequestSigner signer = null;

    /**
     * Logs and returns the constant true; no network or platform state is consulted.
     */
    public static boolean isConnectedToPlatform() {
        LogManager.i(TAG, "isConnectedToPlatform ? " + true);
        return true;
    }

    /**
     * The request is sent on subscription, not when this method is called, and an unsuccessful
     * response reaches the subscriber through onError.
     */
    public Observable<ConsentFromPlatform> getNextConsent() {
        LogManager.d(TAG, "getNextTaOperation()");

        final Observable<retrofit2.Response<ConsentFromPlatform>> taOperationResponse = platformApi.getNewConsent(platformId);
        return taOperationResponse
                .filter(new Predicate<retrofit2.Response<ConsentFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<ConsentFromPlatform> consentFromPlatformResponse) throws Exception {
                        // The predicate never returns false: an emission either passes or the
                        // exception thrown here ends the stream with an error.
                        if (consentFromPlatformResponse.isSuccessful()) {
                            return true;
                        } else {
                            throw toApiException(consentFromPlatformResponse);
                        }
                    }
                })
                .map(new Function<retrofit2.Response<ConsentFromPlatform>, ConsentFromPlatform>() {
                    public ConsentFromPlatform apply(retrofit2.Response<ConsentFromPlatform> response) {
                        return response.body();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Because the filter lets only successful responses through, the map always yields true, so
     * the stream emits true or fails with an IBApiException.
     */
    public Observable<Boolean> sendDiagnostics(PlatformDiagData diagData) {

        return platformApi.sendRemoteDiag(platformId, diagData).filter(new Predicate<retrofit2.Response<Void>>() {
            @Override
            public boolean test(retrofit2.Response<Void> voidResponse) throws Exception {
                return checkResponse(voidResponse);
            }
        })
                .map(new Function<retrofit2.Response<Void>, Boolean>() {
                    public Boolean apply(retrofit2.Response<Void> response) {
                        return response.isSuccessful();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Shared form of the inline predicates: returns true for a 2xx response and throws otherwise,
     * so the filter never drops an item.
     */
    private boolean checkResponse(retrofit2.Response<?> response) throws IBApiException {
        if (response.isSuccessful()) {
            return true;
        } else {
            throw toApiException(response);
        }
    }

    /**
     * Static so the anonymous predicates can call it directly. For example, a 404 whose body is a
     * JSON object with a message field gives that message; a body that is not JSON, or JSON
     * without a message field, keeps the raw text because errorContent is set before parsing; a
     * read failure leaves the empty string.
     */
    private static IBApiException toApiException(retrofit2.Response<?> response) {
        int errorCode = response.code();
        String errorContent = "";
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // string() consumes the error body, so it can be read only once for a given
                // response.
                errorContent = errorBody.string();
                JSONObject errorJSON = new JSONObject(errorContent);
                errorContent = errorJSON.getString("message");
            } catch (IOException e) {
                LogManager.e(TAG, "Cannot read api  error: " + e.getMessage());
            } catch (JSONException e) {
                // Not a JSON message: keep the raw error body
            }
        }
        // Only the HTTP code and the message are filled from the response; the other two fields
        // are always the fixed UNDEFINED text.
        return new IBApiException(errorCode, "UNDEFINED", errorContent, "UNDEFINED");
    }

    /**
     * Unlike the other calls, sends no platformId; the registration data is the whole request.
     */
    public Observable<ConsentFromSmartphone> register(PlatformRegistrationData data) {
        final Observable<retrofit2.Response<ConsentFromSmartphone>> response = platformApi.exchangeRegistrationForConsent(data);
        return response
                .filter(new Predicate<retrofit2.Response<ConsentFromSmartphone>>() {
                    @Override
                    public boolean test(retrofit2.Response<ConsentFromSmartphone> consentFromSmartphoneResponse) throws Exception {
                        if (consentFromSmartphoneResponse.isSuccessful()) {
                            return true;
                        } else {
                            throw toApiException(consentFromSmartphoneResponse);
                        }
                    }
                })
                .map(new Function<retrofit2.Response<ConsentFromSmartphone>, ConsentFromSmartphone>() {
                    public ConsentFromSmartphone apply(retrofit2.Response<ConsentFromSmartphone> consentFromSmartphoneResponse) {
                        return consentFromSmartphoneResponse.body();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits only the sync value string taken from the response body rather than the whole body
     * object.
     */
    public Observable<String> sync(PlatformSyncRequestData platformSyncRequestData) {
        final Observable<retrofit2.Response<PlatformSyncVal>> response = platformApi.synchronizeEcus(platformSyncRequestData);
        platformApi.synchronizeEcus(platformSyncRequestData);
        return response
                .filter(new Predicate<retrofit2.Response<PlatformSyncVal>>() {
                    @Override
                    public boolean test(retrofit2.Response<PlatformSyncVal> consentFromSmartphoneResponse) throws Exception {
                        if (consentFromSmartphoneResponse.isSuccessful()) {
                            return true;
                        } else {
                            throw toApiException(consentFromSmartphoneResponse);
                        }
                    }
                })
                .map(new Function<retrofit2.Response<PlatformSyncVal>, String>() {
                    public String apply(retrofit2.Response<PlatformSyncVal> consentFromSmartphoneResponse) {
                        // If an empty 2xx body was converted to null, this dereference throws and
                        // the stream ends with an error instead of emitting.
                        return consentFromSmartphoneResponse.body().getSyncVal();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TaOperationFromPlatform> finalizeDeployment(PlatformToken platformToken,
                                                                    Integer idTaOperation,
                                                                    Date rssiTimestamp,
                                                                    Date beaconFetchedTimestamp,
                                                                    Date beaconLoadedTimestamp,
                                                                    Date beaconStartedTimestamp,
                                                                    boolean geoloc_enabled,
                                                                    boolean bt_enabled
    ) {
        // Each null timestamp becomes a null field in the monitoring data rather than failing the
        // call.
        FinalizeDeploymentParameters.MonitoringInfos mi = new FinalizeDeploymentParameters.MonitoringInfos(formatDate(rssiTimestamp),
                formatDate(beaconFetchedTimestamp),
                formatDate(beaconLoadedTimestamp),
                formatDate(beaconStartedTimestamp),
                geoloc_enabled,
                bt_enabled);

        String iblueDeviceID = null;

        try {
            // Any failure here is wrapped and thrown synchronously from this method, before an
            // Observable exists, so callers must catch it around the call itself and not in
            // onError.
            iblueDeviceID = SecureKeyManager.getInstance().getUniqueId();
        } catch (Exception e) {
            throw new RuntimeException("Cannot finalize deployment", e);
        }

        // A null token or null operation id throws NullPointerException here, also before any
        // request is built.
        FinalizeDeploymentParameters parameters = new FinalizeDeploymentParameters(
                platformToken.getToken(),
                idTaOperation.toString(),
                iblueDeviceID,
                mi);

        final Observable<retrofit2.Response<TaOperationFromPlatform>> response = platformApi.finalizeDeployment(parameters);

        return response
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> taOperationFromPlatformResponse) throws Exception {
                        return checkResponse(taOperationFromPlatformResponse);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> consentFromSmartphoneResponse) {
                        return consentFromSmartphoneResponse.body();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns null for a null date and otherwise uses the device default time zone with a numeric
     * offset, unlike the UTC request date; Locale.ENGLISH keeps the output digits ASCII whatever
     * the device locale, and a new instance per call avoids sharing a formatter between threads.
     */
    private String formatDate(Date rssiTimestamp) {
        if(rssiTimestamp != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
            return dateFormat.format(rssiTimestamp);
        } else {
            return null;
        }
    }

    /**
     * Sends fewer fields than finalizeDeployment: no token, no device id and no geolocation or
     * Bluetooth flags, with the platform id passed to the API instead.
     */
    public Observable<TaOperationFromPlatform> finalizeUpdate(
                                                                    Integer idTaOperation,
                                                                    Date rssiTimestamp,
                                                                    Date beaconFetchedTimestamp,
                                                                    Date beaconLoadedTimestamp,
                                                                    Date beaconStartedTimestamp
    ) {

        FinalizeUpdateParameters.MonitoringInfos mi = new FinalizeUpdateParameters.MonitoringInfos(formatDate(rssiTimestamp),
                formatDate(beaconFetchedTimestamp),
                formatDate(beaconLoadedTimestamp),
                formatDate(beaconStartedTimestamp));

        FinalizeUpdateParameters parameters = new FinalizeUpdateParameters(
                idTaOperation.toString(),
                mi);

        final Observable<retrofit2.Response<TaOperationFromPlatform>> response = platformApi.finalizeUpdate(platformId, parameters);

        return response
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> taOperationFromPlatformResponse) throws Exception {
                        return checkResponse(taOperationFromPlatformResponse);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> consentFromSmartphoneResponse) {
                        return consentFromSmartphoneResponse.body();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The etag is passed to the patch call with the result code, and the stream emits whether the
     * platform reports another pending operation.
     */
    public Observable<Boolean> sendTaOperationResult(String taId, String etag, Integer returnCode) {
        TaOperationReturnParameters parameters = new TaOperationReturnParameters(platformId, returnCode);
        final Observable<retrofit2.Response<PatchTaOperationReturn>> response = platformApi.patchTaOperation(taId, parameters, etag);
        LogManager.d(TAG, "sendTaOperationResult()");
        return response
                .filter(new Predicate<retrofit2.Response<PatchTaOperationReturn>>() {
                    @Override
                    public boolean test(retrofit2.Response<PatchTaOperationReturn> r) throws Exception {
                        return checkResponse(r);
                    }
                })
                .map(new Function<retrofit2.Response, Boolean>() {
                    public Boolean apply(retrofit2.Response ptor) {
                        PatchTaOperationReturn r = (PatchTaOperationReturn) ptor.body();
                        LogManager.d(TAG, "hasNext TA Operation: " + r.hasNext());
                        return r.hasNext();
                    }
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetches the next operation from the platform queue for this platform id.
     */
    public Observable<TaOperationFromPlatform> getNextTaOperation() {
        LogManager.d(TAG, "getNextTaOperation()");

        final Observable<retrofit2.Response<TaOperationFromPlatform>> taOperationResponse = platformApi.getFifoTaOperation(platformId);
        return taOperationResponse
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> taOperationFromPlatformResponse) throws Exception {
                        return checkResponse(taOperationFromPlatformResponse);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> response) {
                        // An empty 2xx reply, such as a 204 or a zero-length body that becomes
                        // null, is replaced by a default-constructed operation, so subscribers
                        // receive an item instead of an error and must recognise the empty object
                        // themselves.
                        if (response.body() == null) return new TaOperationFromPlatform();
                        else return response.body();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public InBlueLibEnvironment getEnvironment() {
        return this.environment;
    }

    /**
     * Returns null until some response has carried x-api-version.
     */
    public String getApiVersion() {
        return this.apiVersion;
    }
}
