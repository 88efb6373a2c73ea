package com.elleren.dialog3;

import java.util.ArrayList;
import java.util.List;

public class DialogBuilder {
	private String title = null;
	private String subtitle = null;
	private String key = null;
	private boolean grouped = false;
	private List<DialogMember> members = new ArrayList<>();

	public void addMember(DialogMember field) {
		members.add(field);
	}

	/**
	 * The builder is reset after each call, so it can build the next container. A container with
	 * both headers and plain members becomes a header list. The plain members are wrapped in one
	 * anonymous panel, which is appended after the headers.
	 */
	public DialogContainer build() {
		DialogContainer container;

		boolean containsData = false;
		boolean containsHeader = false;

		for (DialogMember member : members) {
			if (member.isHeader()) {
				containsHeader = true;
			} else {
				containsData = true;
			}
		}

		if (containsData && containsHeader) {
			// Seems like we have mixed items here:
			// a) create an "anonymous" panel for the top-level fields
			ArrayList<DialogMember> topMembers = new ArrayList<>();
			for (DialogMember member : members) {
				if (!member.isHeader()) {
					topMembers.add(member);
				}
			}

			// Remove the top members from our own list
			members.removeAll(topMembers);

			// Create the anonymous panel with the collected members
			DialogPanel anonymous = new DialogPanel("__anonymous_panel_from_fields", "", null, topMembers);
			TableRefItem tableRef = new TableRefItem(anonymous);

			// Add the anonymous panel to our member list
			members.add(tableRef);
		}

		// b) continue with the normal handling
		if (containsHeader) {
			container = new ListTable(title, subtitle, key, members);
		} else {
			container = new DialogPanel(title, subtitle, key, members);
		}

		title = null;
		subtitle = null;
		key = null;
		grouped = false;
		// A fresh list is assigned, so members added later do not reach the container just built.
		members = new ArrayList<>();

		return container;
	}

	public boolean hasMembers() {
		return !members.isEmpty();
	}

	public void markGrouped() {
		grouped = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
