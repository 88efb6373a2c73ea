/*
 * Holds one CAN channel's name, label, index and enabled flag, and derives canName from the index.
 * The name-only constructor leaves the other fields at Java defaults.
 */
package com.elleren.ecu;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class CanChannel {
	private int index;
	private String label;
	private String name;
	private String canName;
	private boolean enabled;

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return label;
	}

	public String getCanName() {
		return canName;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public CanChannel(String name) {
		this.name = name;
	}

	private void formatCanName(int index) {
		// The index is zero-padded to two digits, so index 3 gives "CAN03". An index of 100 or
		// more just widens, giving "CAN100".
		canName = String.format("CAN%02d", index);
	}

	public CanChannel(String name, String label, int index, boolean enabled) {
		this.name = name;
		this.label = label;
		this.index = index;
		formatCanName(index);
		this.enabled = enabled;

		formatCanName(index);
	}
}
