/*
 * Fetches the active keys, optionally narrowed to one key user and one vehicle, and turns the
 * reply's data array into key objects sorted by start date. Subclasses receive the outcome through
 * notifySuccess or notifyError, and a response whose shape fails to parse goes to notifyError.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KeysRequest extends MIBRequestGet {
    private static String LOG_TAG = "MIBRequestKeys";

    KeysRequest(Context context, String keyUser, String vehicle) {
        // Empty filters are left out of the query; for example keyUser u1 with no vehicle gives
        // /v2/keys?limit=10000&status=active&keyUser=u1.
        super(context, "/v2/keys?limit=10000&status=active" +
                (MIBHelpers.isEmpty(keyUser) ? "" : "&keyUser=" + keyUser) +
                (!MIBHelpers.isEmpty(vehicle) ? "&vehicle=" + vehicle : "")
        );

        MIBLog.logEnter(LOG_TAG);
    }

    private ArrayList<MIBKey> parseKeys(JSONObject response) throws JSONException {
        MIBLog.logEnter(LOG_TAG);

        ArrayList<MIBKey> keys = new ArrayList<>();

        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject jsonKey = (JSONObject) data.get(i);
            // A key whose constructor throws is logged and skipped, so one bad entry does not drop
            // the rest.
            try {
                MIBKey key = new MIBKey(jsonKey);
                keys.add(key);
            } catch (Exception exc) {
                MIBLog.logWarnThrowable(LOG_TAG, "Json error, ignore key", exc);
            }
        }

        //  Sort keys
        Collections.sort(keys, new Comparator<MIBKey>() {
            // Orders keys with the earliest start date first; Collections.sort is stable, so keys
            // with equal dates keep their server order.
            public int compare(MIBKey k1, MIBKey k2) {
                return k1.getStartDate().compareTo(k2.getStartDate());
            }
        });

        return keys;
    }

    @Override
    protected void onErrorResponse(MIBException error) {
        MIBLog.logEnter(LOG_TAG);

        notifyError(error);
    }

    @Override
    protected void onResponse(JSONObject response) {
        MIBLog.logEnter(LOG_TAG);

        try {
            ArrayList<MIBKey> keys = parseKeys(response);
            notifySuccess(keys);
        } catch (JSONException exc) {
            MIBException ex = new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, exc);
            notifyError(ex);
        }
    }

    abstract void notifySuccess(ArrayList<MIBKey> keys);

    abstract void notifyError(MIBException ex);
}
