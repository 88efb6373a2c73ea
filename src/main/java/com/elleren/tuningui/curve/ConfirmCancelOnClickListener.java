/*
 * Stateless button listener that cancels the dialog it belongs to, so any cancel listener on that
 * dialog still runs.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {

	private ConfirmCancelOnClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public static final ConfirmCancelOnClickListener instance = new ConfirmCancelOnClickListener();
}
