/*
 * Shows advanced communication settings from the msdroidprefs file and keeps the summaries of two
 * delay values in step with them. Each delay has a numeric value and an auto checkbox. A
 * shared-preference listener reruns the matching summary update whenever either setting of a pair
 * changes. Summaries are written only while an ECU definition is loaded, and the MQTT enable
 * checkbox gets its own change listener.
 */
package com.elleren.activity;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.Controller;

public class CommsAdvancedSettingsActivity extends ElleRenPreferenceActivityBase
{
    private EditTextPreference writeDelayPreference;
    private CheckBoxPreference writeDelayAutoCheckbox;
    private EditTextPreference opchReadDelayPreference;
    private CheckBoxPreference opchReadDelayAutoCheckbox;


    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * passed inline could be garbage collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = ((sp, prefKey) -> {
        final Resources resources = getResources();
        if (prefKey.equals(resources.getString(R.string.prefkey_inter_write_delay_is_auto_selected)) ||
                prefKey.equals(resources.getString(R.string.prefkey_inter_write_delay_value))) {
            updateWriteDelaySummary();
        } else if (prefKey.equals(resources.getString(R.string.prefkey_inter_opch_read_delay_is_auto_selected)) ||
                prefKey.equals(resources.getString(R.string.prefkey_inter_opch_read_delay_value))) {
            updateOpchReadDelaySummary();
        }
    });

    /**
     * With auto selected, the summary always reads 0ms. Otherwise it shows the typed text, so a
     * value of 12 reads "12 ms".
     */
    private void updateOpchReadDelaySummary()
    {
        final Controller connectedEcu = ElleRenApplication.getEcuDefinition();

        // Without a loaded ECU definition, the summary is left as it was.
        if (connectedEcu != null)
        {
            if (opchReadDelayAutoCheckbox.isChecked())
            {
                opchReadDelayPreference.setSummary("Automatically set to 0ms");
            }
            else
            {
                opchReadDelayPreference.setSummary(opchReadDelayPreference.getText() + " ms");
            }
        }
    }

    private void updateWriteDelaySummary()
    {
        final Controller connectedEcu = ElleRenApplication.getEcuDefinition();
        if (connectedEcu != null)
        {
            if (writeDelayAutoCheckbox.isChecked())
            {
                // The auto value comes from the connected controller; for example, a controller
                // delay of 5 gives "Automatically set to 5ms".
                writeDelayPreference.setSummary("Automatically set to " + connectedEcu.getInterWriteDelay() + "ms");
            }
            else{
                writeDelayPreference.setSummary(writeDelayPreference.getText() + " ms");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesName("msdroidprefs");
        addPreferencesFromResource(R.xml.comms_advanced_settings);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final Resources resources = getResources();
        writeDelayPreference = (EditTextPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_inter_write_delay_value));
        writeDelayAutoCheckbox = (CheckBoxPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_inter_write_delay_is_auto_selected));
        opchReadDelayPreference = (EditTextPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_inter_opch_read_delay_value));
        opchReadDelayAutoCheckbox = (CheckBoxPreference) preferenceScreen.findPreference(resources.getString(R.string.prefkey_inter_opch_read_delay_is_auto_selected));
        // Both summaries are set once here, because the listener only reacts to later changes and
        // needs the four fields assigned above.
        updateWriteDelaySummary();
        updateOpchReadDelaySummary();

        // Prevent user from entering anything other than digits
        writeDelayPreference.getEditText().setKeyListener(DigitsKeyListener.getInstance());
        // DigitsKeyListener.getInstance() accepts only the digits 0 to 9, with no sign and no
        // decimal point.
        opchReadDelayPreference.getEditText().setKeyListener(DigitsKeyListener.getInstance());

        final Preference pref = preferenceScreen.findPreference(resources.getString(R.string.prefkey_mqtt_enable));
        pref.setOnPreferenceChangeListener(CommsPreferenceListener.INSTANCE);
    }
}
