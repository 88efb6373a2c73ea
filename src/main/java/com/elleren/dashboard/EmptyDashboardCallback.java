package com.elleren.dashboard;

/**
 * Stateless singleton implementing the callback interface with no members of its own.
 */
public final class EmptyDashboardCallback implements com.example.android.trivialdrivesample.util.b.d_2 {

	public final static EmptyDashboardCallback instance = new EmptyDashboardCallback();

	private EmptyDashboardCallback() {
	}

}
