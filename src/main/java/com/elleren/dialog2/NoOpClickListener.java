/*
 * A stateless dialog click listener that does nothing, shared through one static instance.
 */
package com.elleren.dialog2;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener noOpClickListener = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    /**
     * The private constructor keeps the shared instance as the only one.
     */
    private NoOpClickListener() {
    }
}
