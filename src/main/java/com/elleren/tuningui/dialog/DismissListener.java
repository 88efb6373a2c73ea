package com.elleren.tuningui.dialog;

import android.content.DialogInterface;

/**
 * Button listener that does nothing, so the dialog simply closes.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * Shared single instance; the private constructor keeps it the only one.
     */
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    private DismissListener() {
    }
}
