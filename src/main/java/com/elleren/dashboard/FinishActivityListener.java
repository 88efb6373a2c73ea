/*
 * Dialog click listener that finishes the DashboardActivity it was built with, whichever dialog
 * button was clicked.
 */
package com.elleren.dashboard;

import android.content.DialogInterface;

public final class FinishActivityListener implements DialogInterface.OnClickListener {
	public final DashboardActivity activity;

	public FinishActivityListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int who) {
		activity.finish();

	}
}
