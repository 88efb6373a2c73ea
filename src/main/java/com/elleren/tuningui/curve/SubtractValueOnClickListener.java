/*
 * Parses the number typed into a dialog's text field and subtracts it from the table editor's
 * selection by passing its negation to incrementSelection.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;
import android.widget.EditText;

public final class SubtractValueOnClickListener implements DialogInterface.OnClickListener {

	public final TableEditorFragment.ButtonClickListener owner;
	public final EditText input;
	public SubtractValueOnClickListener(TableEditorFragment.ButtonClickListener owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TableEditorFragment.ButtonClickListener owner = this.owner;
		EditText input = this.input;

		// Bad or empty input returns early, so nothing is subtracted.
		float value;
		try {
			value = Float.parseFloat(input.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		TableEditorFragment.incrementSelection(owner.fragment, -value);
	}
}
