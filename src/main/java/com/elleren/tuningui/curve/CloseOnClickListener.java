/*
 * Stateless button listener that cancels the dialog it is attached to; one static instance serves
 * every dialog.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class CloseOnClickListener implements DialogInterface.OnClickListener {

	private CloseOnClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public static final CloseOnClickListener instance = new CloseOnClickListener();
}
