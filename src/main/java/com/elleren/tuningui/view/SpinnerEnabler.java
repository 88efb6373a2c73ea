/*
 * Listener for a dropdown row. The label always takes the new active state, while the spinner
 * changes only when the controller is not hidden, so a hidden member's spinner keeps its last
 * state.
 */
package com.elleren.tuningui.view;

import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.MemberListener;

public final class SpinnerEnabler implements MemberListener {
	public final DialogMember controller;
	public final Spinner spinner;
	public final TextView labelView;

	@Override
	public final void onChanged(boolean active) {
		if (!controller.isHidden()) {
			spinner.setEnabled(active);
		}
		labelView.setEnabled(active);
	}

	public SpinnerEnabler(DialogMember controller, Spinner spinner, TextView labelView) {
		this.controller = controller;
		this.spinner = spinner;
		this.labelView = labelView;
	}
}
