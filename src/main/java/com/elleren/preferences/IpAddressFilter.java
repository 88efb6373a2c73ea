/*
 * Accepts an edit only if the resulting text is a partial or complete dotted IPv4 address: up to
 * four groups of one to three digits, each at most 255, with a trailing dot allowed.
 */
package com.elleren.preferences;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Class to filter the input so that it forces NNN.NNN.NNN.NNN format.
 */
public final class IpAddressFilter implements InputFilter {

    public static final IpAddressFilter INSTANCE = new IpAddressFilter();

    private IpAddressFilter() {
    }

    public final CharSequence filter(CharSequence newValue, int start, int end, Spanned dest, int destStart, int destEnd) {
        // Deletions (end == start) are always accepted, even when they leave text such as "1..3"
        // behind.
        if (end > start) {
            String destTxt = dest.toString();
            // Builds the text as it would look after the edit, with dest's replaced range swapped
            // for the new characters.
            String resultingTxt = destTxt.substring(0, destStart) + newValue.subSequence(start, end) + destTxt.substring(destEnd);
            if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                // Returning "" drops the inserted characters.
                return "";
            } else {
                // split ignores a trailing dot, so every part is a non-empty digit string and
                // parseInt cannot fail. "256" passes the pattern but is rejected here.
                String[] splits = resultingTxt.split("\\.");
                for (String split : splits) {
                    if (Integer.parseInt(split) > 255) {
                        return "";
                    }
                }
            }
        }
        // null keeps the inserted characters as typed.
        return null;
    }
}
