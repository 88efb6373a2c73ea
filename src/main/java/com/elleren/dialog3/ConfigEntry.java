/*
 * Holds one menu entry for a settings group: its key, a display label, a position index, and
 * optional visibility and enablement expressions compiled against the controller. The short
 * constructor builds an entry with index -1 and neither condition.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.ExpressionEvaluator;

public class ConfigEntry {

	private String name;

	private int index;

	private String label;

	private ExpressionEvaluator visibleCondition;

	private ExpressionEvaluator enabledCondition;

	public ConfigEntry(String name, String label) {
		this(null, name, label, -1, null, null);
	}

	public String getName() {
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * A missing condition counts as true. Otherwise any nonzero result of the compiled expression
	 * makes the entry visible.
	 */
	public boolean isVisible() {
		return visibleCondition == null || visibleCondition.evaluateFloat() != 0.0F;
	}

	public boolean isEnabled() {
		return enabledCondition == null  || enabledCondition.evaluateFloat() != 0.0F;
	}

	public ConfigEntry(Controller ecu, String name, String label, int index, String visible, String enabled) {
		this.name = name;
		// Ampersands are stripped from a given label. An unlabeled std_separator gets a dashed
		// line, and any other unlabeled entry gets an empty string.
		if (label != null) {
			this.label = label.replace("&", "");
		} else if (name.equalsIgnoreCase("std_separator")) {
			this.label = "-----";
		} else {
			this.label = "";
		}
		// Index 0 is stored as -1, the same value the short constructor passes, so both cases end
		// up equal.
		this.index = ((index == 0) ? -1 : index);
		if (visible != null) {
			visibleCondition = new ExpressionBuilder().compile(visible, ecu, null);
		}
		if (enabled != null) {
			enabledCondition = new ExpressionBuilder().compile(enabled, ecu, null);
		}
	}
}
