/*
 * Shared, stateless click listener that does nothing, so the AlertDialog button it is attached to
 * just closes the dialog.
 */
package com.elleren.dialog;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    public static final EmptyClickListener INSTANCE = new EmptyClickListener();

    private EmptyClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
