/*
 * Do-nothing button listener; because the constructor is private, every caller shares the single
 * INSTANCE.
 */
package com.elleren.dialog;

import android.content.DialogInterface;

public final class EmptyClickListener2 implements DialogInterface.OnClickListener {
    public static final EmptyClickListener2 INSTANCE = new EmptyClickListener2();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

    private EmptyClickListener2() {}
}
