/*
 * A single shared dismiss listener whose onDismiss does nothing, for dialogs that need a listener
 * but ignore dismissal.
 */
package com.elleren.dashboard;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {


	public final static DialogDismissListener instance = new DialogDismissListener();

	private DialogDismissListener() {		
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
	}
}
