/*
 * Supplies one shared dialog button listener that cancels the dialog it is attached to when
 * clicked.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    public static final CancelListener instance = new CancelListener();

    private CancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.cancel();
    }
}
