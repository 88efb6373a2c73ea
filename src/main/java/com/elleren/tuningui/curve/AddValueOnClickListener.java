/*
 * Parses the number typed into a dialog's text field and adds it to the table editor's current
 * selection when the dialog's button is pressed.
 */
package com.elleren.tuningui.curve;

import android.content.DialogInterface;
import android.widget.EditText;

public final class AddValueOnClickListener implements DialogInterface.OnClickListener {

	public final TableEditorFragment.ButtonClickListener owner;
	public final EditText input;
	public AddValueOnClickListener(TableEditorFragment.ButtonClickListener owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TableEditorFragment.ButtonClickListener owner = this.owner;
		EditText input = this.input;

		// Text that does not parse as a float, including an empty field, ends the click silently
		// and leaves the selection unchanged.
		float value;
		try {
			value = Float.parseFloat(input.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		TableEditorFragment.incrementSelection(owner.fragment, value);
	}
}
