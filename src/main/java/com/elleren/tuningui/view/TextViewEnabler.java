/*
 * Listener for a text value row. The label always follows the active state; the value view follows
 * it only while the controller is not hidden, so a hidden member's value keeps its last state.
 */
package com.elleren.tuningui.view;

import android.widget.TextView;

import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.MemberListener;

public final class TextViewEnabler implements MemberListener {
	public final DialogMember controller;
	public final TextView valueView;
	public final TextView labelView;

	@Override
	public final void onChanged(boolean active) {
		if (!controller.isHidden()) {
			valueView.setEnabled(active);
		}
		labelView.setEnabled(active);
	}

	public TextViewEnabler(DialogMember controller, TextView valueView, TextView labelView) {
		this.controller = controller;
		this.valueView = valueView;
		this.labelView = labelView;
	}
}
