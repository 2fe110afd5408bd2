/*
 * Routes vehicle operations to one of three protocol implementations, V2, V3 or V4, all built once
 * in the constructor. Each call that names a device picks the protocol from the version in that
 * device's scan info. The event streams (app data, connection events, errors, pairing info) are
 * not routed. Each one combines the matching stream of all three protocols, so subscribers receive
 * events from every protocol without knowing which one produced them.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.bleconnection.ConnectionManager;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.CommunicationProtocolV2;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.CommunicationProtocolV3;
import com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v4.CommunicationProtocolV4;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.devices.DeviceScan;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;

public class VehicleCommunicationManager {

    private static final String LOG_TAG = "IBL/VehicleCommunicationManager";

    private final CommunicationProtocolV2 protocolV2;

    private final CommunicationProtocolV3 protocolV3;

    private final CommunicationProtocolV4 protocolV4;

    private CommunicationProtocol currentProtocol;

    /**
     * Each protocol gets its own ConnectionManager built from the context, while the scan source
     * and the credential are shared by all three. All three instances exist for the manager's
     * whole life, whichever versions the scanned devices report.
     */
    public VehicleCommunicationManager(DeviceScan deviceScanning, Context context, Credential credential) {
        LogManager.d(LOG_TAG, "Initializing communication protocol V2");
        protocolV2 = new CommunicationProtocolV2(deviceScanning,new ConnectionManager(context), credential);
        LogManager.d(LOG_TAG, "Communication protocol V2 initialized");

        LogManager.d(LOG_TAG, "Initializing communication protocol V3");
        protocolV3 = new CommunicationProtocolV3(deviceScanning,new ConnectionManager(context), credential);
        LogManager.d(LOG_TAG, "Communication protocol V3 initialized");

        LogManager.d(LOG_TAG, "Initializing communication for protocol V4");
        protocolV4 = new CommunicationProtocolV4(deviceScanning,new ConnectionManager(context), credential);
        LogManager.d(LOG_TAG, "Communication protocol V4 initialized");

    }

    /**
     * Maps the device's scan info version to a protocol. The Daimler and standard V3 versions go
     * to V3 and standard V2 goes to V2. Every other value, including versions not listed here,
     * falls to V4.
     */
    private CommunicationProtocol selectProtocol(InBlueDevice trx, InBlueComLib.CommunicationType communicationType) {
        CommunicationProtocol protocol;

        switch (trx.getScanInfo().getVersion()) {
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE:
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
                protocol = protocolV3;
                break;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
                protocol = protocolV2;
                break;
            default:
                protocol = protocolV4;
        }

        return protocol;
    }

    public Observable<InBlueMessage> appDataPublishSubject() {
        // mergeWith interleaves the items of all three streams in arrival order, and an error from
        // any one source ends the combined stream.
        return protocolV4.appDataPublishSubject().mergeWith(protocolV3.appDataPublishSubject()).mergeWith(protocolV2.appDataPublishSubject());
    }

    public InBlueConnection connect(InBlueComLib.ApplicationId applicationId, InBlueDevice trx, InBlueComLib.CommunicationType communicationType, byte[] trans) {
        // The protocol is chosen again on every call, so later send, pair or disconnect calls for
        // this device reach the same instance only while its scan info reports the same version.
        return selectProtocol(trx, communicationType).connect(applicationId, trx, trans);
    }

    public Observable<InBlueConnection> connectionEventsPublishSubject() {
        return protocolV4.connectionEventsPublishSubject()
                         .mergeWith(protocolV3.connectionEventsPublishSubject())
                         .mergeWith(protocolV2.connectionEventsPublishSubject());
    }

    public void disconnect(InBlueDevice trx, InBlueComLib.CommunicationType communicationType) {
        selectProtocol(trx, communicationType).disconnect(trx);
    }

    public void disconnect(InBlueDevice trx, InBlueComLib.CommunicationType communicationType, int delayMillis) {
        // delayMillis goes to the protocol's delayed disconnect, while the overload above calls
        // its immediate disconnect.
        selectProtocol(trx, communicationType).disconnect(trx, delayMillis);
    }

    public Observable<InBlueComLib.Error> getErrorPublishSubject() {
        return protocolV4.getErrorPublishSubject().mergeWith(protocolV3.getErrorPublishSubject()).mergeWith(protocolV2.getErrorPublishSubject());
    }

    public void pair(InBlueDevice trx, InBlueComLib.CommunicationType communicationType, String pin) {
        selectProtocol(trx, communicationType).startPairing(trx, pin);
    }

    public Observable<PairingInfo> pairingInfoPublishSubject() {
        return protocolV4.pairingInfoPublishSubject().mergeWith(protocolV3.pairingInfoPublishSubject()).mergeWith(protocolV2.pairingInfoPublishSubject());
    }

    public void send(InBlueComLib.ApplicationId destId, InBlueDevice trx, InBlueComLib.CommunicationType communicationType, byte[] msgData) {
        selectProtocol(trx, communicationType).send(destId, trx, msgData);
    }

    public void unpair(InBlueDevice trx, InBlueComLib.CommunicationType communicationType) {
        selectProtocol(trx, communicationType).unpair(trx);
    }
}
