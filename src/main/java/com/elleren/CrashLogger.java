/*
 * Forwards log lines, exceptions and custom keys to Firebase Crashlytics. Nothing is sent until
 * init has fetched the component and set enabled; before that, every call is silently dropped.
 */
package com.elleren;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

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
        FirebaseCrashlytics crashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        // Throwing here leaves enabled false, so later log calls stay harmless no-ops.
        if (crashlytics == null)
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        CrashLogger.crashlytics = crashlytics;
        enabled = true;
    }
}
