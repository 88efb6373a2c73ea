// Stand-in for Google Play services' com.google.android.gms.common.util.Strings (not served here):
// only the member the log graph calls.
package com.google.android.gms.common.util;

public final class Strings {

    private Strings() {
    }

    /** True for null, an empty string or one of only whitespace. */
    public static boolean isEmptyOrWhitespace(String string) {
        return string == null || string.trim().isEmpty();
    }
}
