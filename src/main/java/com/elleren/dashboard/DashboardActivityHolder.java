/*
 * Keeps a fixed reference to a DashboardActivity and is typed as an IabHelper purchase-finished
 * listener.
 */
package com.elleren.dashboard;

public final class DashboardActivityHolder implements com.example.android.trivialdrivesample.util.IabHelper.OnIabPurchaseFinishedListener {
	public final DashboardActivity activity;

	public DashboardActivityHolder(DashboardActivity activity) {
		this.activity = activity;
	}
}
