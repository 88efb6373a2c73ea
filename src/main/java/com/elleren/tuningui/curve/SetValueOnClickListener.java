/*
 * Parses the number typed into a dialog's text field and passes it to the table editor's
 * multiplySelection when the dialog's button is pressed.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;
import android.widget.EditText;

public final class SetValueOnClickListener implements DialogInterface.OnClickListener {

	public final TableEditorFragment.ButtonClickListener owner;
	public final EditText input;
	public SetValueOnClickListener(TableEditorFragment.ButtonClickListener owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TableEditorFragment.ButtonClickListener owner = this.owner;
		EditText input = this.input;

		// An unparseable or empty entry returns without touching the selection.
		float value;
		try {
			value = Float.parseFloat(input.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		TableEditorFragment.multiplySelection(owner.fragment, value);
	}
}
