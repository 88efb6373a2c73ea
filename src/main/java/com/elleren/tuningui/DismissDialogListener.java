package com.elleren.tuningui;

import android.content.DialogInterface;

/**
 * Button listener that does nothing; the dialog closes by itself
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
	/**
	 * Shared stateless instance; the private constructor keeps it the only one.
	 */
	public static final DismissDialogListener INSTANCE = new DismissDialogListener();

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	private DismissDialogListener() {
	}
}
