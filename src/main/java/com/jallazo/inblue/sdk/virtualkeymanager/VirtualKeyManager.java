package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface VirtualKeyManager
{
    /**
     * Create a new Key given the provided firstBytes, secondBytes, thirdBytes and returns the
     * virtual key Id.
     *
     * @param offlineKey Offline offlineKey
     *
     * @return Virtual key Id
     */
   Observable<Integer> installNewVehicleKey(OfflineKey offlineKey);

    /**
     * Removes the virtual key specified by the provided userVkeyId.
     *
     * @param userVkeyId Key Id
     *
     * @return Virtual key Id
     */
   Observable<Integer> removeKey(VirtualKeyId userVkeyId);

    /**
     * Returns a one-shot Observable stream that either emits once:
     * <ul>
     *     <li>the list of available keys</li>
     *     <li>an empty list if no key is available</li>
     * </ul>
     * Or emits an error if some error stopped it.
     *
     */
   Observable<List<KeyMetaData>> listKeys();

    /**
     * Returns the maximun number of keys
     */
   Observable<Integer> getMaxNumberOfKeys();

   String getAccessId();

    /**
     * An Observable stream that emits the list of keys installed each time the list changes.<br>
     * The stream completes when all the subscribers detach.<br>
     * If this is the first subscriber, the first emission is triggered by the call to this method (being <code>subscribe</code> or <code>subscribeWith</code>).<br>
     * It emits an error if an internal error happens during the list extraction.<br>
     * It's possible this stream emits an empty list, if no key is available.
     */
   Observable<List<KeyMetaData>> observeKeys();

   /**
    * The result can be cached as KeyExchangeData, which load treats as valid only within
    * TrxSyncData's 5-minute window.
    */
   Observable<KeyExchangeData> getSync(VirtualKeyId userVkeyId, TrxSyncData rndValue);

   Observable<byte[]> deferBytes(byte[] deviceHandle);

   /**
    * Key-id inputs must be 32-byte VirtualKeyId values. The opaque bytes are copied in
    * OpaqueBytes, so the caller's array may be reused afterwards.
    */
   Observable<Response> calculateChallengeResponse(VirtualKeyId cidpss, byte challenge, OpaqueBytes UDS_Response_Format, byte UDS_Response_Code1, byte UDS_Response_Code2, byte UDS_Response_Code3);

   Completable acknowledgeChallengeResponse(byte[] challenge);

   Observable<Token> getDerivationParameters(VirtualKeyId cidpss, byte param1, byte param2);

   /**
    * The PinRequest value is always 32 bytes, because the constructor pads or truncates it.
    */
   Observable<PinRequest> providePinRequest(VirtualKeyId userVkeyId,PinRequest pinRequest, byte op);

   Observable<PinCodeResponse> setPinCode(PinCode oldPinCode, PinCode newPinCode);

   Observable<PinCodeResponse> unlockPin(PinUnlockRequest code);

   /**
    * A PinCode is not validated on construction, so callers should check isValid before presenting
    * it.
    */
   Observable<PinCodeResponse> presentPinCode(VirtualKeyId cidpu, PinCode pin);

   Observable<PinCodeResponse> getPukCodeStatus();

   Observable<PinCodeResponse> getPinCodeStatus();

   Observable<Integer> getRemainingAttempts();

   Observable<PairingData> getPairingData();

   Observable<Boolean> observeInstalled();

   String signStringForPlatformRequest(String plainContent, String tsr);

}
