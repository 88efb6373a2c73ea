/*
 * Wraps one private SharedPreferences store as static helpers keyed mostly by string resource IDs,
 * which are turned into key text through the application context. Every accessor first calls
 * ensureOpen, which opens the store and a single shared editor on first use; all writes reuse that
 * editor and commit at once. initDefaults fills in a fresh store and caches the warnings flag that
 * isWarningsEnabled returns. Keyed getters fall back to false, 0 or null when a key is missing,
 * and the raw variants take literal key strings.
 */
package com.elleren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.elleren.log.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public enum AppPreferences
{
    INSTANCE;

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * In-memory copy of the warnings setting, loaded by initDefaults; setWarningsEnabled changes
     * only this copy, never the stored value.
     */
    private static boolean warningsEnabled;

    /**
     * Opening is keyed on the editor alone: if the store comes back null the editor stays null, so
     * the next call tries to open again.
     */
    private static void ensureOpen()
    {
        if (editor != null)
            return;

        // Get shared preferences
        prefs = ElleRenApplication.getAppContext().getSharedPreferences("msdroidprefs", Context.MODE_PRIVATE);
        // Open editor
        editor = (prefs != null) ? prefs.edit() : null;
    }

    public static void initDefaults()
    {
        ensureOpen();

        final Resources res = ElleRenApplication.getAppContext().getResources();

        // A missing fuel algorithm key marks a fresh store, and all listed defaults are written
        // together. These puts and the warnings default below are committed once both are written.
        if (prefs.getString(res.getString(R.string.prefkey_fuel_algorithm), null) == null)
        {
            // Each list default is the first entry of its value array, for example
            // fuelListValues[0].
            editor.putString(res.getString(R.string.prefkey_fuel_algorithm), res.getStringArray(R.array.fuelListValues)[0]);
            editor.putBoolean(res.getString(R.string.prefkey_temp_units), true);
            editor.putBoolean(res.getString(R.string.prefkey_pressure_units), true);
            editor.putString(res.getString(R.string.prefkey_lambda_type_ms1), res.getStringArray(R.array.lambdaListValues)[0]);
            editor.putString(res.getString(R.string.prefkey_idle_control_ms2), res.getStringArray(R.array.idleListValues)[0]);
            editor.putString(res.getString(R.string.prefkey_map_sensor_ms1), res.getStringArray(R.array.mapListValues)[0]);
            editor.putInt(res.getString(R.string.prefkey_graph_divisions), 1);
            editor.putBoolean(res.getString(R.string.prefkey_hide_status_bar_in_landscape), true);
            // The framerate cap is stored as the string "0", not as an int, so it has to be read
            // back with getString.
            editor.putString(res.getString(R.string.prefkey_framerate_cap), String.valueOf(0));
        }

        // Presence is tested through getAll because getBoolean returns false for a missing key and
        // cannot tell an absent key from a stored false.
        if (!prefs.getAll().containsKey(AppPreferences.resolveKey(R.string.prefkey_show_warnings)))
        {
            editor.putBoolean(AppPreferences.resolveKey(R.string.prefkey_show_warnings), true);
            warningsEnabled = true;
        }
        else
        {
            warningsEnabled = AppPreferences.getBoolean(R.string.prefkey_show_warnings);
        }
        // One commit covers both the fresh-store defaults and a newly written warnings default.
        editor.commit();

        // Initialise default preferences
        PreferenceManager.setDefaultValues(ElleRenApplication.getAppContext(), "msdroidprefs", Context.MODE_PRIVATE, R.xml.app_settings, false);
    }

    public static void setWarningsEnabled(boolean on)
    {
        warningsEnabled = on;
    }

    public static boolean isWarningsEnabled()
    {
        return warningsEnabled;
    }

    /**
     * Needs the application context that ElleRenApplication.onCreate sets, so it cannot be used
     * before that point.
     */
    private static String resolveKey(int resource_id)
    {
        return ElleRenApplication.getAppContext().getResources().getString(resource_id);
    }

    public static void putBoolean(int key_id, boolean value)
    {
        ensureOpen();
        editor.putBoolean(resolveKey(key_id), value);
        editor.commit();
    }

    public static void putString(int key_id, String value)
    {
        ensureOpen();
        editor.putString(resolveKey(key_id), value);
        editor.commit();
    }

    /**
     * Instance method, so callers reach it through INSTANCE; the key is used exactly as given,
     * without resource lookup.
     */
    public void putRawString(String key, String value)
    {
        ensureOpen();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(int key_id, int value)
    {
        ensureOpen();
        editor.putInt(resolveKey(key_id), value);
        editor.commit();
    }

    /**
     * A missing key reads as false, the same as getRawBoolean; use getBooleanOrDefault to choose a
     * different fallback.
     */
    public static boolean getBoolean(int key_id)
    {
        ensureOpen();
        return prefs.getBoolean(resolveKey(key_id), false);
    }

    public static boolean getBooleanOrDefault(int key_id, boolean _default)
    {
        ensureOpen();
        return prefs.getBoolean(resolveKey(key_id), _default);
    }

    public static int getInt(int key_id)
    {
        ensureOpen();
        return prefs.getInt(resolveKey(key_id), 0);
    }

    /**
     * Returns null for a missing key, which is the same test initDefaults uses to spot a fresh
     * store.
     */
    public static String getString(int key_id)
    {
        ensureOpen();
        return prefs.getString(resolveKey(key_id), null);
    }

    public static String getRawString(final String key)
    {
        ensureOpen();
        return prefs.getString(key, null);
    }

    public static boolean getRawBoolean(final String key)
    {
        ensureOpen();
        return prefs.getBoolean(key, false);
    }

    public static boolean containsKey(final String key)
    {
        ensureOpen();
        return prefs.contains(key);
    }

    /**
     * Register the given listener.
     * 
     * @param listener
     *            Listener to register
     */
    public static void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference or the callbacks may stop.
        ensureOpen();
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        ensureOpen();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * @return a map containing all preferences whose key starts with "ecu_setting_"
     */
    public Map<String, String> getEcuSettings()
    {
        // Reads prefs without calling ensureOpen, so the store must already have been opened by an
        // earlier call. Values of any type are turned into text, so a stored boolean true becomes
        // "true".
        final Map<String, ?> settings = prefs.getAll();
        final Map<String, String> results = new HashMap<>();
        for (final Map.Entry<String, ?> entry : settings.entrySet())
        {
            if (entry.getKey().startsWith("ecu_setting_"))
            {
                results.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return results;
    }

    void logAllPreferences()
    {
        ensureOpen();
        // Keys are sorted with a TreeSet so they are logged in alphabetical order. Each pair goes
        // to the debug log and also to the crash reporter as a custom key with the
        // "AppPreference:" prefix.
        final Map<String, ?> prefsMap = (prefs != null) ? prefs.getAll() : Collections.<String, String> emptyMap();
        for (final String pref : (prefsMap != null) ? new TreeSet<>(prefsMap.keySet()) : Collections.<String> emptySet())
        {
            final String key = "AppPreference:" + pref;
            final String value = prefsMap.get(pref).toString();
            final String line = key + ":" + value;

            DebugLog.debug(line);
            CrashLogger.setKey(key, value);
        }
    }

}
