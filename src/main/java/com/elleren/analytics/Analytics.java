/*
 * Sends app usage events to Firebase Analytics through a single enum instance. Each log method
 * checks the enabled flag, builds a parameter Bundle with EventBuilder, and passes it to
 * FirebaseAnalytics.logEvent under the lower-cased event type name. The flag starts false, so no
 * usage events go out until setEnabled(true) is called. Consent events are the exception and are
 * sent whatever the flag holds.
 */
package com.elleren.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elleren.ElleRenApplication;
import com.elleren.notification.ConnectionStatus;

public enum Analytics {
    /**
     * The single constant makes this an enum singleton; its constructor runs on first use of
     * INSTANCE.
     */
    INSTANCE;

    public enum EventType {
        MS_FIRMWARE, DRIVER_USED, CONNECTION_DURATION, LOGGING_DURATION, ECU_PARAM_CHANGE,
        UNKNOWN_SIG, READ_RATE, ANALYTICS_ALLOWED, ANALTYICS_DENIED, REMOTE_FIRMWARE_SUCCESS,
        REMOTE_FIRMWARE_FAIL, LOG_EMAILED, PRO_USER, SHOW_WARNINGS;

        @Override
        public String toString() {
            // Event names are the constant names in lower case, so MS_FIRMWARE is sent as
            // "ms_firmware".
            return name().toLowerCase();
        }
    }

    private final FirebaseAnalytics analytics;
    /**
     * Defaults to false and is only changed by setEnabled; every log method except logConsent
     * returns without sending while it is false.
     */
    private boolean enabled;

    Analytics() {
        // The FirebaseAnalytics instance is fetched once from the application context and reused
        // for every event.
        analytics = FirebaseAnalytics.getInstance(ElleRenApplication.getAppContext());
    }

    public void logFirmwareSignature(String signature) {
        if(enabled) {
            analytics.logEvent(EventType.MS_FIRMWARE.toString(), new EventBuilder()
                            .putString("Signature", signature)
                            .build());
        }
    }

    public void logRemoteFirmware(String signature, boolean success) {
        if(enabled) {
            if (success) {
                analytics.logEvent(EventType.REMOTE_FIRMWARE_SUCCESS.toString(), new EventBuilder()
                                .putString("Signature", signature)
                                .build());
            } else {
                analytics.logEvent(EventType.REMOTE_FIRMWARE_FAIL.toString(), new EventBuilder()
                                .putString("Signature", signature)
                                .build());
            }
        }
    }

    public void logLoggingDuration(long duration_ms) {
        if(enabled) {
            // The data store is cast to ConnectionStatus, and its progress text is read as the
            // current read rate.
            String readRate = ((ConnectionStatus) ElleRenApplication.getDataStore()).getProgressText();
            long rate;
            try {
                // The rate is scaled by ten and truncated, so the text "12.57" becomes 125; text
                // that is not a number is sent as 0.
                rate = (long) (10 * Float.parseFloat(readRate));
            } catch(NumberFormatException ignored) {
                rate = 0;
            }

            analytics.logEvent(EventType.LOGGING_DURATION.toString(), new EventBuilder()
                            .putNumber("Duration_ms", duration_ms)
                            .putNumber("Rate", rate)
                            .build());
        }
    }

    public void logDriverUsed(String driverName) {
        if(enabled) {
            analytics.logEvent(EventType.DRIVER_USED.toString(), new EventBuilder()
                            .putString("Driver", driverName)
                            .build());
        }
    }

    public void logLogEmailed() {
        if(enabled) {
            analytics.logEvent(EventType.LOG_EMAILED.toString(), new EventBuilder().build());
        }
    }

    public void logProUser(boolean isPro) {
        if(enabled) {
            // Booleans are sent as numbers, 1 for true and 0 for false.
            analytics.logEvent(EventType.PRO_USER.toString(), new EventBuilder()
                            .putNumber("Pro_User", isPro ? 1 : 0)
                            .build());
        }
    }

    public void logConsent(boolean consentGranted) {
        // This is not gated by enabled, so the user's choice is recorded even when it is a refusal
        // and logging is off.
        if(consentGranted) {
            analytics.logEvent(EventType.ANALYTICS_ALLOWED.toString(), new EventBuilder().build());
        } else {
            analytics.logEvent(EventType.ANALTYICS_DENIED.toString(), new EventBuilder().build());
        }
    }

    public void logShowWarnings(boolean showing) {
        if(enabled) {
            analytics.logEvent(EventType.SHOW_WARNINGS.toString(), new EventBuilder()
                            .putNumber("ShowWarnings", showing ? 1 : 0)
                            .build());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    static class EventBuilder {
        /**
         * build hands out this same Bundle rather than a copy, and each log method creates a fresh
         * builder for each event.
         */
        private final Bundle bundle;

        EventBuilder() {
            bundle = new Bundle();
        }

        Bundle build() {
            return bundle;
        }

        EventBuilder putNumber(String key, long number) {
            bundle.putLong(key, number);
            return this;
        }

        EventBuilder putString(String key, String value) {
            bundle.putString(key, value);
            return this;
        }
    }
}
