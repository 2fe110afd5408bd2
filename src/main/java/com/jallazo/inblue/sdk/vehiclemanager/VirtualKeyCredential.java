/*
 * Implements the vehicle Credential by passing challenge-response and derivation requests to a
 * VirtualKeyManager. It wraps the vehicle's raw byte arrays as VirtualKeyId and OpaqueBytes values
 * and unwraps the manager's Response and Token results back into byte arrays. With a null manager,
 * every method succeeds without any key work: acknowledgement completes at once and both byte
 * requests emit one empty array.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.sdk.virtualkeymanager.OpaqueBytes;
import com.jallazo.inblue.sdk.virtualkeymanager.Response;
import com.jallazo.inblue.sdk.virtualkeymanager.Token;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class VirtualKeyCredential implements Credential {
    /**
     * May be null; each method checks it on every call.
     */
    private final VirtualKeyManager keyManager;

    public VirtualKeyCredential(VirtualKeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public Completable acknowledgeChallengeResponse(byte[] vehicleSign) {
        // With no manager, the acknowledgement counts as done and vehicleSign is not checked.
        if (keyManager != null) {
            return keyManager.acknowledgeChallengeResponse(vehicleSign);
        } else {
            return Completable.complete();
        }
    }

    @Override
    public Observable<byte[]> getChallengeResponse(byte[] vehicleIdentifier, byte capsuleId, byte[] capsule, byte phase, byte computationParameter1, byte computationParameter2) {
        if (keyManager != null) {
            // The byte-typed parameters pass through unchanged; only the identifier and capsule
            // are wrapped, and each emitted Response is mapped to its bytes.
            return keyManager.calculateChallengeResponse(VirtualKeyId.fromBytes(vehicleIdentifier), capsuleId, OpaqueBytes.of(capsule), phase, computationParameter1, computationParameter2).map(new Function<Response, byte[]>() {
                @Override
                public byte[] apply(Response response) {
                    return response.getBytes();
                }
            });
        } else {
            // Emits one empty array rather than completing empty, so subscribers still receive a
            // value.
            return Observable.just(new byte[0]);
        }
    }

    @Override
    public Observable<byte[]> getDerivationParameters(byte[] vehicleIdentifier, byte capsuleId, byte phase) {
        if (keyManager != null) {
            return keyManager.getDerivationParameters(VirtualKeyId.fromBytes(vehicleIdentifier), capsuleId, phase).map(new Function<Token, byte[]>() {
                @Override
                public byte[] apply(Token parameters) {
                    return parameters.getBytes();
                }
            });
        } else {
            return Observable.just(new byte[0]);
        }
    }
}
