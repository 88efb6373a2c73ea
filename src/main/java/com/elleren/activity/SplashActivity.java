/*
 * On start it fills in preference defaults and runs the application's start-up hook. It then
 * checks every permission in Permissions.PERMISSIONS. If all are held, it goes straight to the
 * dashboard. Otherwise a dialog that cannot be cancelled explains the need and leads to the system
 * request. The answer comes back in onRequestPermissionsResult, which checks again and either
 * opens the dashboard or shows PermissionsDialogFragment. Opening the dashboard always unlocks
 * file access first and then finishes this screen.
 */
package com.elleren.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.R;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.file_io.FileManager;
import com.elleren.fragment.PermissionsDialogFragment;

/**
 * The launcher: asks for the permissions in Permissions.PERMISSIONS, then opens the dashboard.
 * Without them the app cannot go on, and PermissionsDialogFragment exits.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are set before the start-up hook and before any screen opened from here can
        // read preferences.
        AppPreferences.initDefaults();
        ElleRenApplication.onStartupActivity();

        if (permissionsGranted()) {
            openDashboard();
        } else {
            // SplashPermissionClickListener asks for the permissions with request code 1.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.permissions_explanation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new SplashPermissionClickListener(this))
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code are ignored here.
        if (requestCode == 1) {
            // The code asks the system again rather than reading grantResults, so only the current
            // state of every permission decides.
            if (permissionsGranted()) {
                openDashboard();
            } else {
                new PermissionsDialogFragment().show(getSupportFragmentManager(), "permissions");
            }
        }
    }

    private boolean permissionsGranted() {
        for (String permission : Permissions.PERMISSIONS) {
            // Returns at the first permission not granted; an empty permission list counts as all
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openDashboard() {
        // Lets the start-up copy of the assets and the project load go on.
        FileManager.INSTANCE.unlockFileAccess();
        startActivity(new Intent(this, DashboardActivity.class));
        // Finishing removes the splash from the back stack, so Back on the dashboard does not
        // return here.
        finish();
    }
}
