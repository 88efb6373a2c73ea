/*
 * A dialog member bound to a named variable, with an optional visibility expression. The two
 * constructors differ only in whether that expression is compiled. setOrientation compares the
 * given text case-insensitively with each Orientation value's lowercase name.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.VariableRef;

public class OrientedItem extends DialogMember {
	private final VariableRef control;
	private String controlName;

	/**
	 * Each constant's toString returns the lowercase word that setOrientation compares against.
	 */
	public static enum Orientation {
		HORIZONTAL("horizontal"), VERTICAL("vertical");
		private final String value;

		private Orientation(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}

	public VariableRef getControl()
	{
		return control;
	}

	public String getControlName() {
		return controlName;
	}

	public void setOrientation(String orientation) {
		if (orientation != null) {
			for (Orientation c : Orientation.values()) {
				if (!orientation.equalsIgnoreCase(c.toString())) {
					continue;
				}
			}
		}
	}

	/**
	 * The name is kept as given, alongside the VariableRef built from it. A null visible leaves
	 * model as the superclass set it.
	 */
	public OrientedItem(Controller ecu, String label, String controlName, String orientation, String visible) {
		setLabel(label);
		this.controlName = controlName;
		setOrientation(orientation);
		control = new VariableRef(controlName, null, ecu);
		if (visible != null) {
			model = new ExpressionBuilder().compile(visible, ecu, null);
		}
	}

	public OrientedItem(Controller ecu, String label, String controlName, String orientation) {
		setLabel(label);
		this.controlName = controlName;
		setOrientation(orientation);
		control = new VariableRef(controlName, null, ecu);
	}
}
