/*
 * Shared click listener whose onClick does nothing; the private constructor leaves INSTANCE as the
 * only object.
 */
package com.elleren.dialog;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    private DismissClickListener() {}
}
