/*
 * Starts or stops the MQTT connection when a Boolean preference flips, treating any non-Boolean
 * value as off.
 */
package com.elleren.activity;

import android.preference.Preference;

import com.elleren.ElleRenApplication;
import com.elleren.comms.service.MqttManager;

public final class CommsPreferenceListener implements Preference.OnPreferenceChangeListener {
  public static final CommsPreferenceListener INSTANCE = new CommsPreferenceListener();

  private CommsPreferenceListener() {}

  @Override
  public final boolean onPreferenceChange(Preference property, Object newValue) {
    boolean enabled;
    if (newValue instanceof Boolean) {
      enabled = (Boolean)newValue;
    } else {
      enabled = false;
    }

    if (enabled) {
      MqttManager manager = MqttManager.INSTANCE;
      // Setup runs on the application executor rather than the calling thread; the disconnect
      // below runs directly on the caller.
      ElleRenApplication.getExecutor().submit(() -> {
         MqttManager.setUpMqtt(manager);
      });
    } else {
      MqttManager mqttManager = MqttManager.INSTANCE;
      mqttManager.disconnect();
    }

    // True lets the preference store the value.
    return true;
  }
}
