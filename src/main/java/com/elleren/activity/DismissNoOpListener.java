/*
 * A shared do-nothing dialog click listener; FilePickerFragment passes it to setAdapter and then
 * replaces the list's item handler with its own.
 */
package com.elleren.activity;

import android.content.DialogInterface;

public final class DismissNoOpListener implements DialogInterface.OnClickListener {
    public static final DismissNoOpListener INSTANCE = new DismissNoOpListener();

    private DismissNoOpListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
