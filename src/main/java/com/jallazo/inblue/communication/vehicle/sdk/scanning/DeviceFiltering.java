/*
 * Decides whether an advertised vendor id is accepted for a service provider code, using a fixed
 * read-only table that maps eight codes to their allowed OEM id bytes. Codes absent from the table
 * fall back to the P2 and MIB ids, so every lookup yields a non-empty list to test against.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class keeps a list of service provider codes and the related OEMs ids. It permits to test a device to
 * see if it belongs to an accepted vendor.
 */
public final class DeviceFiltering {
    private static final String logTag = "IBL/DeviceFiltering";
    private static final Map<String, byte[]> oemIdsBySpCode = buildOemIdMap();

    private static Map<String, byte[]> buildOemIdMap() {
        Map<String, byte[]> oemSpCodesMap = new HashMap<>();
        oemSpCodesMap.put("VAL001FR", new byte[] {AdvertisingInfo.OemId.P2.get(), AdvertisingInfo.OemId.MIB.get()});
        oemSpCodesMap.put("VAL002FR", new byte[] {AdvertisingInfo.OemId.P2.get(), AdvertisingInfo.OemId.MIB.get()});
        oemSpCodesMap.put("VAL003FR", new byte[] {AdvertisingInfo.OemId.P2.get(), AdvertisingInfo.OemId.MIB.get()});
        oemSpCodesMap.put("VALEOREC", new byte[] {AdvertisingInfo.OemId.P2.get()});
        oemSpCodesMap.put("RENAULSP", new byte[] {AdvertisingInfo.OemId.P2.get()});
        oemSpCodesMap.put("BMWACC01", new byte[] {AdvertisingInfo.OemId.P2.get()});
        oemSpCodesMap.put("GEELY001", new byte[] {AdvertisingInfo.OemId.GEELY.get()});
        oemSpCodesMap.put("DAIMLER1", new byte[] {AdvertisingInfo.OemId.DAIMLER.get()});

        // Wrapped read-only, so any put on the shared static table throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(oemSpCodesMap);
    }

    private static byte[] getOemIdsForSpCode(String spCode) {
        byte[] oemIds = oemIdsBySpCode.get(spCode);

        // A null code also lands here, because HashMap accepts a null key and returns null for it.
        // A fresh default array is built on each miss, and the miss is logged at verbose level.
        if (oemIds == null) {
            // no entry for this service provider code: use the default OEM ids
            oemIds = new byte[] {AdvertisingInfo.OemId.P2.get(), AdvertisingInfo.OemId.MIB.get()};
            LogManager.v(logTag, "getOemId() : NO oemId found for given spCode: " + spCode
                    + " using DEFAULT OEM_ID: " + Utils.byteArrayToHexString(oemIds));
        }
        return oemIds;
    }

    public static boolean checkDevice(String service, byte vendorId) {
        byte[] ids = getOemIdsForSpCode(service);
        boolean checkResult = false;
        // The loop does not stop at the first hit; the result is true if any id matches. For
        // example, an unknown code checked against the MIB id returns true through the defaults.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == vendorId) {
                checkResult = true;
            }
        }
        return checkResult;
    }
}
