/*
 * Supplies one shared dialog button listener that dismisses its dialog when clicked; the
 * calibration dialog uses it for Cancel.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener instance = new DismissListener();

    private DismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }
}
