package com.obvobex.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * This exception is thrown when the result of an API contains an error.
 * It can be parsed to known more about the error.
 *
 */
public class MIBExceptionApi extends MIBException {

    private static String logTag = "MIBExceptionApi";

    private int httpCode = -1;

    /**
     * Constructor of <code>MIBExceptionApi</code>
     * @param error Base error {@link VolleyError}
     */
    MIBExceptionApi(VolleyError error) {
        super();

        MIBLog.logEnter(logTag);

        parseError(error);
    }

    /**
     * Parse an error to generate a MIBError
     * @param error
     */
    private void parseError(final VolleyError error) {

        MIBLog.logEnter(logTag);

        // Exact class match, so a subclass of NoConnectionError or TimeoutError falls through to
        // the response parsing below.
        if(error.getClass().equals(NoConnectionError.class)){
            //  connection error
            // -1 means no HTTP status was received at all.
            this.httpCode = -1;

            this.detail = error.getMessage();
            this.name = MIBError.Name.MIB_API_CONNECTION_ERROR;
            return;

        }else if(error.getClass().equals(TimeoutError.class)){
            // timeout error
            this.httpCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            this.name = MIBError.Name.MIB_API_TIMEOUT_ERROR;
            return;

        }else if (error.networkResponse == null || error.networkResponse.data == null) {
            // Failed for an other reason(bad configuration for example),
            // can't parse details
            return;
        }

        String errorMsg;
        try {
            // Kept outside the JSON try so the catch below can still put the raw body in the
            // detail.
            errorMsg = new String(error.networkResponse.data, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            MIBLog.logError(logTag, "error response, bad encoding" + exception);
            return;
        }
        MIBLog.logError(logTag, "error: " + errorMsg);

        try {
            JSONObject errorJson = new JSONObject(errorMsg);
            if (errorJson.has("error")) {
                //  error with the api
                this.name = MIBError.Name.MIB_API_ERROR;

                JSONObject errorObject = errorJson.getJSONObject("error");
                if (errorObject.has("statusCode")) {
                    // Not a number here throws NumberFormatException, which the catch below turns
                    // into the raw-body fallback, with name already set to MIB_API_ERROR.
                    this.httpCode = Integer.parseInt(errorObject.get("statusCode").toString());
                }
                // "message" wins over "name" when both are present; with neither, detail is left
                // unchanged.
                if (errorObject.has("message")) {
                    this.detail = errorObject.get("message").toString();
                } else if (errorObject.has("name")) {
                    this.detail = errorObject.get("name").toString();
                }
            } else {
                //  a web page with an error (404 for example)
                if (errorJson.has("httpCode")) {
                    // The body's own httpCode takes precedence; without it httpCode stays -1 even
                    // though a response exists.
                    this.httpCode = Integer.parseInt(errorJson.get("httpCode").toString());
                }
                if (errorJson.has("moreInformation")) {
                    this.detail = errorJson.get("moreInformation").toString();
                }
            }

        } catch (Exception e) {
            //  can't parse - put the raw message in the detail
            this.name = MIBError.Name.MIB_API_ERROR;
            // On any parse failure, including a body that is not JSON at all, the transport status
            // code is used instead of a body field.
            this.httpCode = error.networkResponse.statusCode;
            this.detail = errorMsg;
        }
    }

    /**
     * Get the http code of the error
     * @return the HTTP code of the error
     */
    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Return an JSON representation of the instance data
     * @return a JSON representation of the instance data
     */
    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // Serialized as "code"; -1 when no HTTP status was known.
            result.put("code", this.httpCode);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String toString(){
        return toJSON().toString();
    }

}
