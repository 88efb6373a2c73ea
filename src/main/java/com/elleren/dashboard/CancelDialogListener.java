/*
 * A single shared click listener that cancels whichever dialog sent the click, no matter which
 * button was pressed.
 */
package com.elleren.dashboard;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {


	public final static CancelDialogListener instance = new CancelDialogListener();


	@Override
	public final void onClick(DialogInterface dialog, int unused) {
		dialog.cancel();
	}

	private CancelDialogListener() {
	}
}
