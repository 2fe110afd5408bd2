/*
 * Installs the TA into the TEE and then runs the loop that signs platform operations, driven by
 * push messages and platform replies. initialize subscribes to three push streams. Deployment
 * requests lead to registration with the platform in provideGtoData. Deployment authorizations
 * pair a consent with a token, and dispatchConsent sends that pair either to provideConsentToTa
 * for installation or straight to acknowledgeTaDeployment. Each acknowledgement or fetch feeds
 * subscribeToTaOperations, which has every operation signed by the TEE, posts the result and
 * fetches again while the platform reports more. Progress leaves through PublishSubjects, while
 * mutable fields shared by all callbacks (taState, requestPending, deploymentInProgress,
 * pendingConsent) decide each branch, so setTaState has to be called before initialize or any
 * push, since most paths dereference taState.
 */
package com.jallazo.inblue.sdk.installationmanager;

import android.util.Pair;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.pushmanager.DeploymentAuthorization;
import com.jallazo.inblue.sdk.serverManager.pushmanager.DeploymentRequest;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.virtualkeymanager.HexValue;
import com.jallazo.inblue.sdk.virtualkeymanager.SigningRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.TaInstaller.InstallResult;
import com.jallazo.inblue.sdk.virtualkeymanager.TaInstaller.InstallState;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.concurrent.Callable;

public class InstallationManager {
    /**
     * Log tag passed to every LogManager call in the class.
     */
    static final String TAG = "InBlue.InstallationManager";

    private final PushManager pushManager;
    private final TeeManager teeManager;
    private final SecurePlatformManager platformClient;

    /**
     * PublishSubjects only reach observers attached when an event is emitted, so any state, error
     * or status emitted before a caller subscribes to the getters is lost.
     */
    private final PublishSubject<InBlueState> stateSubject;
    private final PublishSubject<InBlueLibError> errorSubject;
    private final PublishSubject<Boolean> operationAvailableSubject;
    private final PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
    private final PublishSubject<Boolean> deploymentEndSubject;
    /**
     * Each emission hands out the same mutable installationInfos instance again, so observers see
     * the live object rather than a snapshot.
     */
    private final PublishSubject<TaInstallationInfos> infosSubject;

    /**
     * Latest consent text. It is written into installationInfos only when an acknowledgement finds
     * the TA installed.
     */
    private String pendingConsent;
    /**
     * Emissions on stateSubject do not update this field. Only setTaState and the install observer
     * in provideConsentToTa change it, and it stays null until setTaState is called.
     */
    private InBlueState taState;
    /**
     * Set while one fetch of TA operations is outstanding. requestTaOperation refuses to start a
     * second fetch, and the operation observer forwards errors only while this is set.
     */
    private boolean requestPending = false;
    /**
     * Set when an install starts. Error handlers in the acknowledgement paths report only while it
     * is still set, so an error arriving after the flag was cleared is only logged.
     */
    private boolean deploymentInProgress = false;
    private TaInstallationInfos installationInfos;
    /**
     * When true, dispatchConsent will not restart an install from TA_INSTALLING or TA_FINALIZING.
     */
    private boolean deploymentBlocked = false;

    /**
     * Restoring stored infos also restores pendingConsent, so a later successful acknowledgement
     * writes the same consent back.
     */
    public InstallationManager(PushManager pushManager,
                               TeeManager teeManager,
                               SecurePlatformManager platformClient,
                               TaInstallationInfos installationInfos) {

        this.pushManager = pushManager;
        this.teeManager = teeManager;
        this.platformClient = platformClient;

        this.stateSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        this.operationAvailableSubject = PublishSubject.create();
        this.keyStatusSubject = PublishSubject.create();
        this.deploymentEndSubject = PublishSubject.create();
        this.infosSubject = PublishSubject.create();

        // With no stored infos the record starts empty, with deployment code -1, which
        // handleTaToken reads as "request a new deployment".
        if (installationInfos == null) {
            this.installationInfos = new TaInstallationInfos();
        } else {
            this.installationInfos = installationInfos;
            this.pendingConsent = installationInfos.consent;
        }
    }

    /**
     * Wraps the raw token carried by a deployment-request push and logs it at debug level.
     */
    private PlatformToken platformTokenFromPush(DeploymentRequest deploymentRequest) {
        LogManager.d(TAG, "platformPushData: " + deploymentRequest.getPlatformToken());
        return new PlatformToken(deploymentRequest.getPlatformToken());
    }

    /**
     * Parses the consent string carried by an authorization push into the HexValue the TEE install
     * takes.
     */
    private HexValue toTaConsent(DeploymentAuthorization deploymentAuthorization) {
        return HexValue.fromHex(deploymentAuthorization.getConsent());
    }

    /**
     * The id and etag copied here travel with the request through signing and are sent back
     * unchanged with its status.
     */
    private SigningRequest toTaOperation(TaOperationFromPlatform taOperationFromPlatform) {
        return SigningRequest.of(taOperationFromPlatform.getId(),
                taOperationFromPlatform.getDgiMessage(),
                taOperationFromPlatform.getEtag());
    }

    /**
     * Reports the deployment outcome (code, timestamps, push flags) to the platform, which answers
     * with a stream of TA operations. share() lets the two subscribers below attach to one running
     * finalizeDeployment call instead of starting it twice.
     */
    private void acknowledgeTaDeployment(PlatformToken platformAuthorizationToken) {

        // Offline nothing is reported, so deploymentInProgress and the last emitted state stay as
        // they were.
        if (!SecurePlatformManager.isConnectedToPlatform()) {
            return;
        }

        Observable<TaOperationFromPlatform> taOperationsFromPlatformFlowable =
                platformClient.finalizeDeployment(platformAuthorizationToken, installationInfos.getTaDeploymentCode(),
                        installationInfos.getConsentRequestTimestamp(),
                        installationInfos.getTaInstallationBeginTimestamp(),
                        installationInfos.getTaInstallationBeginTimestamp(),
                        ensureInstallationEndTimestamp(),
                        installationInfos.isTaDeploymentRequestPushUsed(),
                        installationInfos.isTaDeploymentAuthorizationPushUsed()).share();

        // Attached first with no resultSubject, so operation failures surface only as a
        // TA_PERSONALIZATION error, and only for an IBApiException while a request is pending.
        subscribeToTaOperations(taOperationsFromPlatformFlowable, null);

        taOperationsFromPlatformFlowable.subscribe(
                new Observer<TaOperationFromPlatform>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(TAG, "acknowledgeTaDeployment: onSubscribe()");
                    }

                    @Override
                    public void onNext(TaOperationFromPlatform taOperation) {

                        LogManager.d(TAG, "acknowledgeTaDeployment: onNext()");

                        // Resetting the code to -1 means a later handleTaToken starts a new
                        // deployment instead of acknowledging again. For example, dispatchConsent
                        // sets 0, so handleTaToken would acknowledge, but after this line it would
                        // call requestTaDeployment.
                        installationInfos.setTaDeploymentCode(TaInstallationInfos.DEFAULT_TA_DEPLOYMENT_CODE);
                        infosSubject.onNext(installationInfos);

                        try {
                            // With the TA present, the consent and the current TA version are
                            // saved, and that version becomes the baseline for
                            // isTeeVersionChanged. Without the TA, the state goes back to ready
                            // for installation.
                            if (teeManager.isInstalled()) {
                                if (pendingConsent != null) {
                                    installationInfos.setConsent(pendingConsent);
                                    installationInfos.setTeeVersion(teeManager.getTaVersion());
                                    infosSubject.onNext(installationInfos);
                                }
                                stateSubject.onNext(InBlueState.TA_PERSONALIZING);
                            } else {
                                 stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                            }
                            deploymentInProgress = false;
                        } catch (Exception e) {
                            // Calls this observer's own onError by hand for exceptions from the
                            // TEE queries, so they are reported only if deploymentInProgress is
                            // still set.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(TAG, "acknowledgeTaDeployment: onError()" + e.getMessage());

                        // Emits TA_FINALIZING and then the TA_DEPLOYMENT error, and clears the
                        // flag so a second error for the same deployment is not reported twice.
                        if (deploymentInProgress) {
                            stateSubject.onNext(InBlueState.TA_FINALIZING);
                            errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                            deploymentInProgress = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(TAG, "acknowledgeTaDeployment: onComplete()");
                    }
                });
    }

    private void updateTa(HexValue taConsent) {
        LogManager.e(TAG, "updateTa() - not implemented for dpfbifoclnnkaaoneomakoncedefbihm.");
    }

    /**
     * Routes a consent and token. If the TA is installed and taState is not an active state (for
     * example TA_FINALIZING), it only acknowledges. It installs when taState is ready for
     * installation, or retries from installing or finalizing when no deployment runs and none is
     * blocked. Any other case, such as READY with the TA installed, drops the consent.
     */
    private void dispatchConsent(HexValue taConsent, PlatformToken token) {

        if (teeManager.isInstalled() && !isInstallationActive(taState)) {
            // Ack for a TA already deployed
            installationInfos.setTaDeploymentCode(0);
            infosSubject.onNext(installationInfos);
            stateSubject.onNext(InBlueState.TA_FINALIZING);
            acknowledgeTaDeployment(token);
        } else if (taState.equals(InBlueState.TA_READY_FOR_INSTALLATION) ||
                (taState.equals(InBlueState.TA_INSTALLING) && !deploymentInProgress && !deploymentBlocked) ||
                (taState.equals(InBlueState.TA_FINALIZING) && !deploymentInProgress && !deploymentBlocked)) {
            provideConsentToTa(taConsent, token);
        }
    }

    /**
     * Pipeline for one batch of operations: each platform operation becomes a SigningRequest, the
     * TEE signs it and returns an Integer status, and the platform receives id, etag and status
     * and answers whether another operation is waiting. resultSubject, when given, learns of an
     * empty queue or of an error.
     */
    private void subscribeToTaOperations(Observable<TaOperationFromPlatform> taOperationFromPlatformFlowable,
                                         PublishSubject<Boolean> resultSubject) {

        final Observer<Boolean> operationAvailableObserver = new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "subscribeToTaOperationAvailable onSubscribe()");
            }

            @Override
            public void onNext(Boolean result) {
                // Clearing requestPending before calling requestTaOperation is what lets that call
                // start the next fetch, so the loop continues for as long as the platform answers
                // true.
                requestPending = false;
                LogManager.d(TAG, "Has Next :" + result);
                if (result) {
                    requestTaOperation(null);
                    // LOADING is emitted only when taState is PIN_CODE_NOT_SET or READY, not while
                    // personalizing.
                    if (isReadyForPersonalization(taState)) {
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.LOADING);
                    }
                } else {
                    LogManager.d(TAG, "subscribeToTaOperationAvailable : finished");
                    // The test uses the stored taState, not the last emitted state. When the queue
                    // drains during personalization the state moves to PIN_CODE_NOT_SET with
                    // START_LOADING; otherwise the status is FINISH_LOADING.
                    // operationAvailableSubject emits true in both cases.
                    if (taState.equals(InBlueState.TA_PERSONALIZING)) {
                        LogManager.d(TAG, "subscribeToTaOperationAvailable : PIN_CODE_NOT_SET");
                        stateSubject.onNext(InBlueState.PIN_CODE_NOT_SET);
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.START_LOADING);
                    } else {
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.FINISH_LOADING);
                    }
                    operationAvailableSubject.onNext(true);
                }
                LogManager.d(TAG, "subscribeToTaOperationAvailable onNext");
            }

            @Override
            public void onError(Throwable e) {

                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    // A DGI_EMPTY error comes from an empty operation and is logged at debug level
                    // instead of as an error.
                    if (errorMessage.contains("DGI_EMPTY")) {
                        LogManager.d(TAG, "Empty dgi message => can ignore");
                    } else {
                        LogManager.e(TAG, "subscribeToTaOperationAvailable error: " + errorMessage);
                    }
                } else {
                    LogManager.e(TAG, "subscribeToTaOperationAvailable error: null message");
                }
                // Errors are forwarded only while a request is pending. A caller's resultSubject
                // receives the error itself; without one, only an IBApiException becomes
                // TA_PERSONALIZATION, and any other error is only logged.
                if (requestPending) {
                    if (resultSubject != null) {
                        resultSubject.onError(e);
                    } else if (e instanceof IBApiException) {
                        errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
                    }

                    requestPending = false;
                }
            }

            @Override
            public void onComplete() {
                requestPending = false;
            }
        };

        taOperationFromPlatformFlowable.map(new Function<TaOperationFromPlatform, SigningRequest>() {
            @Override
            public SigningRequest apply(TaOperationFromPlatform taOperationFromPlatform) {

                // A null id means the platform has nothing queued. A waiting caller receives true
                // and completion, but only if its request is still pending.
                if (taOperationFromPlatform.getId() == null) {
                    if (resultSubject != null && requestPending) {
                        resultSubject.onNext(true);
                        resultSubject.onComplete();
                    }

                    requestPending = false;
                    // Calling onComplete by hand clears requestPending, so the TEE's DGI_EMPTY
                    // error for the empty operation is only logged. A real operation keeps the
                    // request pending until its result is sent, so a failure reaches the caller.
                    operationAvailableObserver.onComplete();
                }
                // The empty operation is still converted and passed on, which is why the DGI_EMPTY
                // case above exists.
                return toTaOperation(taOperationFromPlatform);
            }

        }).flatMap(new Function<SigningRequest, Observable<Pair<SigningRequest, Integer>>>() {
            @Override
            public Observable<Pair<SigningRequest, Integer>> apply(SigningRequest taOperation) {
                // Observable.just emits once, so zip pairs the request with at most one TEE
                // status, and yields nothing if signPlatformRequest emits nothing.
                return Observable.zip(Observable.just(taOperation), teeManager.signPlatformRequest(taOperation), new BiFunction<SigningRequest, Integer, Pair<SigningRequest, Integer>>() {
                    @Override
                    public Pair<SigningRequest, Integer> apply(SigningRequest taOperationArg, Integer taOperationStatus) {
                        return new Pair<>(taOperationArg, taOperationStatus);
                    }
                });
            }
        }).flatMap(new Function<Pair<SigningRequest, Integer>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(final Pair<SigningRequest, Integer> taOperationStatusPair) {
                // Posts id, etag and status. The zip drops the SigningRequest and passes on only
                // the platform's boolean saying whether another operation is waiting.
                return Observable.zip(platformClient.sendTaOperationResult(taOperationStatusPair.first.getId(),
                        taOperationStatusPair.first.getEtag(),
                        taOperationStatusPair.second),
                        Observable.just(taOperationStatusPair.first), new BiFunction<Boolean, SigningRequest, Boolean>() {
                            @Override
                            public Boolean apply(Boolean hasNextOperation, SigningRequest taOperationStatus) {
                                return hasNextOperation;
                            }
                        });
            }
        }).subscribe(operationAvailableObserver);
    }

    /**
     * Registers this device with the platform using the given token. A reply that carries a
     * consent goes to dispatchConsent with the reply's own token, not the one passed in; a reply
     * without a consent ends the flow here.
     */
    private void provideGtoData(String platformToken) throws Exception {

        if (!SecurePlatformManager.isConnectedToPlatform()) {
            return;
        }

        LogManager.d(TAG, "provideGtoData()");

        // This timestamp is sent back later as the consent request time in
        // acknowledgeTaDeployment.
        installationInfos.setConsentRequestTimestamp(new Date());
        infosSubject.onNext(installationInfos);

        // The identifiers come from the TEE, and the token passed in is added alongside them.
        // teeManager.getToken() fills the service id.
        final PlatformRegistrationData platformRegistrationData = new PlatformRegistrationData.Builder()
                .setDeviceFingerPrint(teeManager.getDeviceId())
                .setTeeId(teeManager.getPlatformId())
                .setTaId(teeManager.getAccessId())
                .setToken(platformToken)
                .setServiceId(teeManager.getToken())
                .build();

        platformClient.register(platformRegistrationData)
                .subscribe(
                        new Observer<ConsentFromSmartphone>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(TAG, "provideGtoData() onSubscribe()");
                            }

                            @Override
                            public void onNext(ConsentFromSmartphone consentFromSmartphone) {

                                LogManager.d(TAG, "provideGtoData() onNext()");
                                if (consentFromSmartphone.getTaConsent() != null) {
                                    dispatchConsent(HexValue.fromHex(consentFromSmartphone.getTaConsent()),
                                            new PlatformToken(consentFromSmartphone.getToken()));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed registration reports TA_DEPLOYMENT and emits
                                // TA_NOT_DEPLOYED. taState itself is unchanged.
                                LogManager.e(TAG, "provideGtoData() error: " + e.getMessage());
                                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                                stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                            }

                            @Override
                            public void onComplete() {
                                LogManager.d(TAG, "provideGtoData() completed successfully ");
                            }
                        });
    }

    /**
     * Records whether a push triggered the deployment, since that flag is reported on
     * acknowledgement, and then registers.
     */
    private void requestTaDeployment(String deploymentToken,
                                     boolean isLaunchedFromThePush) throws Exception {

        installationInfos.setTaDeploymentRequestPushUsed(isLaunchedFromThePush);
        infosSubject.onNext(installationInfos);

        provideGtoData(deploymentToken);
    }

    /**
     * True only for TA_INSTALLING, TA_PERSONALIZING, PIN_CODE_NOT_SET and READY. TA_FINALIZING and
     * TA_UPDATING, for instance, give false. It gates operation fetches and decides whether
     * dispatchConsent acknowledges.
     */
    public static boolean isInstallationActive(InBlueState taState) {
        return taState.equals(InBlueState.TA_INSTALLING) ||
                taState.equals(InBlueState.TA_PERSONALIZING) ||
                taState.equals(InBlueState.PIN_CODE_NOT_SET) ||
                taState.equals(InBlueState.READY);
    }

    /**
     * The two states after personalization. Only these make the operation observer emit LOADING.
     */
    public static boolean isReadyForPersonalization(InBlueState taState) {
        return taState.equals(InBlueState.PIN_CODE_NOT_SET) ||
                taState.equals(InBlueState.READY);
    }

    /**
     * Wraps the platform token carried by an authorization push.
     */
    private PlatformToken toAuthorizationToken(DeploymentAuthorization deploymentAuthorization) {
        return new PlatformToken(deploymentAuthorization.getPlatformToken());
    }

    //////////////
    // Observables
    // /////////////

    private Observable<PlatformToken> observePlatformTokens() {
        // Each deployment-request push becomes the token later used to register with the platform.
        return pushManager.observeDeploymentRequests().map(new Function<DeploymentRequest, PlatformToken>() {
            @Override
            public PlatformToken apply(DeploymentRequest deploymentRequest) {
                return platformTokenFromPush(deploymentRequest);
            }
        });
    }

    private Observable<HexValue> observeTaConsent() {
        // Reads the same authorization stream as observeAuthorizationTokens through a separate
        // subscription. The zip in subscribeToDeploymentAuthorizations pairs their items by order,
        // consent n with token n.
        return pushManager.observeDeploymentAuthorizations().map(new Function<DeploymentAuthorization, HexValue>() {
            @Override
            public HexValue apply(DeploymentAuthorization deploymentAuthorization) {
                return toTaConsent(deploymentAuthorization);
            }
        });
    }

    private Observable<PlatformToken> observeAuthorizationTokens() {
        return pushManager.observeDeploymentAuthorizations().map(new Function<DeploymentAuthorization, PlatformToken>() {
            @Override
            public PlatformToken apply(DeploymentAuthorization deploymentAuthorization) {
                return toAuthorizationToken(deploymentAuthorization);
            }
        });
    }

    /**
     * Starts an install for the given consent, or acknowledges at once when the TA is already
     * present.
     */
    private void provideConsentToTa(final HexValue taConsent, final PlatformToken platformAuthorizationToken) {

        LogManager.d(TAG, "provideConsentToTa()");

        // Kept until an acknowledgement with the TA installed copies it into installationInfos.
        pendingConsent = taConsent.toString();

        installationInfos.setTaDeploymentAuthorizationPushUsed(true);

        // Setting the flag before emitting keeps dispatchConsent from starting a second install
        // from TA_INSTALLING or TA_FINALIZING while this one runs.
        deploymentInProgress = true;
        stateSubject.onNext(InBlueState.TA_INSTALLING);

        // If the TA is already present, nothing is installed: the infos are not emitted and the
        // deployment is acknowledged at once, which clears deploymentInProgress.
        if (teeManager.isInstalled()) {
            acknowledgeTaDeployment(platformAuthorizationToken);
            return;
        } else {
            infosSubject.onNext(installationInfos);
        }

        // distinct() drops any InstallResult equal to one already seen, so a repeated progress
        // event is not handled twice.
        teeManager
                .install(taConsent)
                .distinct()
                .subscribe(new Observer<InstallResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(TAG, "provideConsent: onSubscribe()");
                    }

                    @Override
                    public void onNext(InstallResult event) {
                        InstallState installStatus = event.getState();
                        Integer errorCode = event.getValue();
                        // Every progress event overwrites the deployment code with its value and
                        // emits the infos.
                        installationInfos.setTaDeploymentCode(errorCode);
                        infosSubject.onNext(installationInfos);

                        LogManager.d(TAG, "provideConsent: onNext(): " + installStatus);

                        // INSTALLING and UPDATING are stored and emitted. TA_DOWNLOADED sets
                        // taState without emitting and records the download end time. An error, or
                        // a success while connected, stores the install times and moves to
                        // finalizing, so an error code also reaches the platform.
                        if (installStatus.equals(InstallState.INSTALLING)) {
                            taState = InBlueState.TA_INSTALLING;
                            stateSubject.onNext(taState);
                        } else if (installStatus.equals(InstallState.UPDATING)) {
                            taState = InBlueState.TA_UPDATING;
                            stateSubject.onNext(taState);
                        } else if (installStatus.equals(InstallState.TA_DOWNLOADED)) {
                            taState = InBlueState.TA_UPDATING;
                            installationInfos.setTaDownloadEndTimestamp(new Date());
                        } else if ((installStatus.equals(InstallState.INSTALLATION_ERROR))
                                || (installStatus.equals(InstallState.INSTALLATION_SUCCESS) && SecurePlatformManager.isConnectedToPlatform())) {
                            installationInfos.setTaInstallationBeginTimestamp(event.getStartDate());
                            installationInfos.setTaInstallationEndTimestamp(event.getEndDate());
                            infosSubject.onNext(installationInfos);
                            stateSubject.onNext(InBlueState.TA_FINALIZING);
                            taState = InBlueState.TA_FINALIZING;
                            acknowledgeTaDeployment(platformAuthorizationToken);
                        } else if (installStatus.equals(InstallState.INSTALLATION_SUCCESS)) {
                            taState = InBlueState.READY;
                            stateSubject.onNext(taState);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed install reports TA_DEPLOYMENT and emits ready for installation,
                        // so the next consent can retry. taState keeps its last value.
                        LogManager.e(TAG, "provideConsent: onError()" + e.getMessage());
                        errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                        stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                        deploymentInProgress = false;
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(TAG, "provideConsent: onComplete()");
                    }
                });
    }

    /**
     * Each operation-available push triggers a fetch, and the pushed value is ignored. retry()
     * resubscribes after an upstream error, and a push that arrives while a fetch is pending is
     * absorbed by the requestPending guard.
     */
    private void subscribeToTaOperationAvailable() {
        LogManager.d(TAG, "subscribeToTaOperationAvailable()");
        pushManager.observeOperationAvailable().retry().subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean hasNext) {
                requestTaOperation(null);
            }

            @Override
            public void onError(Throwable e) {
                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Deployment-request pushes act only while taState is TA_NOT_DEPLOYED. They emit ready for
     * installation and then register, flagged as push-triggered.
     */
    private void subscribeToTaDeployment() {
        observePlatformTokens()
                .subscribe(
                        new Observer<PlatformToken>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(TAG, "TA deployment onSubscribe()");
                            }

                            @Override
                            public void onNext(PlatformToken platformToken) {
                                LogManager.d(TAG, "TA deployment onNext()");
                                try {
                                    if (taState.equals(InBlueState.TA_NOT_DEPLOYED)) {
                                        stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                                        requestTaDeployment(platformToken.getToken(), true);
                                    }
                                } catch (Exception e) {
                                    // Exceptions from the TEE during registration are passed by
                                    // hand to this observer's onError and reported as
                                    // TA_PERSONALIZATION. The subscription itself stays active.
                                    onError(e);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager.e(TAG, "TA deployment request Error: " + e.getMessage());
                                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
                            }

                            @Override
                            public void onComplete() {
                                LogManager.d(TAG, "TA deployment request completed successfully ");
                            }
                        });
    }

    /**
     * True only when both a consent and a TA version have been stored and the TEE now reports a
     * different version. A missing stored value gives false.
     */
    private boolean isTeeVersionChanged() throws Exception {
        return installationInfos.getConsent() != null && installationInfos.getTeeVersion() != null &&
                !installationInfos.getTeeVersion().equals(teeManager.getTaVersion());
    }

    /**
     * Fills the end time with the current time only if the install observer never set it. Later
     * calls return that same date, so repeated acknowledgements report one end time.
     */
    private Date ensureInstallationEndTimestamp() {
        if (installationInfos.getTaInstallationEndTimestamp() == null) {
            installationInfos.setTaInstallationEndTimestamp(new Date());
        }

        return installationInfos.getTaInstallationEndTimestamp();
    }

    /**
     * dispatchConsent runs as a side effect inside the zip function, which is why onNext is empty.
     * After an error the subscription ends, so later authorization pushes are not dispatched.
     */
    private void subscribeToDeploymentAuthorizations() {
        // Listening to push messages coming from the platform.

        Observable
                .zip(observeTaConsent(), observeAuthorizationTokens(), new BiFunction<HexValue, PlatformToken, PlatformToken>() {
                    @Override
                    public PlatformToken apply(HexValue taConsent, PlatformToken platformAuthorizationToken) {
                        LogManager.w(TAG, "Notification: subscribeToDeploymentAuthorizations");
                        dispatchConsent(taConsent, platformAuthorizationToken);

                        return platformAuthorizationToken;
                    }
                })
                .subscribe(
                        new Observer<PlatformToken>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(TAG, "deployment Authorizations Observable onSubscribe()");
                            }

                            @Override
                            public void onNext(PlatformToken platformAuthorizationToken) {

                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager.e(TAG, "deployment Authorizations Observable Error" + e.getMessage());
                                // A stream error reports TA_DEPLOYMENT and emits TA_NOT_DEPLOYED.
                                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                                stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                            }

                            @Override
                            public void onComplete() {
                                LogManager.w(TAG, "deployment Authorizations Observable shouldn't Complete");
                            }
                        });
    }

    /**
     * Asks the platform for a new consent, keeps it in pendingConsent and passes it to updateTa,
     * then clears deploymentInProgress.
     */
    private void subscribeToNewConsent() {
        platformClient.getNextConsent()
                .subscribe(new Observer<ConsentFromPlatform>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(TAG, "acknowledgeAskNewConsent: onSubscribe()");
                    }

                    @Override
                    public void onNext(ConsentFromPlatform consentFromPlatform) {

                        LogManager.d(TAG, "acknowledgeAskNewConsent: onNext()");
                        pendingConsent = consentFromPlatform.getSdkData().getTaConsent();

                        updateTa(HexValue.fromHex(pendingConsent));

                        deploymentInProgress = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // As in the acknowledgement paths, the failure is surfaced only while a
                        // deployment is marked in progress.
                        LogManager.e(TAG, "finalizeAskNewConsent: onError()" + e.getMessage());

                        if (deploymentInProgress) {
                            stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                            errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                            deploymentInProgress = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(TAG, "finalizeAskNewConsent: onComplete()");
                    }
                });
    }

    private void acknowledgeTaUpdate() {

        if (SecurePlatformManager.isConnectedToPlatform()) {

            Observable<TaOperationFromPlatform> taOperationsFromPlatformFlowable =
                    platformClient.finalizeUpdate(installationInfos.getTaDeploymentCode(),
                            installationInfos.getConsentRequestTimestamp(),
                            installationInfos.getTaInstallationBeginTimestamp(),
                            ensureInstallationEndTimestamp(),
                            installationInfos.getTaInstallationEndTimestamp()).share();

            subscribeToTaOperations(taOperationsFromPlatformFlowable, null);

            taOperationsFromPlatformFlowable.subscribe(
                    new Observer<TaOperationFromPlatform>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(TAG, "acknowledgeTaUpdate: onSubscribe()");
                        }

                        @Override
                        public void onNext(TaOperationFromPlatform taOperation) {

                            LogManager.d(TAG, "acknowledgeTaUpdate: onNext()");
                            try {
                                if (teeManager.isInstalled()) {
                                    if (pendingConsent != null) {
                                        installationInfos.setTaDeploymentCode(TaInstallationInfos.DEFAULT_TA_DEPLOYMENT_CODE);
                                        installationInfos.setConsent(pendingConsent);
                                        installationInfos.setTeeVersion(teeManager.getTaVersion());
                                        infosSubject.onNext(installationInfos);
                                    }
                                    stateSubject.onNext(InBlueState.READY);
                                } else {
                                    stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                                }
                                deploymentInProgress = false;
                            } catch (Exception e) {
                                onError(e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.e(TAG, "finalizeTaUpdate: onError()" + e.getMessage());

                            if (deploymentInProgress) {
                                stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                                errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                                deploymentInProgress = false;
                            }
                        }

                        @Override
                        public void onComplete() {
                            LogManager.d(TAG, "finalizeTaUpdate: onComplete()");
                        }
                    });

        }

    }

    /**
     * When connected, a key rotation reported by the TEE or a changed TA version leads to fetching
     * a new consent. Both checks run twice, once for the logs and once for the decision.
     */
    public void checkInstallationStatus() throws Exception {

        if (!SecurePlatformManager.isConnectedToPlatform()) {
            return;
        }

        LogManager.i(TAG, "Is Ta Deployed : " + teeManager.isInstalled());
        LogManager.i(TAG, "Is Ta need update : " + teeManager.isKeyRotationNeeded());
        LogManager.i(TAG, "Is Tee Version update : " + isTeeVersionChanged());

        if (teeManager.isKeyRotationNeeded() || isTeeVersionChanged()) {
            subscribeToNewConsent();
        }
    }

    /**
     * Fetches the next operation only when connected, when no fetch is pending, and when taState
     * is active. For example, under TA_FINALIZING nothing happens, and the given resultSubject
     * receives no event from this call.
     */
    public void requestTaOperation(PublishSubject<Boolean> resultSubject) {

        if (!SecurePlatformManager.isConnectedToPlatform()) {
            return;
        }

        LogManager.d(TAG, "requestTaOperation()");
        if (!requestPending && isInstallationActive(taState)) {
            requestPending = true;

            subscribeToTaOperations(platformClient.getNextTaOperation(), resultSubject);
        }
    }

    /**
     * Handles a platform token in any state up to personalization. With code -1 it starts a fresh,
     * non-push deployment; with any other code it acknowledges using this token. PIN_CODE_NOT_SET,
     * READY and every other state fall to default and are ignored.
     */
    public void handleTaToken(String platformToken) throws Exception {
        switch (taState) {
            case TA_NOT_DEPLOYED:
            case TA_READY_FOR_INSTALLATION:
            case TA_INSTALLING:
            case TA_FINALIZING:
            case TA_PERSONALIZING:
                if (installationInfos.getTaDeploymentCode() == TaInstallationInfos.DEFAULT_TA_DEPLOYMENT_CODE) {
                    stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                    requestTaDeployment(platformToken, false);
                } else {
                    stateSubject.onNext(InBlueState.TA_FINALIZING);
                    acknowledgeTaDeployment(new PlatformToken(platformToken));
                }
                return;
            default:
        }
    }

    /**
     * The only way for outside code to set taState. What stateSubject emits does not come back
     * here unless a caller passes it in.
     */
    public void setTaState(InBlueState taState) {
        this.taState = taState;
    }

    /**
     * Returned typed as Observable, so callers subscribe to the subject instead of emitting into
     * it.
     */
    public Observable<InBlueLibError> getErrorSubject() {
        return errorSubject;
    }

    public Observable<InBlueLib.KeyStatus> getKeyStatusSubject() {
        return keyStatusSubject;
    }

    public Observable<InBlueState> getStateSubject() {
        return stateSubject;
    }

    public Observable<TaInstallationInfos> getInfosSubject() {
        return infosSubject;
    }

    public Observable<Boolean> getDeploymentEndSubject() {
        return deploymentEndSubject;
    }

    public Observable<Boolean> getOperationAvailableSubject() {
        return operationAvailableSubject;
    }

    // ///////////////////
    // public method
    // ///////////////////
    public Observable<InstallationManager> initialize() {

        // Deferred, so the push subscriptions are made when the returned Observable is subscribed,
        // and again on each further subscription, which would register every push handler again.
        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {

            @Override
            public Observable<InstallationManager> call() {

                subscribeToTaDeployment();

                subscribeToDeploymentAuthorizations();

                subscribeToTaOperationAvailable();

                // With a stored consent and taState READY or TA_PERSONALIZING, any operations
                // queued on the platform are pulled at startup.
                if ((installationInfos.getConsent() != null) &&
                        (taState.equals(InBlueState.READY) || taState.equals(InBlueState.TA_PERSONALIZING))) {
                    // Ensure all pending TA operations are executed
                    requestTaOperation(null);
                }

                LogManager.i(TAG, "Credentials Controller Initialized");

                // Emits this manager once the subscriptions are in place.
                return Observable.just(InstallationManager.this);
            }
        });
    }

    public boolean isDeploymentBlocked() {
        return deploymentBlocked;
    }

    /**
     * Deferred fetch of the next operation. It goes through the same guards as requestTaOperation
     * and emits this manager whether or not a fetch started.
     */
    public Observable<InstallationManager> requestTaFifoOperation() {

        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {

            @Override
            public Observable<InstallationManager> call() {

                requestTaOperation(null);

                LogManager.i(TAG, "requestTaFifoOperation");
                return Observable.just(InstallationManager.this);
            }
        });
    }

    public void uninstallTa() {
        LogManager.e(TAG, "uninstallTa() - not implemented for dpfbifoclnnkaaoneomakoncedefbihm");
    }

    /**
     * Mutable record of one deployment's reporting data, shared through infosSubject and read when
     * acknowledging. As a non-static inner class, it can only be created with an
     * InstallationManager instance.
     */
    public class TaInstallationInfos {
        /**
         * -1 marks "no deployment result to acknowledge". handleTaToken compares against it, and a
         * successful acknowledgement restores it.
         */
        private static final int DEFAULT_TA_DEPLOYMENT_CODE = -1;

        /**
         * Both are written together after a successful acknowledgement with the TA installed, and
         * isTeeVersionChanged reads both.
         */
        private String teeVersion = null;
        private String consent = null;
        private Date consentRequestTimestamp = null;
        private Date taInstallationBeginTimestamp = null;
        private Date taDownloadEndTimestamp = null;
        private Date taInstallationEndTimestamp = null;
        /**
         * Both flags are sent to the platform by finalizeDeployment.
         */
        private boolean taDeploymentRequestPushUsed = false;
        private boolean taDeploymentAuthorizationPushUsed = false;
        /**
         * Holds the last install event's value, or 0 when dispatchConsent acknowledges a TA that
         * was already deployed.
         */
        private int taDeploymentCode = DEFAULT_TA_DEPLOYMENT_CODE;

        public String getConsent() {
            return consent;
        }

        public Date getConsentRequestTimestamp() {
            return consentRequestTimestamp;
        }

        public int getTaDeploymentCode() {
            return taDeploymentCode;
        }

        public Date getTaDownloadEndTimestamp() {
            return taDownloadEndTimestamp;
        }

        public Date getTaInstallationBeginTimestamp() {
            return taInstallationBeginTimestamp;
        }

        public Date getTaInstallationEndTimestamp() {
            return taInstallationEndTimestamp;
        }

        public String getTeeVersion() {
            return teeVersion;
        }

        public boolean isTaDeploymentAuthorizationPushUsed() {
            return taDeploymentAuthorizationPushUsed;
        }

        public boolean isTaDeploymentRequestPushUsed() {
            return taDeploymentRequestPushUsed;
        }

        public void setConsent(String consent) {
            this.consent = consent;
        }

        public void setConsentRequestTimestamp(Date consentRequestTimestamp) {
            this.consentRequestTimestamp = consentRequestTimestamp;
        }

        public void setTaDeploymentAuthorizationPushUsed(boolean taDeploymentAuthorizationPushUsed) {
            this.taDeploymentAuthorizationPushUsed = taDeploymentAuthorizationPushUsed;
        }

        public void setTaDeploymentCode(int taDeploymentCode) {
            this.taDeploymentCode = taDeploymentCode;
        }

        public void setTaDeploymentRequestPushUsed(boolean taDeploymentRequestPushUsed) {
            this.taDeploymentRequestPushUsed = taDeploymentRequestPushUsed;
        }

        public void setTaDownloadEndTimestamp(Date taDownloadEndTimestamp) {
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
        }

        public void setTaInstallationBeginTimestamp(Date taInstallationBeginTimestamp) {
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
        }

        public void setTaInstallationEndTimestamp(Date taInstallationEndTimestamp) {
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
        }

        public void setTeeVersion(String teeVersion) {
            this.teeVersion = teeVersion;
        }

        /**
         * Joins every field into one line, consent included.
         */
        @Override
        public String toString() {
            return "teeVersion=" + teeVersion +
                    ", consent=" + consent +
                    ", consentRequestTimestamp=" + consentRequestTimestamp +
                    ", taInstallationBeginTimestamp=" + taInstallationBeginTimestamp +
                    ", taDownloadEndTimestamp=" + taDownloadEndTimestamp +
                    ", taInstallationEndTimestamp=" + taInstallationEndTimestamp +
                    ", taDeploymentRequestPushUsed=" + taDeploymentRequestPushUsed +
                    ", taDeploymentAuthorizationPushUsed=" + taDeploymentAuthorizationPushUsed +
                    ", taDeploymentCode=" + taDeploymentCode;
        }
    }
}
