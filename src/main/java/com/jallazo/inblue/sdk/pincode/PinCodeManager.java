/*
 * Runs the pin code flow between vehicles and the virtual key manager and reports outcomes on two
 * streams, one of pin states and one of errors. Pin requests arrive from the access source
 * subscribed in the constructor; each is matched to a vehicle by device, forwarded to the key
 * manager, and on acceptance the vehicle is flagged as waiting for a pin. submitPinCode then
 * checks the format and presents the pin only while that flag is set, and the response clears or
 * keeps the flag. Status, PUK unlock and pin change calls share one observer that turns wrong or
 * blocked pins into errors, while the two read methods block the caller until a value arrives.
 */
package com.jallazo.inblue.sdk.pincode;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManagerImpl;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessSource;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCode;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCodeResponse;
import com.jallazo.inblue.sdk.virtualkeymanager.PinRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.PinUnlockRequest;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class PinCodeManager {

    private static final String LOG_TAG = "InBlue.PinCodeManager";

    private final AccessSource pinRequestSource;
    private final VirtualKeyManager virtualKeyManager;
    private final TeeManager virtualKeyManagerImpl;
    private final VehicleManagerImpl vehicleRegistry;

    /**
     * PublishSubjects replay nothing: a subscriber sees only states and errors emitted after it
     * subscribes, so callers should subscribe before triggering an operation.
     */
    private final PublishSubject<InBlueState> pinStatusSubject;
    private final PublishSubject<InBlueLibError> errorSubject;

    public PinCodeManager(AccessSource pinRequestSource, VirtualKeyManager virtualKeyManager, VehicleManagerImpl vehicleRegistry) {
        this.pinRequestSource = pinRequestSource;
        this.virtualKeyManager = virtualKeyManager;
        // Requires the given manager to also be a TeeManager; otherwise construction fails with
        // ClassCastException.
        this.virtualKeyManagerImpl = (TeeManager) virtualKeyManager;
        this.vehicleRegistry = vehicleRegistry;

        // The subjects are created before subscribing to pin requests because an emission
        // delivered during subscribe reaches observers that publish to errorSubject.
        pinStatusSubject = PublishSubject.create();
        errorSubject = PublishSubject.create();

        subscribeToPinRequests();
    }

    /**
     * Presents the pin code for the given vehicle, only if that vehicle has requested a pin code.
     *
     * @param vehicle the vehicle the pin code is meant for
     * @param pincode the pin code entered by the user
     */
    private void sendPinCode(final Vehicle vehicle, PinCode pincode) {
    // The lookup key is rebuilt from the vehicle's virtual key Cidpu, and the flag checked is the
    // one set by pinRequestResponseObserver; a vehicle that is unknown or not waiting yields
    // PIN_CODE_NOT_NEEDED without contacting the key manager.
    final InternalVehicle internalVehicle = vehicleRegistry.findVehicleByKey(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()));
    if (internalVehicle != null && internalVehicle.isPinCodeRequested()) {
        virtualKeyManager.presentPinCode(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()), pincode)
                .doOnNext(new Consumer<PinCodeResponse>() {
                    @Override
                    public void accept(PinCodeResponse pinCodeResponse) {
                        handlePinResponse(pinCodeResponse, internalVehicle);
                    }
                })
                .subscribe(pinStatusObserver());
    } else {
        errorSubject.onNext(InBlueLibError.PIN_CODE_NOT_NEEDED);
        LogManager.d(LOG_TAG, "The pin code is not requested, can't proceed to next step !");
    }
}

    /**
     * WRONG_PIN keeps the vehicle waiting, so a resubmitted pin is presented again; success and
     * every other error clear the flag, after which submitPinCode reports PIN_CODE_NOT_NEEDED
     * until a new pin request arrives.
     */
    private void handlePinResponse(PinCodeResponse pinCodeResponse, InternalVehicle vehicle) {
        switch (pinCodeResponse.getError()) {
            case NO_ERRROR:
                vehicle.setPinCodeRequested(false);
                LogManager.d(LOG_TAG, "present Pin Code success");
                break;
            case WRONG_PIN:
                vehicle.setPinCodeRequested(true);
                LogManager.d(LOG_TAG, "Pin Code wrong");
                break;
            default:
                vehicle.setPinCodeRequested(false);
                break;
        }
    }

    private void onPinRequest(PinRequest pinRequest) {
        InternalVehicle vehicle = vehicleRegistry.findVehicleByDevice(pinRequest.getDevice());
        // An unmatched device is only logged; nothing goes to errorSubject and the request is
        // dropped.
        if (vehicle == null) {
            LogManager.e(LOG_TAG, "Error, vehicle not found during PinRequest");
            return;
        }

        // Devices whose scan info reports version 4 use pin model 3, all others model 1
        byte pinModel = (byte) (pinRequest.getDevice().getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4 ? 3 : 1);

        // The answer is handled by pinRequestResponseObserver, which is where the vehicle gets
        // flagged; this method itself changes no vehicle state.
        virtualKeyManager.providePinRequest(VirtualKeyId.fromCidpu(vehicle.getVirtualKey().getCidpu()), pinRequest, pinModel)
                .subscribe(pinRequestResponseObserver());

    }

    private void checkPinCodeStatus() {
        virtualKeyManager.getPinCodeStatus()
                .doOnNext(new Consumer<PinCodeResponse>() {
                    @Override
                    public void accept(PinCodeResponse pinCodeResponse) {
                        // A blocked pin is published as PIN_CODE_BLOCKED state twice, once here
                        // and again by pinStatusObserver, which also emits the PIN_CODE_BLOCKED
                        // error. Errors other than PIN_NOT_SET and PIN_BLOCKED publish no state.
                        if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.PIN_NOT_SET)) {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : PIN not set");
                            pinStatusSubject.onNext(InBlueState.PIN_CODE_NOT_SET);
                        } else if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.PIN_BLOCKED)) {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : PIN blocked");
                            pinStatusSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                        } else {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : OK");
                        }
                    }
                })
                .subscribe(pinStatusObserver());
    }

    private void unlockPin(String puk) {
        virtualKeyManager.unlockPin(new PinUnlockRequest(puk))
                .doAfterNext(new Consumer<PinCodeResponse>() {
                    @Override
                    public void accept(PinCodeResponse pinCodeResponse) {
                        if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.NO_ERRROR)) {
                            LogManager.d(LOG_TAG, "unlockPin() success");
                            pinStatusSubject.onNext(InBlueState.READY);
                        } else if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.WRONG_PIN)) {
                            LogManager.d(LOG_TAG, "unlockPin() fail");
                            pinStatusSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                        } else if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.PIN_BLOCKED)) {
                            LogManager.d(LOG_TAG, "unlockPin() blocked");
                            pinStatusSubject.onNext(InBlueState.PUK_CODE_BLOCKED);
                        }
                    }
                })
                .subscribe(pinStatusObserver());
    }

    private void setPinCode(String oldPin, String newPin) {
        virtualKeyManager.setPinCode(new PinCode(oldPin), new PinCode(newPin))
                .doOnNext(new Consumer<PinCodeResponse>() {
                    @Override
                    public void accept(PinCodeResponse pinCodeResponse) {
                        // Only success publishes a state; a wrong old pin reaches subscribers
                        // solely as the WRONG_PIN_CODE error from pinStatusObserver.
                        if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.NO_ERRROR)) {
                            LogManager.d(LOG_TAG, "setPinCode() success");
                            pinStatusSubject.onNext(InBlueState.READY);
                        }
                    }
                })
                .subscribe(pinStatusObserver());
    }

    private int readPinStatus() {
        // blockingFirst holds the calling thread until the first response, rethrows an error from
        // the stream and throws NoSuchElementException if the stream completes empty.
        return virtualKeyManager.getPinCodeStatus()
                .map(new Function<PinCodeResponse, Integer>() {
                    @Override
                    public Integer apply(PinCodeResponse pinCodeResponse) {
                        return (int) pinCodeResponse.getStatus();
                    }
                })
                .blockingFirst();
    }

    /**
     * A fresh observer per call; a failed operation is published as OTHER_ERROR.
     */
    private Observer<PinCodeResponse> pinStatusObserver() {
        // Success and errors other than WRONG_PIN and PIN_BLOCKED publish nothing here; the
        // per-operation doOnNext and doAfterNext handlers cover those cases.
        return new Observer<PinCodeResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.d(LOG_TAG, "PinCodeStatusObserver: onSubscribe()");
            }

            @Override
            public void onNext(PinCodeResponse pinCodeResponse) {
                if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.WRONG_PIN)) {
                    errorSubject.onNext(InBlueLibError.WRONG_PIN_CODE);
                } else if (pinCodeResponse.getError().equals(PinCodeResponse.PinError.PIN_BLOCKED)) {
                    errorSubject.onNext(InBlueLibError.PIN_CODE_BLOCKED);
                    pinStatusSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The throwable's detail appears only in this log line; subscribers see just
                // OTHER_ERROR.
                LogManager.e(LOG_TAG, "PinCodeStatusObserver: onError()" + e.getMessage());
                errorSubject.onNext(InBlueLibError.OTHER_ERROR);
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "PinCodeStatusObserver: onComplete()");
            }
        };
    }

    private Observer<PinRequest> pinRequestObserver() {
        return new Observer<PinRequest>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "PinRequestObserver : onSubscribe()");
            }

            @Override
            public void onNext(PinRequest pinRequest) {
                // Handled directly inside onNext, on whichever thread the access stream delivers
                // on.
                onPinRequest(pinRequest);
            }

            // Under the Rx contract an error or completion ends this subscription, after which no
            // further pin requests are handled; both are only logged.
            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "PinRequestObserver : onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "PinRequestObserver : onComplete()");
            }
        };
    }


    private int readRemainingAttempts() {
        return virtualKeyManager.getPukCodeStatus()
                .map(new Function<PinCodeResponse, Integer>() {
                    @Override
                    public Integer apply(PinCodeResponse pinCodeResponse) {
                        return (int) pinCodeResponse.getStatus();
                    }
                })
                .blockingFirst();
    }

    private Observer<PinRequest> pinRequestResponseObserver() {

        return new Observer<PinRequest>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.e(LOG_TAG, "VirtualKeyManagerPinRequest onSubscribe()");
            }

            @Override
            public void onNext(PinRequest localPinRequest) {

                // A null request is treated as the key manager rejecting the pin request and is
                // reported as INVALID_CREDENTIALS.
                if (localPinRequest == null) {
                    LogManager.e(LOG_TAG, "Rejected PIN Request");
                    errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
                } else {
                    LogManager.d(LOG_TAG, "Pin Request OK, requesting PIN to user");
                    // The vehicle is looked up by the device of the returned request, so it is
                    // that device's vehicle that gets flagged.
                    InternalVehicle internalVehicle = vehicleRegistry.findVehicleByDevice(localPinRequest.getDevice());
                    if (internalVehicle != null) {
                        internalVehicle.setPinCodeRequested(true);
                    } else {
                        LogManager.e(LOG_TAG, "Error, internalVehicle not found during PinRequest");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "VirtualKeyManagerPinRequest Error: " + e.getMessage());
                // A stream failure is reported with the same error as a rejection.
                errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private void subscribeToPinRequests() {
        // No Disposable is kept, so this subscription ends only when the access stream itself
        // terminates.
        pinRequestSource.getAccessStream().subscribe(pinRequestObserver());
    }

    /**
     * Queries the pin code status and publishes a state update when the pin is not set or blocked.
     */
    public void refreshPinCodeStatus() {
        checkPinCodeStatus();
    }


    public Observable<InBlueState> getPinStatusUpdates() {
        return pinStatusSubject;
    }



    public Observable<InBlueLibError> getErrors() {
        return errorSubject;
    }


    public int getPinStatus() {
        return readPinStatus();
    }


    /**
     * Checks the format of the pin code before sending it for the given vehicle.
     *
     * @param vehicle the vehicle the pin code is meant for
     * @param pin     the pin that must be validated
     */
    public void submitPinCode(Vehicle vehicle, String pin) {
        PinCode pinCode = new PinCode(pin);
        // Format errors are reported as WRONG_PIN_FORMAT and never reach the vehicle check or the
        // key manager; what counts as valid is decided by PinCode.isValid.
        if (!pinCode.isValid()) {
            errorSubject.onNext(InBlueLibError.WRONG_PIN_FORMAT);
            LogManager.d(LOG_TAG, "Not valid format pin code, can't proceed to next step !");
            return;
        }
        sendPinCode(vehicle, pinCode);
    }


    /**
     * Reads the status field of the PUK status response, not the pin status, and blocks the caller
     * like getPinStatus.
     */
    public int getRemainingAttempts() {
        return readRemainingAttempts();
    }

    /**
     * Results arrive asynchronously on getPinStatusUpdates and getErrors; unlockPin sets the order
     * of those emissions.
     */
    public void unlockPinWithPuk(String puk) {
        unlockPin(puk);
    }

    /**
     * Replaces the current pin code with a new one.
     *
     * @param oldPin the current pin code
     * @param newPin the pin code to set
     */
    public void changePinCode(String oldPin, String newPin) {
        // Unlike submitPinCode, no format check happens here; the outcome arrives only through the
        // state and error streams.
        setPinCode(oldPin, newPin);
    }
}
