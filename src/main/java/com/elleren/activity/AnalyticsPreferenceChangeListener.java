/*
 * Shared listener for a boolean preference: each Boolean new value is logged to analytics and then
 * written as the warnings-enabled preference.
 */
package com.elleren.activity;

import android.preference.Preference;

import com.elleren.AppPreferences;
import com.elleren.analytics.Analytics;

public final class AnalyticsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public static final AnalyticsPreferenceChangeListener INSTANCE = new AnalyticsPreferenceChangeListener();

    private AnalyticsPreferenceChangeListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof Boolean) {
            boolean booleanValue = ((Boolean) newValue).booleanValue();
            Analytics.INSTANCE.logShowWarnings(booleanValue);
            AppPreferences.setWarningsEnabled(booleanValue);
        }
        // Returning true lets the preference store the value, including a non-Boolean one that
        // skipped the block above.
        return true;
    }
}
