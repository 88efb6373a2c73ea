/*
 * A shared, stateless dialog button listener that ends the whole process with status zero,
 * whichever button was pressed.
 */
package com.elleren.fragment;

import android.content.DialogInterface;

public final class ExitOnClickListener implements DialogInterface.OnClickListener {
    public static final ExitOnClickListener INSTANCE = new ExitOnClickListener();

    private ExitOnClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
