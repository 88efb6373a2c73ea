/*
 * Describes a dialog button that closes the dialog, tied to a key value looked up by name in the
 * owning controller. The close-mode text is matched without regard to case and becomes an integer
 * code. An optional validity expression is compiled into the inherited model, and that model
 * decides isActive.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.ecu.KeyValue;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.util.LabelCorrector;

public class CloseButtonMember extends DialogMember {
	private final Controller dialog;
	private String name;
	private int closeMode = 0;

	/**
	 * A null closeMode throws a NullPointerException, because equalsIgnoreCase is called on it.
	 */
	public CloseButtonMember(Controller dialog, String label, String buttonName, String validExpression, String closeMode) {
		this.name = buttonName;
		this.dialog = dialog;
		setLabel(LabelCorrector.fixTypos(label));
		// Text that matches none of the three names keeps the default code 0. For example,
		// "CLICKONCLOSEIFENABLED" becomes 2.
		if (closeMode.equalsIgnoreCase("clickOnClose")) {
			this.closeMode = 1;
		} else if (closeMode.equalsIgnoreCase("clickOnCloseIfEnabled")) {
			this.closeMode = 2;
		} else if (closeMode.equalsIgnoreCase("clickOnCloseIfDisabled")) {
			this.closeMode = 3;
		}
		if (validExpression != null) {
			ExpressionBuilder builder = new ExpressionBuilder();
			model = builder.compile(validExpression, dialog, null);
		}
	}

	/**
	 * The key value is looked up again on every call rather than cached, so it reflects the
	 * controller's current contents.
	 */
	public KeyValue getTarget() {
		return dialog.findKeyValue(name);
	}

	public int getCloseMode() {
		return closeMode;
	}

	public String getName() {
		return name;
	}
}
