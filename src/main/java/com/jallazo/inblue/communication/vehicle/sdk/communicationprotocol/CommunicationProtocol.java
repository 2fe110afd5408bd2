package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.transport.TransportProtocol;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for the communication protocols used with a vehicle.
 */
public abstract class CommunicationProtocol {
	protected final TransportProtocol mTransportProtocol;

	protected InBlueDevice mPairingDevice ;
	protected InBlueDevice mLastConnectedDevice ;
	protected InBlueConnection mVehicleConnection ;

	private static final int MAX_CONNECTION_RETRIES = 10;
	protected static final int TIME_BEFORE_DISCONNECTION = 750;
	protected static final int TIMEOUT_AFTER_CONNECTION_FOR_PAIRING =60000;
	protected static final int TIMEOUT_ON_CONNECTION = 5000;
	protected static final int TIMEOUT_ON_CONNECTION_FOR_PAIRING = 15000;
	protected static final int TIMEOUT_ON_RECEPTION = 750;
	private static final int RECONNECT_DELAY_MS = 50;
	protected static final String CAPABILITIES_TSR = "0000";
	protected static final String CAPABILITIES_SECURE_TSR = "0001";
	protected static final int PACKET_RETRY_MAX = 0 ;
	protected byte mCmdToPerform = 0 ;

	protected static final String TAG = "IBL/CommunicationProtocol";

	private String mCidpu;
	private Disposable mDataDisposable;
	private Disposable mTransportProtocolEventDisposable;

	public enum CurrentOperation {
		IDLE, //
		PAIRING_RUNNING, //
		UNPAIRING_RUNNING, //
		SENDING_COMMAND
	}

	/**
	 * CurrentOperation in progress
	 */
	private AtomicReference<CurrentOperation> mCurrentOperation = new AtomicReference<>(CurrentOperation.IDLE);
	protected int mRetryCounter;
	private String mPairingPin;

	// Credential API
	private Credential mCredential;

	private int mConnectionAttempts = 0;

	private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

	private final PublishSubject<InBlueComLib.Error> mErrorSubject;
	private final PublishSubject<InBlueConnection> mConnectionEventsSubject;
	private final PublishSubject<InBlueMessage> mAppDataSubject;
	private final PublishSubject<PairingInfo> mPairingInfoSubject;

	// by default use access application id
	protected InBlueComLib.ApplicationId mRoutingId = InBlueComLib.ApplicationId.ACCESS;
	protected String mCapabilities = CAPABILITIES_TSR;
	protected DeviceScan mDeviceScanning;

	public CommunicationProtocol(DeviceScan deviceScanning, ConnectionManager connectionManager, Credential credential, boolean enableHardwareFlowControl) {
		mCredential = credential;
		mTransportProtocol = new TransportProtocol(connectionManager, enableHardwareFlowControl);

		/** Used to propagate internal errors to the upper layer **/
		mErrorSubject = PublishSubject.create();
		/** Used to propagate connection status events to the upper layer **/
		mConnectionEventsSubject = PublishSubject.create();
		/** Used to propagate app data to the upper layer **/
		mAppDataSubject = PublishSubject.create();
		/** Used to propagate all info about pairing **/
		mPairingInfoSubject = PublishSubject.create();

		// Subscribed in the constructor before the remaining fields are assigned, so events
		// delivered synchronously here would see mDeviceScanning as null.
		mTransportProtocol.getTPEventsObservable().subscribe(mTransportProtocolEventObserver);
		mTransportProtocol.getDataReceiverObservable().subscribe(mTransportProtocolDataObserver);

		mRetryCounter = 0 ;
		mDeviceScanning = deviceScanning;
	}

	private Observer<InBlueConnection.TransportProtocolEvent> mTransportProtocolEventObserver = new Observer<InBlueConnection.TransportProtocolEvent>() {

		@Override
		public void onSubscribe(Disposable d) {
			/* Kept so that the subscription can be disposed in finalize() */
			mTransportProtocolEventDisposable = d;
		}

		@Override
		public void onComplete() {
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "mTransportProtocolEventObserver: Error on TP: " + e.getMessage());
			/** Internal TP error, we don't propagate it to the upper layer**/
			e.printStackTrace();
		}

		@Override
		public void onNext(InBlueConnection.TransportProtocolEvent transportProtocolEvent) {
			// The subclass handles the event before the connection object is updated, so during
			// handling the connection still holds the previous state.
			handleTransportProtocolEvent(transportProtocolEvent);
			/** We update the internal VehicleConnection **/
			if(null != mVehicleConnection) {
				mVehicleConnection.updateEvent(transportProtocolEvent);
			}
		}
	};

	private Observer<byte[]> mTransportProtocolDataObserver = new Observer<byte[]>() {

		@Override
		public void onSubscribe(Disposable d) {
			/* Kept so that the subscription can be disposed in finalize() */
			mDataDisposable = d;
		}

		@Override
		public void onComplete() {
			LogManager.w(TAG, "mTransportProtocolNewDataAvailable shouldn't complete");
		}

		@Override
		public void onError(Throwable e) {
			LogManager.e(TAG, "onError in TransportProtocol message: "+ e.getMessage());
		}

		@Override
		public void onNext(byte[] data) {
			handleIncomingData(data);
		}
	};

	protected abstract byte[] formatToAppData(byte[] dataToSend);

	/**
	 * Initialise the connection with a vehicle
	 * @param trx Id of the device to connect with
	 * @return the connection with the device
	 */
	public InBlueConnection connect(InBlueComLib.ApplicationId appId, InBlueDevice trx, byte[] vehicleCapabilities){
		// Claims the single operation slot atomically: a second connect, pairing or unpairing
		// started before this one returns to IDLE is rejected with CONNECTION_BUSY instead of
		// overwriting the connection state.
		if(compareAndSetOperation(CurrentOperation.IDLE, CurrentOperation.SENDING_COMMAND)){
			LogManager.i(TAG, "Preparing the connection to the device...");
			mRoutingId = appId;
			mLastConnectedDevice = trx;
			mVehicleConnection = new InBlueConnection(trx, InBlueComLib.CommunicationType.BLE);
			// An empty capabilities array is allowed and maps the command to 0; otherwise only the
			// first byte is used as the command passed on to the challenge response.
			if(vehicleCapabilities.length>0) {
				mCmdToPerform = vehicleCapabilities[0];
			} else {
				mCmdToPerform = 0;
			}
			mConnectionAttempts = 0;
			connectToDevice(trx);
		} else {
			LogManager.w(TAG, "Connection impossible, current operation is: " + getCurrentOperation().name());
			onError(InBlueComLib.Error.CONNECTION_BUSY);
		}
		// On the busy path this returns whatever connection the running operation created, which
		// is null if none was ever created.
		return mVehicleConnection;
	}

	/**
	 * Connection of the device by calling the transport protocol
	 */
	private void connectToDevice(final InBlueDevice trx) {
		/* We have to get the cidpu to be able to calculate the challenge response*/
		try {
			 // The cidpu is stored before connecting because handleChallenge and sendTrans later
			 // convert it to bytes; if the trx rejects it, nothing is connected, an error is
			 // reported and the operation returns to IDLE.
			 mCidpu = trx.getCidpu();
		} catch (IllegalArgumentException e) {
			LogManager.e(TAG, "Connect to device shouldn't be called", e);
			onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
			setCurrentOperation(CurrentOperation.IDLE);
			stopTimeOut();
			return;
		}
		LogManager.d(TAG, "Stop scanning before connecting to device");
		// Stop scanning before connecting
		stopScanning();
		// Deferred so that each resubscription made by retry calls mTransportProtocol.connect
		// again rather than replaying one result. A false return becomes an error, so the call is
		// tried at most 11 times in total (1 + 10 retries).
		Observable.defer(new Callable<Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call() throws Exception {
				boolean retValue = mTransportProtocol.connect(trx.getMacAddress());
				if (retValue == false) {
					throw new RuntimeException("Connection Error");
				}else {
					return Observable.just(true);
				}
			}
		})
				.retry(MAX_CONNECTION_RETRIES)
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(Boolean aBoolean) {
						LogManager.d(TAG, "connectToDevice(): onNext, connection success");
					}

					@Override
					public void onError(Throwable e) {
						LogManager.d(TAG, "connectToDevice(): onError" + e.getMessage());
						CommunicationProtocol.this.onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
						setCurrentOperation(CurrentOperation.IDLE);
						stopTimeOut();
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * Each call uses one of MAX_CONNECTION_RETRIES (10) attempts. The counter is reset only by
	 * connect(), so attempts made while pairing share the same budget.
	 */
	private void retryConnect(int delayMs) {
		if (mConnectionAttempts < MAX_CONNECTION_RETRIES) {
			mConnectionAttempts++;
			// The connection timeout is armed before sleeping, so the sleep counts towards the
			// 5000 ms timeout.
			startTimeOut(TIMEOUT_ON_CONNECTION);
			LogManager.w(TAG, "Retry connection after " + delayMs + " ms (attempt: " + mConnectionAttempts + ")");
			try {
				// This blocks the calling thread for delayMs, which is 50 ms when called from
				// waitThenReConnect.
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connectToDevice(mLastConnectedDevice);
		} else {
			/* We reached the limit of reconnection attempts here */
			LogManager.e(TAG, "Max retry connect reached");
			// When the budget is spent, the error is reported, the slot is freed (which restarts
			// scanning) and any pending timeout is removed.
			onError(InBlueComLib.Error.OS_CONNECTION_ERROR);
			setCurrentOperation(CurrentOperation.IDLE);
			stopTimeOut();
		}
	}

	/*
	 * Method called when the TP sends an event
	 */
	protected abstract void handleTransportProtocolEvent(InBlueConnection.TransportProtocolEvent event);

	/*
	 * This method handles data received from the vehicle
	 */
	protected abstract void handleIncomingData(byte[] incomingData);

	/**
	 * Maps a routing byte to a level where 1 is the highest and 3 the lowest. For example, 0x02 or
	 * 0x03 gives 1; 0x04 gives 2 with "0000" and 3 with "0001"; any other byte, or 0x04 with other
	 * capabilities, gives 3.
	 */
	private byte getSecurityLevel(byte routingAddress, String capabilities) {
		byte security = 3; // Lowest level of security
		if ( routingAddress == (byte)0x03 || routingAddress == (byte)0x02 ) {
			security = 1; // highest level of security
		}
		if(routingAddress == (byte)0x04) {
			if(capabilities.equals(CAPABILITIES_TSR)) {
				security = 2; // medium level of security
			} else
			 if(capabilities.equals(CAPABILITIES_SECURE_TSR)) {
				security = 3; // lowest level of security
			}
		}
		return security;
	}


	/**
	 * Defaults the application id to 2 and the pairing counter to 0.
	 */
	protected void handleChallenge(byte[] readBytes, byte routingAddress) {
		handleChallenge(readBytes, routingAddress, (byte)2, (byte)0);
	}

	/*
	 * This method gets the challenge response from the credential
	 * Then it sends it to the vehicle
	 */
	protected void handleChallenge(final byte[] challenge, final byte routingAddress, byte applicationId, byte pairingCounter) {
		LogManager.d(TAG, "handle challenge");
		// The timeout is stopped while the credential computes the response and is re-armed only
		// after the response has been sent.
		stopTimeOut();
		// The security level is derived from applicationId, not from routingAddress; with the
		// default id 2 it is always 1.
		mCredential.getChallengeResponse(Utils.hexStringToByteArray(mCidpu), getSecurityLevel(applicationId, mCapabilities), challenge, mCmdToPerform, applicationId, pairingCounter)
				.subscribe(new Observer<byte[]>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(byte[] challengeResponse) {
						LogManager.d(TAG, "ChallengeResponse: onNext(), challengeResponse = " + Utils.byteArrayToHexString(challengeResponse));
						// Send the challenge response to the vehicle
						sendChallengeResponse(challengeResponse, routingAddress);
						// restartTimeOut clears every pending timeout on the handler first, so
						// only the reception timeout remains armed.
						restartTimeOut(TIMEOUT_ON_RECEPTION);
					}

					@Override
					public void onError(Throwable e) {
						LogManager.e(TAG, "onError in getting the ChallengeResponse : " + e.getMessage());

						// A credential failure tears down the link before reporting
						// INVALID_CREDENTIALS, so no half-authenticated session stays open.
						mTransportProtocol.disconnect();

						CommunicationProtocol.this.onError(InBlueComLib.Error.INVALID_CREDENTIALS);
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/*
	 * This method is used to send the challenge response to the vehicle
	 */
	protected abstract void sendChallengeResponse(byte[] challengeResponse, byte partnerId);

	protected void acknowledgeChallengeResponse(final byte[] receivedBytes) {
		mCredential.acknowledgeChallengeResponse(receivedBytes)
				.subscribe(new CompletableObserver() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onComplete() {

					}

					@Override
					public void onError(Throwable e) {
						// Acknowledgement failures are only logged and are never reported to the
						// upper layer.
						LogManager.e(TAG, "onError in acknowledgeChallengeResponse");
					}
				});
	}

	protected void sendTrans(){
		// Defaults the application id to 2, which gives security level 1.
		sendTrans((byte)2);
	}

	/*
	 * Gets the derivation parameters and sends them to the vehicle in a Trans Frame
	 */
	protected void sendTrans(final byte appId) {
		LogManager.i(TAG, "sendTrans()");
		// The capabilities argument is fixed to the secure value, so for appId 0x04 the level is
		// 3, not 2.
		mCredential.getDerivationParameters(Utils.hexStringToByteArray(mCidpu),appId, getSecurityLevel(appId, CAPABILITIES_SECURE_TSR))
				.subscribe(new Observer<byte[]>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(byte[] derivationParameters) {
						LogManager.d(TAG, "sendTrans(), derivationParameters= "  + Utils.byteArrayToHexString(derivationParameters));
						/**
						 * Send the derivation parameters to the car
						 */
						sendTrans(derivationParameters);
						// This uses startTimeOut, not restartTimeOut, so any timeout already
						// pending stays armed alongside this one.
						startTimeOut(TIMEOUT_ON_RECEPTION);
					}

					@Override
					public void onError(Throwable e) {
						LogManager.e(TAG, "onError in getting the derivation parameters : " + e.getMessage());
						CommunicationProtocol.this.onError(InBlueComLib.Error.INVALID_CREDENTIALS);
					}

					@Override
					public void onComplete() {
						LogManager.d(TAG, "DerivationParameters: onCompleted() shouldn't be called");
					}
				});
	}

	/*
	 * This method is used to send the derivation parameters to the vehicle
	 */
	protected abstract void sendTrans(byte[] derivationParameters);

	/*
	 * Called when the timeout expires
	 */
	protected abstract void  handleTimeout();

	protected void waitThenReConnect() {
		retryConnect(RECONNECT_DELAY_MS);
	}

	protected void onPairingEvent(InBlueComLib.PairingEvent event){
		// Events that arrive before any connect or pairing has created a connection are dropped
		// silently.
		if(null != mVehicleConnection) {
			mPairingInfoSubject.onNext(new PairingInfo(mVehicleConnection,
					mTransportProtocol.getDeviceBtName(),
					event));
		}
	}

	/**
	 * Update the connection status and send it to the upper layer
	 * via the {@link #mConnectionEventsSubject} publishSubject
	 * @param connectionStatus of the current connection with the device
	 */
	protected void onConnectionStatusChange(InBlueComLib.ConnectionStatus connectionStatus) {
		if (null != mVehicleConnection){
			LogManager.d(TAG, "onConnectionStatusChange(): " + connectionStatus);
			mVehicleConnection.setConnectionStatus(connectionStatus);
			mConnectionEventsSubject.onNext(mVehicleConnection);
		}
	}

	public void disconnect(InBlueDevice trx) {
		// Only the most recently targeted device can be disconnected. A null trx or a different
		// device is logged and ignored, and no error is emitted.
		if (null != trx && trx.equals(mLastConnectedDevice)) {
			LogManager.d(TAG, "disconnect from device:  " + trx.getCidpu());
			stopTimeOut();
			stopCommunication();
			mTransportProtocol.disconnect();
		} else {
			LogManager.w(TAG, "Cannot disconnect from device: " + trx + ", not current connected device !");
		}
	}

	/**
	 * Same checks as disconnect(trx); the delay is passed to the transport layer unchanged.
	 */
	public void disconnect(InBlueDevice trx, int intervalTime) {
		if (null != trx && trx.equals(mLastConnectedDevice)) {
			LogManager.d(TAG, "disconnect with delay " + intervalTime + "ms from device: " + trx.getCidpu());
			stopTimeOut();
			stopCommunication();
			mTransportProtocol.disconnect(intervalTime);
		} else {
			LogManager.w(TAG, "Cannot disconnect from device: " + trx + ", not current connected device !");
		}
	}


	/**
	 * Pair the current device with the given one
	 * @param trx Id of the device to be paired with
	 * @param pin Pin code used for the pairing
	 */
	public void startPairing(final InBlueDevice trx, final String pin) {
		// Pairing takes the same single slot as connect, so it is refused while any other
		// operation runs.
		if(compareAndSetOperation(CurrentOperation.IDLE, CurrentOperation.PAIRING_RUNNING)) {
			LogManager.i(TAG, "startPairing() device=" + trx);
			mLastConnectedDevice = trx ;
			mVehicleConnection = new InBlueConnection(trx, InBlueComLib.CommunicationType.BLE);
			this.mPairingDevice = trx;
			this.mPairingPin = pin;
			stopScanning();
			// The same deferred retry pattern as connecting: pair is retried up to 10 more times,
			// and final failure is reported and frees the operation slot.
			Observable.defer(new Callable<Observable<Boolean>>() {
				@Override
				public Observable<Boolean> call() throws Exception {
					boolean retValue = mTransportProtocol.pair(trx.getMacAddress(), pin);
					if (retValue == false) {
						throw new RuntimeException("Connection Error");
					}else {
						return Observable.just(true);
					}
				}
			})
					.retry(MAX_CONNECTION_RETRIES)
					.subscribeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Boolean>() {
						@Override
						public void onSubscribe(Disposable d) {
							LogManager.d(TAG, "pairToDevice(): onSubscribe");
						}

						@Override
						public void onNext(Boolean aBoolean) {
							LogManager.d(TAG, "pairToDevice(): onNext, connection success");
						}

						@Override
						public void onError(Throwable e) {
							LogManager.d(TAG, "pairToDevice(): onError" + e.getMessage());
							onPairingEvent(InBlueComLib.PairingEvent.FAILED);
							setCurrentOperation(CurrentOperation.IDLE);
						}

						@Override
						public void onComplete() {
							LogManager.d(TAG, "pairToDevice(): onComplete");
						}
					});
		} else {
			LogManager.w(TAG, "Starting pairing impossible, current operation is: " + getCurrentOperation().name());
			onError(InBlueComLib.Error.CONNECTION_BUSY);
		}
	}

	/**
	 * Unpair the current device with the given one
	 * @param trx Id of the device to be unpaired with
	 */
	public void unpair(InBlueDevice trx){
		// The slot is taken even when trx is null; in that case nothing is sent to the transport
		// layer, so freeing the slot is left to other code.
		if(compareAndSetOperation(CurrentOperation.IDLE, CurrentOperation.UNPAIRING_RUNNING)) {
			LogManager.i(TAG, "unpair()");
			stopScanning();
			if (null != trx){
				mTransportProtocol.unpair(trx.getMacAddress());
			}
		} else {
			LogManager.w(TAG, "Unpairing impossible, current operation is: " + getCurrentOperation().name());
			onError(InBlueComLib.Error.CONNECTION_BUSY);
		}
	}

	protected void onReceivedAppData(InBlueComLib.ApplicationId appId, byte[] appData){
		if (null != mVehicleConnection) {
			InBlueMessage msg = new InBlueMessage(mVehicleConnection, appId, appData);
			LogManager.d(TAG, "onReceivedAppData() " + msg);
			mAppDataSubject.onNext(msg);
		}
	}

	public void send(InBlueComLib.ApplicationId appId, InBlueDevice trx, byte[] dataToSend) {
		// Data is sent only to the last connected or paired device; other targets are logged and
		// dropped without an error.
		if (null != trx && trx.equals(mLastConnectedDevice)) {
			send(appId, formatToAppData(dataToSend));
		} else {
			LogManager.w(TAG, "Cannot send data to device: " + trx +", not current connected device !");
		}
	}

	/*
	 * This method sends data to the vehicle
	 */
	protected abstract void send(InBlueComLib.ApplicationId appId, byte[] dataToSend);

	protected void onError(InBlueComLib.Error error){
		mErrorSubject.onNext(error);
	}

	/**
	 * Each call posts a new callback without cancelling earlier ones, so handleTimeout may run
	 * once per pending post. handleTimeout runs on the main looper.
	 */
	protected void startTimeOut(int delay) {
		LogManager.i(TAG, "Starting Timeout: "+Integer.toString(delay));
		mTimeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handleTimeout();
			}
		}, delay);
	}

	protected void restartTimeOut(int delay) {
        LogManager.i(TAG, "Restart Timeout");
		stopTimeOut();
		startTimeOut(delay);
	}

	protected void stopTimeOut() {
        LogManager.i(TAG, "Stopping Timeout");
		// Passing null removes every callback and message on this handler, not just the most
		// recent timeout.
		mTimeoutHandler.removeCallbacksAndMessages(null);
	}

	protected void stopScanning() {
		mDeviceScanning.stopScanning();
	}

	protected void startScanning() {
		mDeviceScanning.startScanning();
	}

	protected abstract void stopCommunication();

	protected CurrentOperation getCurrentOperation() {
		return mCurrentOperation.get();
	}

	/**
	 * Switching to IDLE restarts scanning, which stopScanning paused when the operation began.
	 */
	protected void setCurrentOperation(CurrentOperation op) {
		LogManager.i(TAG, "setCurrentOperation to: " + op.name());
		if (mCurrentOperation.get() != op) {
			mCurrentOperation.set(op);
			if (op.equals(CurrentOperation.IDLE)) {
				startScanning();
			}
		}
	}
	private boolean compareAndSetOperation(CurrentOperation expectedValue, CurrentOperation newVal){
		return mCurrentOperation.compareAndSet(expectedValue, newVal);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (mDataDisposable != null) {
				mDataDisposable.dispose();
			}
			if (mTransportProtocolEventDisposable != null) {
				mTransportProtocolEventDisposable.dispose();
			}
		} finally {
			super.finalize();
		}
	}

	public Observable<InBlueComLib.Error> getErrorPublishSubject() {
		return mErrorSubject;
	}

	public Observable<InBlueConnection> connectionEventsPublishSubject() {
		return mConnectionEventsSubject;
	}

	public Observable<InBlueMessage> appDataPublishSubject() {
		return mAppDataSubject;
	}

	public Observable<PairingInfo> pairingInfoPublishSubject() {
		return mPairingInfoSubject;
	}
}
