/*
 * The one shared instance of an IabHelper setup-finished listener; the private constructor
 * prevents any other instance.
 */
package com.elleren.dashboard;

public final class EmptyDashboardCallback implements com.example.android.trivialdrivesample.util.IabHelper.OnIabSetupFinishedListener {

	public final static EmptyDashboardCallback instance = new EmptyDashboardCallback();

	private EmptyDashboardCallback() {
	}

}
