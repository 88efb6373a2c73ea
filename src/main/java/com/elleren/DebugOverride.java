package com.elleren;

/**
 * Wrapper around the debuggable flag that can also be switched on at runtime,
 * e.g. to enable verbose logging on a release apk.
 */
public class DebugOverride
{
    /**
     * Runtime override that enables debug functions regardless of the build flag.
     */
    private static boolean overrideDebug = false;

    /**
     * @return <code>true</code> if debug devel function should be enabled.
     */
    public static boolean isDebugEnabled()
    {
        // True when the runtime override is set or the app is debuggable. The override starts off
        // and is held only in memory.
        return overrideDebug || BuildFlags.isDebuggable();
    }

    public static void setDebugOverride(boolean on)
    {
        overrideDebug = on;
    }

}
