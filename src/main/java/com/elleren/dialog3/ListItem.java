/*
 * A labeled dialog member that collects ScalarMap children in the order added. getChildren returns
 * the list itself, so changes to it affect the member.
 */
package com.elleren.dialog3;

import com.elleren.ecu.ScalarMap;

import java.util.ArrayList;

public class ListItem extends DialogMember {
	private final ArrayList<ScalarMap> children;

	public ListItem(String label)
	{
		children = new ArrayList<ScalarMap>();
		setLabel(label);
	}

	public void addChild(ScalarMap value) {
		children.add(value);
	}

	public ArrayList<ScalarMap> getChildren() {
		return children;
	}
}
