package com.elleren.tuningui.state;

/**
 * Remembers the dialog and page last chosen on the tuning screen.
 */
public enum TuningSelection {
	INSTANCE;

	private String dialogName;
	private String pageName;

	public void setSelection(String dialogName, String pageName) {
		this.dialogName = dialogName;
		this.pageName = pageName;
	}
}
