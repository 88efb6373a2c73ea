/*
 * Stateless do-nothing click listener, shared through INSTANCE because the private constructor
 * blocks other instances.
 */
package com.elleren.dialog;

import android.content.DialogInterface;

public final class NoopClickListener implements DialogInterface.OnClickListener {
    public static final NoopClickListener INSTANCE = new NoopClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    private NoopClickListener() {}
}
