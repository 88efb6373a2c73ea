/*
 * Reads the application's debuggable flag once, when the class loads, so the application context
 * must exist by then; both accessors return that cached value.
 */
package com.elleren;

import android.content.pm.ApplicationInfo;

public class BuildFlags
{
    /**
     * Cache = fast access results
     */
    private static final boolean DEBUGGABLE = (ElleRenApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    public static boolean isDebuggable()
    {
        return DEBUGGABLE;
    }

    public static boolean isDebugBuild() {
        return DEBUGGABLE;
    }
}
