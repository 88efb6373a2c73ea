/*
 * Stateless click listener that ignores every click; the private constructor makes INSTANCE the
 * only copy.
 */
package com.elleren.dialog;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {
    public static final IgnoreClickListener INSTANCE = new IgnoreClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    private IgnoreClickListener() {}
}
