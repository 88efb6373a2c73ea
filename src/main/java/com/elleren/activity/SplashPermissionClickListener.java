/*
 * Dialog button listener that dismisses the dialog and then requests the permissions in
 * Permissions.PERMISSIONS for the splash activity.
 */
package com.elleren.activity;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.elleren.Permissions;

public final class SplashPermissionClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public SplashPermissionClickListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SplashActivity splashActivity = this.activity;
        dialogInterface.dismiss();
        // Request code 1 is what the activity's permission result callback receives to match this
        // request.
        ActivityCompat.requestPermissions(splashActivity, Permissions.PERMISSIONS, 1);
    }
}
