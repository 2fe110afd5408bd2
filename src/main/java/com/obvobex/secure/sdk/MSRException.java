/*
 * An exception holding an integer code and a message, built either directly or by parsing a JSON
 * error body with "message" and "code" fields.
 */
package com.obvobex.secure.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MSRException extends Exception{
    private String message;
    int code;
    public MSRException(int code, String message) {
        this.message = message;
        this.code= code;
    }

    /**
     * Unparseable JSON or a missing field sets code to -1 and a message quoting the raw input. The
     * superclass gets no message, so getMessage below returns this field.
     */
    public MSRException(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            this.message = json.getString("message");
            this.code = json.getInt("code");
        } catch (JSONException e) {
            this.message = "Cannot parse json error message: " + jsonString;
            this.code = -1;
            Log.e("MSRException", "Fails to parse json error message", e);
        }
    }

    @Override
    public String getMessage() {
        return this.message;
    }
    public int getCode() {
        return code;
    }
}
