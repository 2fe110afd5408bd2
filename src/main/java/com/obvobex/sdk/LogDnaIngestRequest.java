/*
 * Posts log lines to a remote log ingest service, tagged with the given tags and a fixed host
 * name. It authenticates with its own Basic header instead of the SDK's usual headers.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class LogDnaIngestRequest extends MIBRequestPost {

    private static String authToken;

    LogDnaIngestRequest(Context context, ArrayList<String> tags) {
        // With tags a and b the path is /logs/ingest?hostname=MIB_MOBILE&tags=a,b.
        super(context,
                String.format("%s%s%s",
                        "/logs/ingest?",
                        "hostname=MIB_MOBILE",
                        "&tags=" + TextUtils.join(",", tags)
                )
        );

        MIBLog.logEnter("MIBRequestPostLogDna");
        // Encoded from a fixed string once and cached in the static field for every later request.
        if (MIBHelpers.isEmpty(authToken))
            authToken = MIBHelpers.base64Encode("YOUR_INGESTION_KEY:");
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Builds a new map, so none of the base client headers are sent.
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json; charset=UTF-8");
        params.put("Authorization", "Basic " + authToken);
        return params;
    }

    @Override
    protected boolean getTraceWithRemoteLog() {
        return false;
    }

    /**
     * The log-ingest root url is a setting: the system property "mib.log.ingest.url" replaces the
     * default one.
     */
    @Override
    protected String getRootUrl() {
        return System.getProperty("mib.log.ingest.url", "https://logs.eu-de.logging.cloud.ibm.com");
    }
}
