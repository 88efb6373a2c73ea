package com.elleren.tuningui.view;

import android.widget.TextView;

import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.MemberListener;

public final class ControllerLabelEnabler implements MemberListener {
	public final DialogMember controller;
	public final TextView labelView;
	public final TextView valueView;

	@Override
	public final void onChanged(boolean active) {
		DialogMember anon = this.controller;
		TextView anon1 = this.labelView;
		TextView anon2 = this.valueView;
		// For a hidden controller only the label follows the active state. The value view keeps
		// its current enabled state.
		if (anon.isHidden()) {
			anon1.setEnabled(active);
		} else {
			anon1.setEnabled(active);
			anon2.setEnabled(active);
		}
	}

	public ControllerLabelEnabler(DialogMember controller, TextView labelView, TextView valueView) {
		this.controller = controller;
		this.labelView = labelView;
		this.valueView = valueView;
	}
}
