/*
 * Shows the app settings stored in the msdroidprefs preference file and then adjusts some of its
 * entries. Two entries are enabled or disabled from current app state, and two checkboxes get
 * change listeners.
 */
package com.elleren.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.elleren.DebugOverride;
import com.elleren.R;
import com.elleren.burst.UsbConnectionManager;

public class AppSettingsActivity extends ElleRenPreferenceActivityBase
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before addPreferencesFromResource, so the inflated preferences read and
        // write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("msdroidprefs");
        addPreferencesFromResource(R.xml.app_settings);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        final Resources resources = getResources();

        {
            // Engine tracking option is only enabled with debug override
            final Preference preference = preferenceScreen.findPreference(resources.getString(R.string.prefkey_engine_tracking));
            preference.setEnabled(DebugOverride.isDebugEnabled());
        }

        {
            // USB baud rate option is only enabled when it can be selected
            ListPreference preference = (ListPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_usb_baud_rate));
            preference.setEnabled(UsbConnectionManager.INSTANCE.isBaudRateSelectable());
        }

        {
            // Each key must exist in app_settings: findPreference returns null for an unknown key,
            // and the call on the next line would then throw.
            CheckBoxPreference preference = (CheckBoxPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_share_usage));
            preference.setOnPreferenceChangeListener(AnalyticsPreferenceListener.INSTANCE);
        }

        {
            CheckBoxPreference preference = (CheckBoxPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_show_warnings));
            // This checkbox gets a different listener object from the share-usage checkbox above.
            preference.setOnPreferenceChangeListener(AnalyticsPreferenceChangeListener.INSTANCE);
        }
    }
}
