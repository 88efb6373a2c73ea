/*
 * Builds a panel from a list of members. Only the recognised member types are copied, in their
 * input order. Any other type is logged as a warning and dropped. The panel then records whether
 * it is complete.
 */
package com.elleren.dialog3;

import android.util.Log;

import java.util.List;

public class DialogPanel extends DialogContainer {
	private boolean complete;

	public DialogPanel(String title, String description, String kind, List<DialogMember> inputMembers) {
		super(title, description, kind);

		// The instanceof checks run in order, so a member that matches several types is handled by
		// the first matching branch.
		for (DialogMember member : inputMembers) {

			if (member instanceof FieldItem) {
				FieldItem field = (FieldItem) member;
				members.add(field);
			} else if (member instanceof TableRefItem) {
				TableRefItem ref = (TableRefItem) member;
				members.add(ref);
			} else if (member instanceof CloseButtonMember) {
				CloseButtonMember close = (CloseButtonMember) member;
				members.add(close);
			} else if (member instanceof OrientedItem) {
				OrientedItem oriented = (OrientedItem) member;
				members.add(oriented);
			} else if (member instanceof ListItem) {
				ListItem listItem = (ListItem) member;
				members.add(listItem);
			} else if (member instanceof ItemListHolder) {
				ItemListHolder holder = (ItemListHolder) member;
				members.add(holder);
			} else if (member instanceof EcuRefItem) {
				EcuRefItem ecuRefItem = (EcuRefItem) member;
				members.add(ecuRefItem);
			} else if (member instanceof TextMember) {
				TextMember text = (TextMember) member;
				members.add(text);
			} else {
				Log.w("Dialog", "Got invalid instance of a dialog member");
			}
		}

		// Calculate 'completeness'
		complete = true;
		// A panel is complete when every FieldItem it kept reports isNoControl. That includes a
		// panel with no FieldItems at all.
		for (DialogMember member : members) {
			if (member instanceof FieldItem) {
				if (!((FieldItem) member).isNoControl()) {
					complete = false;
					break;
				}
			}
		}
	}

	public boolean isComplete() {
		return complete;
	}
}
