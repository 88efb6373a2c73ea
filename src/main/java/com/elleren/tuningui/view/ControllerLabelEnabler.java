/*
 * Listener that keeps a form row's label and value views in step with a dialog member's active
 * state. While the controller is hidden only the label follows the change; otherwise both views
 * do.
 */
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
		if (controller.isHidden()) {
			labelView.setEnabled(active);
		} else {
			labelView.setEnabled(active);
			valueView.setEnabled(active);
		}
	}

	public ControllerLabelEnabler(DialogMember controller, TextView labelView, TextView valueView) {
		this.controller = controller;
		this.labelView = labelView;
		this.valueView = valueView;
	}
}
