/*
 * Decline handler for the share-usage dialog: stores the preference as false, disables Analytics
 * and records refused consent.
 */
package com.elleren.activity;

import android.content.DialogInterface;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.analytics.Analytics;

public final class ShareUsageDeclineListener implements DialogInterface.OnClickListener {
    public static final ShareUsageDeclineListener INSTANCE = new ShareUsageDeclineListener();

    private ShareUsageDeclineListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        AppPreferences.putBoolean(R.string.prefkey_share_usage, false);
        Analytics analytics = Analytics.INSTANCE;
        analytics.setEnabled(false);
        analytics.logConsent(false);
        // Unlike dismiss(), cancel() also fires any cancel listener set on the dialog before it
        // closes.
        dialog.cancel();
    }
}
