/*
 * A shared do-nothing dialog click listener; as a button listener it leaves closing the dialog to
 * AlertDialog's own button handling.
 */
package com.elleren.activity;

import android.content.DialogInterface;

public final class CancelNoOpListener implements DialogInterface.OnClickListener {
    public static final CancelNoOpListener INSTANCE = new CancelNoOpListener();

    private CancelNoOpListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
