package com.obvobex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Statics outlive a test in Robolectric's sandbox: this ends the SDKs as the end of the app's
 * process would, so that the next test starts them anew.
 */
public final class NewProcess {

    public static void reset(Context app) {
        InBlueLib lib = MIBManager.isInBlueLibReady() ? MIBManager.getInBlueLib() : null;
        MIBManager.destroyService(null);
        if (lib != null) {
            lib.finish(app);   // after destroyService, which stops the lib's scan
        }
        shadowOf(Looper.getMainLooper()).idle();
        PushManager.getInstance().unregister(app);
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MIBManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(SecurePrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(SecurePrefs.class, "preferences", null);
        ReflectionHelpers.setStaticField(LogDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FileLogger.class, "instance", null);
        ReflectionHelpers.setStaticField(MIBLog.class, "writer", null);
    }
}
