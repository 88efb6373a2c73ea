/*
 * Runnable singleton that shows a short "auto save" toast through the application context; run it
 * on a thread with a Looper, such as the main thread.
 */
package com.elleren.session;

import android.widget.Toast;

import com.elleren.ElleRenApplication;

public final class AutoSaveToast implements Runnable {

    public static final AutoSaveToast INSTANCE = new AutoSaveToast();

    @Override
    public final void run() {
        Toast.makeText(ElleRenApplication.getAppContext().getApplicationContext(), "auto save", Toast.LENGTH_SHORT).show();
    }

    private AutoSaveToast() {
    }
}
