/*
 * Holds one dialog tab: a name that defaults to "main", a display title, the configuration entries
 * filled in by DialogRegistry, and an optional visibility expression compiled against the owning
 * controller.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.ExpressionEvaluator;

import java.util.ArrayList;

public class DialogTab {
	private final Controller owner;
	private String name;
	private String title;
	private ArrayList<ConfigEntry> members;
	private ExpressionEvaluator visibility;

	public DialogTab(Controller owner, String name, String label, String visibilityExpression) {
		if (label != null) {
			// Every "&" is stripped. For example, "&Engine" becomes "Engine".
			label = label.replace("&", "");
		}
		this.name = name;
		if (name == null) {
			this.name = "main";
		}
		this.title = label;
		members = new ArrayList<>();

		// Without an expression, isVisible always returns true.
		if (visibilityExpression != null) {
			ExpressionBuilder builder = new ExpressionBuilder();
			visibility = builder.compile(visibilityExpression, owner, null);
		}
		this.owner = owner;
	}

	public Controller getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public int getMemberCount() {
		return members.size();
	}

	/**
	 * Returns the live list, and DialogRegistry.addToLastTab appends entries through it.
	 */
	public ArrayList<ConfigEntry> getMembers() {
		return members;
	}

	/**
	 * Counts the entries whose isEnabled is true.
	 */
	public int countVisibleMembers() {
		int count = 0;
		for (ConfigEntry member : members) {
			if (member.isEnabled()) {
				count++;
			}
		}
		return count;
	}

	public boolean isVisible() {
		return visibility == null || visibility.evaluateFloat() != 0;
	}
}
