/*
 * String keys and action names shared by the messaging service and PushEventBus; the incoming
 * action and the bundle key must match on both sides.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

public final class PushConstants {

    public static final String INCOMING_MESSAGE_ACTION = "incomingMessage";
    public static final String SNS_REGISTRATION_COMPLETE = "SnsRegistrationComplete";
    public static final String TOKEN_KEY = "token";
    public static final String TOKEN_SENT_TO_SERVER = "tokenSentToServer";
    public static final String PUSH_BUNDLE_KEY = "pushBundle";
}
