package com.elleren.dialog;

import android.content.DialogInterface;

/**
 * Shared stateless instance; a click leads to no further action.
 */
public final class SilentClickListener implements DialogInterface.OnClickListener {
    public static final SilentClickListener INSTANCE = new SilentClickListener();

    private SilentClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
