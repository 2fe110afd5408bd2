/*
 * Builds the body for patchTaOperation: the appInstallationId from the parent class and the result
 * code as text.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class TaOperationReturnParameters extends PlatformRequestAppInstallationIdParameters {

    String codeReturn;

    public TaOperationReturnParameters(String appInstallationId, Integer code) {
        super(appInstallationId);
        // String concatenation turns the Integer into its decimal text, so 0 becomes "0" and -1
        // becomes "-1"; a null code becomes the text "null" rather than throwing.
        codeReturn = "" + code;
    }

    public String getCodeReturn() {
        return codeReturn;
    }
}
