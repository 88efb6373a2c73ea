/*
 * Supplies one shared dialog button listener that dismisses, rather than cancels, the dialog it
 * belongs to when clicked.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class CloseListener implements DialogInterface.OnClickListener {
    public static final CloseListener instance = new CloseListener();

    private CloseListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }
}
