package com.elleren.dialog;

import android.content.DialogInterface;

/**
 * Shared stateless instance; a click leads to no further action.
 */
public final class QuietClickListener implements DialogInterface.OnClickListener {
    public static final QuietClickListener INSTANCE = new QuietClickListener();

    private QuietClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
