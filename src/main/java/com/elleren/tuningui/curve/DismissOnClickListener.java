/*
 * Stateless button listener that calls cancel on its dialog; callers use the single shared static
 * instance.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener {

	private DismissOnClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public static final DismissOnClickListener instance = new DismissOnClickListener();
}
