/*
 * Packages a diagnostic report about the phone, its keys and one transaction, and hands it to the
 * secure platform for upload. A caller first supplies the platform through setPlatform.
 * sendDiagnostic then builds the phone section and the key list from the same About snapshot,
 * wraps them with the transaction details, and subscribes to the platform's send call, whose
 * outcome is only logged. The errors stream is exposed for subscribers, but nothing in this class
 * pushes to it.
 */
package com.jallazo.inblue.sdk.diagnostic;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyId;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public class RemoteDiagnosticManager {

    private final PublishSubject<InBlueLibError> errorSubject = PublishSubject.create();
    private static final String LOG_TAG = "RemoteDiagnosticManager";

    private final String identifier;
    /**
     * Stays null until setPlatform is called; while it is null, sendDiagnostic does nothing.
     */
    private SecurePlatformManager platform;

    public RemoteDiagnosticManager(String identifier) {
        this.identifier = identifier;
    }


    public Observable<InBlueLibError> errors() {
        return errorSubject;
    }

    public void setPlatform(SecurePlatformManager platform) {
        this.platform = platform;
    }

    /**
     * Maps each virtual key of the snapshot, in list order, to one Key_infos entry; a snapshot
     * with no keys gives an empty list rather than null.
     */
    private ArrayList<PlatformDiagData.Key_infos> buildKeyInfos(About aboutData)
    {
        ArrayList<PlatformDiagData.Key_infos>list = new ArrayList<>();
        for (About.VKey vkey : aboutData.getKeyList())
        {
            list.add(new PlatformDiagData.Key_infos(
                    vkey.getCidpu(),
                    vkey.getCalibrationStatus(),
                    vkey.getCommunicationStatus(),
                    vkey.isOnStartPosition(),
                    vkey.getStartDate(),
                    vkey.getEndDate(),
                    vkey.getTsr(),
                    vkey.getRights()));
        }
        return list;
    }


    /**
     * The error field is always the fixed text "No error". Every other value is read from the
     * About snapshot's version, environment, phone and application sections.
     */
    private PlatformDiagData.SmartphoneInfos buildSmartphoneInfos(About aboutData)
    {
        PlatformDiagData.SmartphoneInfos ret = new PlatformDiagData.SmartphoneInfos(
                aboutData.getVersion(),
                aboutData.getTaVersion(),
                aboutData.getEnvironment().getPlatform(),
                aboutData.getEnvironment().getSpCode(),
                aboutData.getSmartphoneInfos().getOsVersion(),
                aboutData.getSmartphoneInfos().getDeviceModel(),
                aboutData.getSmartphoneInfos().getDeviceName(),
                aboutData.getApplicationInfos().getTokenNotification(),
                aboutData.getSmartphoneInfos().getBluetoothStatus(),
                aboutData.getSmartphoneInfos().getConnectivityStatus(),
                "No error",
                aboutData.getSmartphoneInfos().getGoogleServicesVersion());
        return ret;
    }


    /**
     * Returns silently when the platform connection check fails or no platform is set, so no
     * report is kept for later. keyId and about must be non-null. A null diagnosticData becomes an
     * empty string in the transaction section.
     */
    public void sendDiagnostic(VirtualKeyId keyId, String trx_state, DiagnosticData diagnosticData, About about) {
        if (SecurePlatformManager.isConnectedToPlatform()) {

            if (platform == null) {
                return;
            }
            PlatformDiagData.Trx_infos trxInfos = new PlatformDiagData.Trx_infos(keyId.toString(), trx_state, diagnosticData!=null?diagnosticData.toString(): "");
            PlatformDiagData platformDiagData = new PlatformDiagData(buildSmartphoneInfos(about), trxInfos, buildKeyInfos(about));

            // The subscription is not kept, so the upload cannot be cancelled from here. A failure
            // is logged rather than reported to callers or to the errors stream.
            platform.sendDiagnostics(platformDiagData)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(LOG_TAG, "diagnostic data sent onSubscribe()");
                        }

                        @Override
                        public void onNext(Boolean value) {
                            LogManager.i(LOG_TAG, "diagnostic data sent, success ? " + value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.e(LOG_TAG, "diagnostic data sent error(): " + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            LogManager.i(LOG_TAG, "diagnostic data sent Complete()");
                        }
                    });
        }
    }
}
