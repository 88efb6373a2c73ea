/*
 * Accept handler for the share-usage dialog, turning usage sharing on and recording consent.
 */
package com.elleren.activity;

import android.content.DialogInterface;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.analytics.Analytics;

public final class ShareUsageAcceptListener implements DialogInterface.OnClickListener {
    public static final ShareUsageAcceptListener INSTANCE = new ShareUsageAcceptListener();

    private ShareUsageAcceptListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both the stored preference and the live Analytics state are set, so the choice holds now
        // and is kept in preferences.
        AppPreferences.putBoolean(R.string.prefkey_share_usage, true);
        Analytics.INSTANCE.setEnabled(true);
        Analytics.INSTANCE.logConsent(true);
        dialog.dismiss();
    }
}
