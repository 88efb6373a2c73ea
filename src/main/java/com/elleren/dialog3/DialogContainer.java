/*
 * Base for titled dialog containers that hold an ordered list of members. The single kind string
 * is read two ways: as a ContainerKind name and as an integer index. Subclasses fill the protected
 * member list.
 */
package com.elleren.dialog3;

import com.elleren.util.LabelCorrector;

import java.util.ArrayList;
import java.util.Locale;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class DialogContainer {
	private final ContainerKind kind;
	protected ArrayList<DialogMember> members;
	private String title;
	private String description;
	private int index;

	public DialogContainer(String title, String description, String kind) {
		this.title = title;
		if (description != null) {
			// Only the constructor passes the description through fixTypos. setDescription stores
			// its argument unchanged.
			this.description = LabelCorrector.fixTypos(description);
		}

		// The kind is parsed twice. For example, "xAxis" gives XAXIS with index -1, "3" gives
		// UNDEFINED with index 3, and null gives UNDEFINED with index -1.
		ContainerKind inputKind = ContainerKind.fromName(kind);
		this.kind = inputKind != null ? inputKind : ContainerKind.UNDEFINED;
		try {
			index = Integer.parseInt(kind);
		} catch (NumberFormatException e) {
			index = -1;
		}
		members = new ArrayList<>();
	}


	public ArrayList<DialogMember> getMembers() {
		return members;
	}

	public String getTitle() {
		return title;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the first TableRefItem whose name equals s, skipping members of other types, or null
	 * when there is none.
	 */
	public TableRefItem findMember(String s) {
		for (DialogMember member : members) {
			if (member instanceof TableRefItem) {
				if (((TableRefItem)member).getName().equals(s)) {
					return (TableRefItem) member;
				}
			}
		}
		return null;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * DialogRegistry.linkPanelMembers only processes containers for which this returns true, and
	 * this base class never does.
	 */
	public boolean isCollapsible() {
		return false;
	}

	public boolean isXAxis() {
		return kind == ContainerKind.XAXIS;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public enum ContainerKind {
		UNDEFINED,
		XAXIS,
		YAXIS,
		CARD,
		BORDER;

		private static final Map<String, ContainerKind> byName = new HashMap<>();

		static {
			for (ContainerKind type : EnumSet.allOf(ContainerKind.class)) {
				byName.put(type.name(), type);
			}
		}

		public static ContainerKind fromName(String name) {
			// The name is upper-cased with Locale.US, so lookup ignores case and does not depend
			// on the device locale.
			return name == null ? null : byName.get(name.toUpperCase(Locale.US));
		}
	}
}
