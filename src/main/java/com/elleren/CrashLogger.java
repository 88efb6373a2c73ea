package com.elleren;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Every call does nothing until init succeeds.
 */
public class CrashLogger
{
    private static FirebaseCrashlytics crashlytics;
    private static boolean enabled;

    public static void log(String msg)
    {
        if (CrashLogger.enabled)
        {
            crashlytics.log(msg);
        }
    }

    public static void logException(Throwable t)
    {
        if (CrashLogger.enabled)
        {
            crashlytics.recordException(t);
        }
    }

    public static void setKey(String key, String value)
    {
        if (CrashLogger.enabled)
        {
            crashlytics.setCustomKey(key, value);
        }
    }

    public static void init()
    {
        // A missing component leaves logging disabled.
        FirebaseCrashlytics crashlytics;
        try {
            crashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        } catch (IllegalStateException e) {
            return;
        }
        if (crashlytics == null)
            return;
        CrashLogger.crashlytics = crashlytics;
        enabled = true;
    }
}
