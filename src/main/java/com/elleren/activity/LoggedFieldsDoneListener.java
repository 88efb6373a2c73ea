/*
 * On Done, closes the logged-fields screen and reloads the current project's settings from
 * preferences.
 */
package com.elleren.activity;

import android.view.View;

import com.elleren.ElleRenApplication;

public final class LoggedFieldsDoneListener implements View.OnClickListener {
    public final LoggedFieldsActivity activity;

    public LoggedFieldsDoneListener(LoggedFieldsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        // finish() only schedules the close, so the reload still runs.
        this.activity.finish();
        ElleRenApplication.getCurrentProject().settingsFromPrefs();
    }
}
