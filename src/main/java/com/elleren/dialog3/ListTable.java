/*
 * A container that reports itself collapsible and starts with the given members. Its first
 * argument is only passed on to the superclass.
 */
package com.elleren.dialog3;

import java.util.List;

public class ListTable extends DialogContainer {
	public ListTable(String unused, String instruction, String subtitle, List<DialogMember> members) {
		super(unused, instruction, subtitle);
		this.members.addAll(members);
	}

	@Override
	public boolean isCollapsible() {
		return true;
	}
}
