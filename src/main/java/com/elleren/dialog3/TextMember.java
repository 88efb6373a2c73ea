package com.elleren.dialog3;

public class TextMember extends DialogMember {
	/**
	 * Only the label is kept. The other arguments are not stored.
	 */
	public TextMember(String id, String label, String classname, String valueReference, int visibiliy) {
		setLabel(label);
	}
}
