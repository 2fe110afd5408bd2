package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Statics outlive a test in Robolectric's sandbox: this ends the SDKs as the end of the app's
 * process would, so that the next test starts them anew.
 */
public final class NewProcess {

    public static void reset(Context app) {
        MIBManager.destroyService(null);
        PushManager.getInstance().unregister(app);
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MIBManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(SecurePrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(LogDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FileLogger.class, "instance", null);
        ReflectionHelpers.setStaticField(MIBLog.class, "writer", null);
    }
}
