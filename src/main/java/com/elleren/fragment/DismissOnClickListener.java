/*
 * A shared, stateless dialog button listener that dismisses whichever dialog reported the click;
 * the private constructor keeps INSTANCE as the only copy.
 */
package com.elleren.fragment;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    private DismissOnClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
