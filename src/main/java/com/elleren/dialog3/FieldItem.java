/*
 * Models a dialog field: a label, an optional variable the field edits, and an optional compiled
 * visibility expression.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.VariableRef;
import com.elleren.util.LabelCorrector;

public class FieldItem extends DialogMember {
    private boolean hashPrefix;
	private boolean bangPrefix;
    private boolean noControl;
	private VariableRef control;

	public FieldItem(Controller ecu, String label, String value, boolean display) {
		this(ecu, label, value, null, display);
	}

	public VariableRef getControl() {
		return control;
	}

    public boolean isHashPrefix() {
        return hashPrefix;
    }

    public boolean isNoControl() {
        return noControl;
    }
    
	/**
	 * One leading ! or # is removed from the corrected label and recorded, so "#!x" becomes "!x"
	 * with hashPrefix set. A null value gives a field with no control, and the display flag goes
	 * straight to setHidden.
	 */
	public FieldItem(Controller ecu, String label, String value, String visible, boolean display) {
        hashPrefix = false;
        bangPrefix = false;
        noControl = false;
		setLabel(LabelCorrector.fixTypos(label));
		if (getLabel() != null && getLabel().length() > 0) {
			if (getLabel().charAt(0) == '!') {
				setLabel(getLabel().substring(1));
				bangPrefix = true;
			} else if (getLabel().charAt(0) == '#') {
				setLabel(getLabel().substring(1));
				hashPrefix = true;
			}
		}
		if (value == null) {
			noControl = true;
		} else {
			control = new VariableRef(value, null, ecu);
		}
		if (visible != null) {
			model = new ExpressionBuilder().compile(visible, ecu, null);
		}
		setHidden(display);
	}
}
