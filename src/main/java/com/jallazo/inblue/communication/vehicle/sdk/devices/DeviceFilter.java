/*
 * Decides whether an OEM id is permitted for a given SP code by looking the code up in a fixed
 * table built once when the class loads. An SP code missing from the table falls back to a default
 * pair of P2 and MIB ids and logs a warning, so every code gets some allowed set.
 */
package com.jallazo.inblue.communication.vehicle.sdk.devices;

import com.jallazo.inblue.communication.vehicle.sdk.devices.oem.OemCodes.Oem;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DeviceFilter {

    private static final String TAG = "DeviceFiltering";

    /**
     * Filled once during static initialization and wrapped unmodifiable, so entries cannot be
     * added or removed after class load.
     */
    private static final Map<String, byte[]> OEM_IDS_BY_SP_CODE = buildOemIds();

    private static Map<String, byte[]> buildOemIds() {
        final Map<String, byte[]> idsBySpCode = new HashMap<>();
        idsBySpCode.put("VAL001FR", new byte[]{Oem.P2.getId(), Oem.MIB.getId()});
        idsBySpCode.put("VAL002FR", new byte[]{Oem.P2.getId(), Oem.MIB.getId()});
        idsBySpCode.put("VAL003FR", new byte[]{Oem.P2.getId(), Oem.MIB.getId()});
        idsBySpCode.put("VALEOREC", new byte[]{Oem.P2.getId()});
        idsBySpCode.put("RENAULSP", new byte[]{Oem.P2.getId()});
        idsBySpCode.put("BMWACC01", new byte[]{Oem.P2.getId()});
        idsBySpCode.put("GEELY001", new byte[]{Oem.GEELY.getId()});
        idsBySpCode.put("DAIMLER1", new byte[]{Oem.DAIMLER.getId()});
        return Collections.unmodifiableMap(idsBySpCode);

    }

    /**
     * Scans every allowed id and returns true if any of them equals oemId. For example, an unknown
     * spCode yields the default {P2, MIB}, so MIB's id returns true and any other id returns
     * false.
     */
    public static boolean isOemAllowed(String spCode, byte oemId) {
        byte[] oems = getOemIds(spCode);
        boolean result = false;
        for (int i = 0; i < oems.length; i++) {
            if (oems[i] == oemId) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Never returns null: a lookup miss builds a fresh default array and logs a warning on each
     * such call.
     */
    private static byte[] getOemIds(String spCode) {
        byte[] bytes = OEM_IDS_BY_SP_CODE.get(spCode);
        if (bytes == null) {
            // Unknown spCode: fall back to the default OEM ids
            bytes = new byte[]{Oem.P2.getId(), Oem.MIB.getId()};
            LogManager.w(TAG, "getOemId() : NO oemId found for given spCode: " + spCode + " using DEFAULT OEM_ID: " + Utils.byteArrayToHexString(bytes));
        }
        return bytes;
    }

}
