package com.jallazo.inblue.sdk.virtualkeymanager;

import android.content.Context;
import android.util.Log;

import com.obvobex.secure.sdk.MSRException;
import com.obvobex.secure.sdk.SecureKeyManager;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static io.reactivex.Observable.just;

/**
 * Manages crypto for keys stored inside the TEE. Throughout the
 * class, various computations and signatures happen
 * by making use of the cryptographic material held by the TA.
 */
public class TeeManager implements TaInstaller, VirtualKeyManager {

    private TaState state = TaState.NOT_INSTALLED;

    /**
     * This field is static, so one platform is shared by every TeeManager instance. Calling
     * setPlatform replaces it for all of them.
     */
    private static SecurePlatformManager platform;
    private static final String SPACE = " ";
    private final String appId;
    private final String  platformId;
    private final Context context;
    private final PublishSubject<Boolean> installedSubject;
    private static final String TEE_DIR = "tee";
    private static final String TAG_LOG = "InBlue.TeeManager";
    private final Scheduler scheduler;
    private static final int ONE = 1;
    private static final String DOT = ".";

    /**
     * @param context the application context
     * @param appId mobile app Id
     * @param platformId platform app Id
     */
    public TeeManager(final Context context, final String appId, final String platformId) {
        this.appId = appId;
        this.platformId = platformId;
        this.context = context;
        installedSubject = PublishSubject.create();
        // A single-threaded executor means every TA call scheduled through getScheduler() runs one
        // at a time, in subscription order. installTa relies on this to read and write state
        // without locks.
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    /**
     * Retrieve SIdpu from the Secure Application.
     *
     * @return the Sidpu read from the TA
     */
    private PairingData readSidpu() throws Exception {
        final byte[] tlvBytes = SecureKeyManager.getInstance().getPayload();
        // Only a payload of exactly 16 bytes is accepted. A null payload or any other length ends
        // in the RuntimeException below.
        if (tlvBytes!=null && tlvBytes.length == 16) {
            return PairingData.fromBytes(tlvBytes);
        }
        throw new RuntimeException("Error retrieving Sidpu from TA (set Sidpr not done?)");
    }

    /**
     * Sets the platform used by all TeeManager instances
     */
    public static void setPlatform(final SecurePlatformManager platform){
        TeeManager.platform = platform;
    }

    /**
     * tries to install the security app
     * Installation is skipped when an installation or update is already in progress
     *
     * @param consent consent used for the installation
     * @return observable that emits the installation result and completes, or completes directly if an installation is in progress
     */
    private  Observable<TaInstaller.InstallResult> installTa(final HexValue consent) {
        return Observable.create(new ObservableOnSubscribe<TaInstaller.InstallResult>() {
            @Override
            public void subscribe(final ObservableEmitter<TaInstaller.InstallResult> emitter) throws Exception {
                final Date startDate = new Date();
                LogManager.d(TAG_LOG, "Installing TA using consent: " + consent.toString());
                LogManager.d(TAG_LOG, "Installing TA state: " + state.toString());
                // A second install request made while one is running completes without emitting
                // any result. Callers must treat an empty completion as "already in progress" and
                // not as a failure.
                if (state.equals(TaState.INSTALLING)
                        || state.equals(TaState.UPDATING)) {
                    LogManager.e(TAG_LOG, "Error, TA installation already in progress");
                    emitter.onComplete();
                } else {
                    state = TaState.INSTALLING;
                    boolean success =true;
                    String  errorMessage;
                    int errorCode =0;
                    try {
                        // The static platform must have been set through setPlatform before this
                        // call. Its environment value is passed to the TA together with the
                        // consent text.
                        SecureKeyManager.getInstance().setKeyEntry( platform.getEnvironment().getValue(), consent.toString());
                        // no error
                        success=true;
                        errorMessage = "";
                    } catch (MSRException e){
                        success = false;
                        errorMessage = e.getMessage();
                        errorCode = e.getCode();
                    } catch (Exception e){
                        success = false;
                        errorMessage = e.getMessage();
                        errorCode = -1;
                    }
                    final Date endDate = new Date();
                    if (!success) {
                        LogManager.e(TAG_LOG, errorMessage);
                        LogManager.e(TAG_LOG, "Error during TA installation: " + errorMessage);
                        emitter.onNext(new TaInstaller.InstallResult(TaInstaller.InstallState.INSTALLATION_ERROR,errorCode, startDate, endDate));
                        emitter.onComplete();
                        state = TaState.NOT_INSTALLED;
                    } else {
                        LogManager.d(TAG_LOG, "TA installation: success");
                        emitter.onNext(new TaInstaller.InstallResult(TaInstaller.InstallState.INSTALLATION_SUCCESS,errorCode, startDate, endDate));
                        emitter.onComplete();
                        // state is changed only after onComplete. Any install subscription queued
                        // behind this one on the single TA thread still sees the final state,
                        // because it cannot start until this subscribe call returns.
                        state = TaState.INSTALLED;
                        // installedSubject fires only when no platform connection exists. It is a
                        // PublishSubject, so only observers subscribed before this point receive
                        // the value.
                        if (!SecurePlatformManager.isConnectedToPlatform()) {
                            installedSubject.onNext(true);
                        }
                    }
                }
            }
        }).subscribeOn(getScheduler());
    }


    // Legacy installation is not supported
    private  Observable<TaInstaller.InstallResult> installLegacy(final HexValue consentLegacy) {
        return null;
    }

    // Single-threaded scheduler on which all TA calls run
    private Scheduler getScheduler(){
        return scheduler;
    }

    /**
     * Retrieves the PUK code status from the security app
     * @return Observable that may be used to get the PUK code status
     */
    @Override
    public Observable<PinCodeResponse> getPukCodeStatus() {
        LogManager.d(TAG_LOG, "getPukCodeStatus()");
        return Observable.defer(new Callable<Observable<PinCodeResponse>>() {
            @Override
            public Observable<PinCodeResponse> call()  {
                try {
                    SecureKeyManager.KeyCheckResult result = SecureKeyManager.getInstance().getPukStatus();
                    LogManager.d(TAG_LOG, "getPinCodeStatus(): count:" + result.remainingTries + ", err: " + result.status.name());
                    // Both values are narrowed to a byte. A remainingTries of 200 becomes -56, and
                    // an ordinal above 127 wraps in the same way.
                    return just(new PinCodeResponse((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during getPukCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Requests the list of virtual key metadata from the security app
     * @return Observable that may be used to get the list of all the available keys.
     */
    @Override
    public Observable<List<KeyMetaData>> listKeys() {
        // listKeys has no scheduler of its own and runs on the subscribing thread. observeKeys is
        // the variant that moves it onto the TA thread.
        return   Observable.create(new ObservableOnSubscribe<List<KeyMetaData>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<KeyMetaData>> emitter) throws Exception {
                ArrayList<SecureKeyManager.VirtualKey2> metaDataVirtualKeyList;
                try {
                    metaDataVirtualKeyList = SecureKeyManager.getInstance().loadVirtualKeys(appId);
                } catch (Exception e) {
                    throw new RuntimeException("Fails to extract virtual keys from storage: "+ e.getMessage());
                }
                LogManager.d(TAG_LOG, "getCidpus()");
                // A null key list is reported as an error. An empty list is emitted as an empty
                // result.
                if (metaDataVirtualKeyList == null) {
                    throw new RuntimeException("Error during requestCidpuList()");
                } else {
                    LogManager.d(TAG_LOG, "Count meta data virtual key list size:" + metaDataVirtualKeyList.size() );
                    List<KeyMetaData> metaDataList = new ArrayList<>();
                    // Entries are copied in the order the TA returned them, one KeyMetaData per
                    // virtual key.
                    for(SecureKeyManager.VirtualKey2 vk: metaDataVirtualKeyList)
                        metaDataList.add(new KeyMetaData(vk.getKeyHash(),vk.getSalt(), vk.getNonce(), vk.getChecksum(),vk.getTag()) );
                    emitter.onNext(metaDataList);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * provides the operation in DGI format to the Secure Application
     * @return observable that may be used to provide a single TA command prepared as DGI
     */
    @Override
    public Observable<Integer> signPlatformRequest(final SigningRequest operation) {
        LogManager.d(TAG_LOG, "provideTaOperation(): defer");
        return Observable.defer(new Callable<ObservableSource<? extends Integer>>() {
            @Override
            public ObservableSource<? extends Integer> call() throws Exception {
                LogManager.d(TAG_LOG, "provideTaOperation()");
                int result;
                try {
                    // A missing DGI is reported through the same wrapping exception as a TA
                    // failure, so the message reads "Exception during TA command operation:
                    // DGI_EMPTY".
                    if(operation.getDgi() == null) {
                        throw new RuntimeException("DGI_EMPTY");
                    } else {
                        SecureKeyManager.getInstance().unlockKey(platform.getEnvironment().getValue(), operation.getDgi());
                        // The emitted 0 only means that unlockKey returned without throwing. The
                        // TA gives no status code here.
                        result = 0;
                    }
                }
                catch (Exception e){
                    throw new RuntimeException("Exception during TA command operation: "+ e.getMessage());
                }
                return just(result);
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * perform the challengeResponse computation based on
     * the given challenge
     * @return observable that may be used to get the challengeResponse
     */
    @Override
    public Observable<Response> calculateChallengeResponse(final VirtualKeyId Cidpu,
                                                                    final byte version,
                                                                    final OpaqueBytes challenge,
                                                                    final byte control,
                                                                    final byte protocol,
                                                                    final byte algoId)
    {
            return Observable.defer(new Callable<Observable<Response>>() {
                @Override
                public Observable<Response> call()  {
                    try {
                        LogManager.d(TAG_LOG,
                                "Calculate Response parameters: " + SPACE
                                        + "\n"+ "Cidpu :" +
                                        Utils.getHexString(Cidpu.getBytes())
                                        +"\n"+ "Challenge : " +
                                        Utils.getHexString(challenge.getBytes())+"\n"+ "Command = "
                                        + control + "\n"+ "algoId = " + algoId +
                                        "\n"+ "protocolVersion = " + protocol + "\n"+ "securityVersion = " + version
                        );
                        final byte[] challengeResponseArray = SecureKeyManager.getInstance()
                                .processBlock(Cidpu.toString(), appId, challenge.getBytes(), control, protocol);
                        // A null response from processBlock is turned into an error. The catch
                        // below then wraps that error again, so its message appears nested.
                        if (challengeResponseArray == null) {
                            throw new RuntimeException("Error calculating Challenge Response");
                        }
                        else {
                            final Response challengeResponse = new Response(challengeResponseArray);
                            LogManager.d(TAG_LOG, "ChallengeResponse: " + Utils.getHexString(challengeResponse.getBytes()));
                            return just(challengeResponse);
                        }
                    }
                    catch (Exception e){
                        throw new RuntimeException("Exception during challenge response calculation: "+ e.getMessage());
                    }
                }
            }).subscribeOn(getScheduler());
    }

    /**
     * Presents a pin code for the given virtual key to the security app
     * @return Observable that may be used to get the PinCode status
     */
    @Override
    public Observable<PinCodeResponse> presentPinCode(final VirtualKeyId cidpu, final PinCode pinCode) {
        LogManager.d(TAG_LOG, "presentPinCode() Cidpu: " + cidpu.toString());
        return Observable.defer(new Callable<Observable<PinCodeResponse>>() {
            @Override
            public Observable<PinCodeResponse> call()  {
                try {
                    SecureKeyManager.KeyCheckResult result = SecureKeyManager.getInstance().presentPin(cidpu.toString(), pinCode.getCode());
                    // The same byte narrowing as in getPukCodeStatus applies to the try count and
                    // the status ordinal.
                    return just(new PinCodeResponse((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during presentPinCode: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Provides a pin request for the given virtual key to the security app
     * @return Observable that emits the request when accepted, or completes empty otherwise
     */
    @Override
    public Observable<PinRequest> providePinRequest(final VirtualKeyId cidpu, final PinRequest request, final byte option) {
        LogManager.d(TAG_LOG, "providePinRequest(): " + Utils.getHexString(request.getValue()));
        // No subscribeOn is applied here, so the TA call runs on whichever thread subscribes. It
        // is not queued behind the other TA operations.
        return Observable.defer(new Callable<Observable<PinRequest>>() {
            @Override
            public Observable<PinRequest> call()  {
                try {
                    // A return code of 0 means the TA accepted the request, and the original
                    // request is emitted. Any other code completes with no item.
                    if (SecureKeyManager.getInstance().providePinRequest(cidpu.toString(), option, request.getValue()) == 0) {
                        return just(request);
                    }
                    return Observable.empty();
                } catch (Exception e) {
                    throw new RuntimeException("Exception during providePinRequest(): " + e.getMessage());
                }
            }
        });
    }

    /**
     * Calculates pin code status from security app
     * @return Observable that may be used to get the PinCode status
     */
    @Override
    public Observable<PinCodeResponse> getPinCodeStatus() {
        LogManager.d(TAG_LOG, "getPinCodeStatus()");
        return Observable.defer(new Callable<ObservableSource<? extends PinCodeResponse>>() {
            @Override
            public Observable<PinCodeResponse> call()  {
                try {
                    SecureKeyManager.KeyCheckResult result = SecureKeyManager.getInstance().throwInitError();
                    LogManager.d(TAG_LOG, "getPinCodeStatus(): count:" + result.remainingTries + ", err: " + result.status.name());
                    return just(new PinCodeResponse((byte) result.remainingTries, ( byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during getPinCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Returns the number of PIN code attempts left, as reported by the pin code status
     * @return Observable that emits the remaining attempts
     */
    @Override
    public Observable<Integer> getRemainingAttempts() {
        return getPinCodeStatus().map(new Function<PinCodeResponse, Integer>() {
            @Override
            public Integer apply(PinCodeResponse response) {
                return (int) response.getStatus();
            }
        });
    }

    /**
     * Retrieves max number of keys stored in the security app.
     * @return Observable that may be referred to to get the max number of keys
     */
    @Override
    public Observable<Integer> getMaxNumberOfKeys() {
        LogManager.d(TAG_LOG, "getMaxNumberOfKeys()");
        return Observable.defer(new Callable<ObservableSource<? extends Integer>>() {
            @Override
            public Observable<Integer> call() {
                try {
                    int count = SecureKeyManager.getInstance().getRetryCount();
                    return just(count);
                } catch (Exception e) {
                    throw new RuntimeException("Error retrieving max number of keys" +e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());

    }
    /**
     * Retrieves derivation parameters for a given virtual key version
     * @return Observable that may be referred to to get the derivation parameters
     */
    @Override
    public Observable<Token> getDerivationParameters(final VirtualKeyId Cidpu, final byte version, final byte algoId) {
        LogManager.d(TAG_LOG, "getDerivationParameters() Cidpu: " + Cidpu.toString());
        return Observable.defer(
                new Callable<ObservableSource<? extends Token>>()
                {
                    @Override
                    public Observable<Token> call()
                    {
                        try {
                            final byte[] publicKeyArray = SecureKeyManager.getInstance().exchangeKeyData(Cidpu.toString(), appId,  version);
                            // The hex string is logged before the null check runs, so a null
                            // result is logged before the error is raised.
                            LogManager.d(TAG_LOG, "Derivation parameters: "+Utils.getHexString(publicKeyArray));
                            if (publicKeyArray == null) {
                                throw new RuntimeException("Error calculating Challenge Response");
                            } else {
                                return just(new Token(publicKeyArray));
                            }
                        }
                        catch (Exception e) {
                            throw new RuntimeException("Exception during challenge response calculation: " + e.getMessage());
                        }
                    }
                }).subscribeOn(getScheduler());
    }

    /**
     * Sets pin code responsible for locking and unlocking mechanism
     * @return Observable that may be referred to to get pin code set confirmation
     */
    @Override
    public Observable<PinCodeResponse> setPinCode(final PinCode oldPin, final PinCode newPin) {
        LogManager.d(TAG_LOG, "setPinCode()");
        return Observable.defer(new Callable<Observable<PinCodeResponse>>() {
            @Override
            public Observable<PinCodeResponse> call()  {
                try {
                    SecureKeyManager.KeyCheckResult result = SecureKeyManager.getInstance().checkKeyStatus(oldPin.getBytes(), newPin.getBytes());
                    LogManager.d(TAG_LOG, "set pin code, number of remaing tries: "+ result.remainingTries );
                    return just(new PinCodeResponse((byte)result.remainingTries, (byte)result.status.ordinal() ));
                } catch (Exception e) {
                    throw new RuntimeException("Fail to set pin code: "+ e.getMessage() );
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Unlocks the pin using the given PUK code
     * @return Observable that may be referred to to get the PinCode status
     */
    @Override
    public Observable<PinCodeResponse> unlockPin(final PinUnlockRequest pukCode) {
        LogManager.d(TAG_LOG, "unlockPin()");
        return Observable.defer(new Callable<Observable<PinCodeResponse>>() {
            @Override
            public Observable<PinCodeResponse> call()  {
                try {
                    SecureKeyManager.KeyCheckResult result = SecureKeyManager.getInstance().unlockPin(pukCode.getBytes());
                    LogManager.d(TAG_LOG, "unlockPin(): count:" + result.remainingTries + ", err: " + result.status.name());
                    return just(new PinCodeResponse((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during unlockPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Removes virtual key and related data from security app
     * @return Observable that may be referred to to get remove key operation confirmation
     */
    @Override
    public Observable<Integer> removeKey(VirtualKeyId cidpu) {
        LogManager.d(TAG_LOG, "removeKey()");
        //TODO: this method isn't yet implemented for SecureKeyManager
        return Observable.just(0);
    }

    /**
     * Installs new virtual key into security app
     * @return Observable that may be referred to to get the new installed key confirmation
     */
    @Override
    public Observable<Integer> installNewVehicleKey(OfflineKey data) {
        LogManager.d(TAG_LOG, "installNewVehicleKey()");
        //TODO: this method isn't yet implemented for SecureKeyManager
        return Observable.just(0);
    }

    /**
     * Generates the Sidpr; not implemented for SecureKeyManager
     * @return Observable that emits 0
     */
    public Observable<Integer> generateSidpr() {
        LogManager.d(TAG_LOG, "generateSidpr()");
        return Observable.just(0);
    }

    /**
     * Retrieves the access id from the security app, blocking until it is available
     * @return the access id
     */
    @Override
    public String getAccessId() {
        LogManager.d(TAG_LOG, "getAccessId()");

        // This blocks the calling thread until the TA thread delivers the token. It must not be
        // called from the TA scheduler thread itself, because that single thread would then wait
        // on work queued behind it.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                try {
                    String rawData = SecureKeyManager.getInstance().getAuthToken();
                    emitter.onNext(rawData);
                } catch (Exception e) {
                   // If the TA call fails, blockingFirst rethrows this error to the caller. The
                   // onComplete that follows an onError is ignored by RxJava.
                   emitter.onError(e);
                }
                emitter.onComplete();
            }
        }).subscribeOn(getScheduler())
                .blockingFirst();
    }

    /**
     * Retrieves permanent platform id for MAC authentication
     */
    @Override
    public String getPlatformId() throws Exception {
        return SecureKeyManager.getInstance().getAndroidId();
    }

    /**
     * Retrieves the device id from the security app
     */
    @Override
    public String getDeviceId() throws Exception {
        return SecureKeyManager.getInstance().getSignature();
    }


    /**
     * Signs string for platform request
     * @return Hexdecimal representation of signature or raises exception
     */
    @Override
    public String signStringForPlatformRequest(final String filedValuesToSign, final String hashCode) {
        LogManager.d(TAG_LOG, "signStringForPlatformRequest()");

        // This blocks the caller like getAccessId, and the same rule applies: never call it from
        // the TA scheduler thread.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                try {
                    SecureKeyManager secureKeyManager = SecureKeyManager.getInstance();

                    // Only filedValuesToSign is passed to the TA. The result is returned as a hex
                    // string.
                    String signatureReceived = Utils.byteArrayToHexString(secureKeyManager.fetchKeyBytes(filedValuesToSign));

                    emitter.onNext(signatureReceived);
                } catch (Exception e) {
                    Log.e(TAG_LOG, "Fail to compute signature", e );
                    emitter.onError(e);
                }
                emitter.onComplete();
            }
        }).subscribeOn(getScheduler())
                .blockingFirst();
    }

    /**
     * Computes SSync data in the TA and sends it to the platform
     * @return Observable that emits the time sync data received from the platform
     */
    @Override
    public Observable<KeyExchangeData> getSync(final VirtualKeyId virtualKeyId, final TrxSyncData trxSyncData) {
        // The timestamp is read when getSSync is called, not when the result is subscribed to. It
        // is later attached to the KeyExchangeData unchanged.
        final Date timeStamp = trxSyncData.getDate();
        return  Observable.defer(new Callable<ObservableSource<? extends KeyExchangeData>>()
        {
            @Override
            public Observable<KeyExchangeData> call()
            {
                try {
                    LogManager.d(TAG_LOG,
                            "getSSync: " + SPACE
                                    + "\n"+ "Cidpu :" +
                                    Utils.getHexString(virtualKeyId.getBytes())
                    );

                    final byte[] ssyncResponseArray = SecureKeyManager.getInstance().deriveKey(virtualKeyId.toString(), appId, trxSyncData.getSecret());
                    LogManager.d(TAG_LOG,
                            "getSSync: " + SPACE
                                    + "\n"+ "ssyncResponseArray computed"
                    );
                    if (ssyncResponseArray == null) {
                        throw new RuntimeException("Error calculating SSync Data");
                    } else {
                        PlatformSyncRequestData syncRequestData = new PlatformSyncRequestData(platformId, Utils.byteArrayToHexString(ssyncResponseArray));
                        // The TA step runs on the TA thread, but the platform response is handled
                        // on the io scheduler. This means the flatMap does not occupy the single
                        // TA thread while the network call is in flight.
                        return platform.sync(syncRequestData).observeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<? extends KeyExchangeData>>() {
                            @Override
                            public Observable<KeyExchangeData> apply(String timeSyncData) throws Exception {
                                LogManager.i(TAG_LOG,"timeSyncData received from platform");
                                return just(new KeyExchangeData(virtualKeyId.toString(), timeSyncData, timeStamp, true));
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Any failure, including a null TA response, is rethrown with only the message
                    // of the original exception. The original exception is not attached as the
                    // cause.
                    throw new RuntimeException("Exception during SSync calculation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());

    }

    /**
     * Acknowledges a challenge response; only logs the event
     *
     * @param data acknowledged data
     * @return Completable that completes once the acknowledgement is logged
     */
    @Override
    public Completable acknowledgeChallengeResponse(final byte[] data) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                LogManager.d(TAG_LOG,"acknowledgeChallengeResponse data");
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Determines whether our encryption TA is installed.
     *
     * @return  {@code true} when our TA is installed, {@code false} otherwise
     */
    @Override
    public boolean isInstalled() {
        return SecureKeyManager.getInstance().isInitialized();
    }

    /**
     * Returns the version string of the TA
     *
     * @return the version string
     */
    @Override
    public String getTaVersion() throws Exception {
        return SecureKeyManager.getInstance().getDeviceCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Observable<Boolean> observeInstalled() {
        return installedSubject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Observable<List<KeyMetaData>> observeKeys() {
        // The listKeys work is moved onto the TA thread, and results are delivered on a new thread
        // for each subscription.
        return listKeys().subscribeOn(getScheduler()).observeOn(Schedulers.newThread());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Observable<InstallResult> install(HexValue consent) {
        return installTa(consent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Observable<InstallResult> installViaConsent(HexValue consent) {
        return installLegacy(consent);
    }

    /**
     * Updating the TA is not supported; returns null
     */
    @Override
    public Observable<InstallResult> observeInstallState() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BootstrapStatus getBootstrapStatus() {
        return BootstrapStatus.NO_NEED_FOR_BOOTSTRAP;
    }

    /**
     * Retrieves the TA identifier
     *
     * @return Observable that may be subscribed to to get the identifier string
     */
    @Override
    public Observable<String> observeTaIdentifier() {
        return Observable.defer(new Callable<ObservableSource<? extends String>>() {
            @Override
            public Observable<String> call() throws Exception {
                return just(SecureKeyManager.getInstance().getSessionKey());
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTaSerial() throws Exception {
        return SecureKeyManager.getInstance().getVersionString();
    }

    /**
     * Retrieves the Sidpu from the TA
     *
     * @return Observable that emits the Sidpu
     */
    @Override
    public Observable<PairingData> getPairingData() {
        return Observable.defer(new Callable<Observable<PairingData>>() {
            @Override
            public Observable<PairingData> call()  {
                try {
                    return just(readSidpu());
                } catch (Exception e) {
                    throw new RuntimeException("Exception retrieving Sidpu from TA : " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    public String getAccessTag() {
        return SecureKeyManager.getInstance().getLabel();
    }

    /**
     * Retrieves the token from the TA
     *
     * @return token string
     */
    public String getToken() throws Exception {

        return SecureKeyManager.getInstance().getToken();
    }


    /**
     * Retrieves the display name from the TA
     *
     * @return display name
     */
    public String getDisplayName() {
        return SecureKeyManager.getInstance().getDisplayName();
    }

    /**
     * Emits the given bytes on the TA scheduler
     *
     * @param bytes bytes to return
     * @return Observable emitting {@code bytes}
     */
    @Override
    public Observable<byte[]> deferBytes(final byte[] bytes) {
        return Observable.defer(new Callable<ObservableSource<? extends byte[]>>() {
            @Override
            public Observable<byte[]> call() {
                return just(bytes);
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Initialize TeeManager with a context (needed by TA)
     */
    public Observable<TeeManager> initialize() {
        return Observable.defer(new Callable<Observable<TeeManager>>() {
            @Override
            public Observable<TeeManager> call()  {
                try {
                    // An initialization failure is only logged. The observable still emits this
                    // manager, and state reflects the outcome through isInitialized below.
                    SecureKeyManager.getInstance().initialize(context);
                    LogManager.i(TAG_LOG, "dpfbifoclnnkaaoneomakoncedefbihm initialization: success");
                } catch (Exception e) {
                    LogManager.e(TAG_LOG, "dpfbifoclnnkaaoneomakoncedefbihm initialization: failure", e);
                }
                // state is taken from the TA's own initialization flag, whether or not initialize
                // threw an exception.
                state = SecureKeyManager.getInstance().isInitialized() ? TaState.INSTALLED : TaState.NOT_INSTALLED;
                return just(TeeManager.this);
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Indicate whether the SDK is in a state (or was told via the UI) to initiate a KeyRotation
     *
     * @return {@code true} when key rotation is currently indicated and
     *          {@code false} when no key rotation is indicated at the moment
     */
    public boolean isKeyRotationNeeded() {
        // getBootstrapStatus always returns NO_NEED_FOR_BOOTSTRAP in this class, so this method
        // always returns false.
        return getBootstrapStatus() == BootstrapStatus.KEY_ROTATION_NEEDED;
    }

    // Does nothing
    public void release() {
    }

    /**
     * Clear the managed files from the TEE manager provided storage path.
     */
    @Override
    public void clearFiles() {
        // This is the "tee" folder under the app's private files directory.
        final File directory = new File(context.getFilesDir().getAbsolutePath(), TEE_DIR);
        final File[] files = directory.listFiles();
        // listFiles returns null when the folder does not exist, in which case nothing is deleted.
        if(files != null) {
            for (final File f : files) {
                // Only direct entries are removed, and each delete result is ignored. A
                // subdirectory that is not empty stays in place.
                f.delete();
            }
        }
    }

    private enum TaState{
        INSTALLING, UPDATING, INSTALLED, NOT_INSTALLED
    }
}
