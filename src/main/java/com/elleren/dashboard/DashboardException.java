/*
 * Checked exception for dashboard failures that wraps either an underlying cause or a plain
 * message.
 */
package com.elleren.dashboard;

public class DashboardException extends Exception {
	public DashboardException(Throwable cause) {
		super(cause);
	}

	public DashboardException(String what) {
		super(what);
	}

}
