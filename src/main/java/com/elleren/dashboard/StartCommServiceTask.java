/*
 * Runnable that starts CommService with an explicit Intent, using the held DashboardActivity as
 * both the Intent's context and the caller of startService.
 */
package com.elleren.dashboard;

import android.app.Activity;
import android.content.Intent;

import com.elleren.comms.service.CommService;

public final class StartCommServiceTask implements Runnable {
	public final DashboardActivity activity;

	public StartCommServiceTask(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Activity __ = this.activity;
		__.startService(new Intent(__, CommService.class));
	}
}
