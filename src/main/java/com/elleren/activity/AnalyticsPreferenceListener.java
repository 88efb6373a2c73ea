/*
 * Forwards a changed Boolean preference value to Analytics.logConsent; one stateless instance is
 * shared.
 */
package com.elleren.activity;

import android.preference.Preference;

import com.elleren.analytics.Analytics;

public final class AnalyticsPreferenceListener implements Preference.OnPreferenceChangeListener {
  public static final AnalyticsPreferenceListener INSTANCE = new AnalyticsPreferenceListener();

  private AnalyticsPreferenceListener() {}

  @Override
  public final boolean onPreferenceChange(Preference property, Object newValue) {
    if (newValue instanceof Boolean) {
      Analytics analytics = Analytics.INSTANCE;
      analytics.logConsent((Boolean)newValue);
    }

    // Returning true lets the new value be stored, even when it was not a Boolean.
    return true;
  }
}
