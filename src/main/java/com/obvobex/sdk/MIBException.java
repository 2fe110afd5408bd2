package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * {@hide} Exception class
 */
public class MIBException extends Exception {
    /**
     * Defaults to UNKNOWN_ERROR, so the no-argument constructor still gives a name with an
     * explanation.
     */
    MIBError.Name name = MIBError.Name.UNKNOWN_ERROR;

    /**
     * Empty by default. The constructors that take a message store it as given, including null.
     */
    String detail = "";


    MIBException() {
        MIBLog.logEnter("Exception");
    }


    public String getDetail() {
        return detail;
    }

    /**
     * The message always comes from the name's explanation. Any message from a wrapped throwable
     * is never returned here.
     */
    public String getMessage() {
        return MIBError.getExplanation(name);
    }

    public MIBError.Name getName() {
        return name;
    }

    /**
     * Builds a fresh object on each call with the keys name, explanation and detail. A put failure
     * is swallowed, so the result may lack keys but is never null.
     */
    public JSONObject toJSON() {
        JSONObject out = new JSONObject();
        try {
            out.put("name", name);
            out.put("explanation", getMessage());
            out.put("detail", getDetail());
        } catch (Exception ignored) {

        }
        return out;
    }

    /**
     * Returns the JSON text, so logging this exception shows name, explanation and detail
     * together.
     */
    public String toString() {
        return toJSON().toString();
    }


    /**
     * Constructor
     *
     * @param name Exception name
     */
    MIBException(MIBError.Name name) {
        MIBLog.logEnter("Exception");
        this.name = name;
    }

    /**
     * Constructor
     *
     * @param name      Exception name
     * @param message   Exception detail
     * @param throwable Original throwable that caused this exception to be thrown
     */
    MIBException(MIBError.Name name, String message, Throwable throwable) {
        // The throwable becomes the cause only. The explanation still comes from the name.
        super(throwable);
        MIBLog.logEnter("Exception");
        this.detail = message;
        this.name = name;
    }


    /**
     * Constructor
     *
     * @param name      Exception name
     * @param throwable Original throwable that caused this exception to be thrown
     */
    MIBException(MIBError.Name name, Throwable throwable) {
        super(throwable);
        MIBLog.logEnter("Exception");
        this.name = name;
    }

    protected MIBException(MIBError.Name name, String message) {
        MIBLog.logEnter("Exception");
        this.detail = message;
        this.name = name;
    }
}
