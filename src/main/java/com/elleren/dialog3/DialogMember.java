/*
 * Base type for every dialog element. It holds a normalised label, a hidden flag, and an optional
 * compiled expression whose value makes the member active or inactive. notifyListener sends that
 * active state to a single listener.
 */
package com.elleren.dialog3;

import com.elleren.expression.ExpressionEvaluator;

public abstract class DialogMember {
	protected ExpressionEvaluator model;
	private String label;
	private boolean hidden = false;
	private MemberListener listener = null;

	public boolean isHeader() {
		return false;
	}

	/**
	 * Nothing is sent unless both an expression and a listener are set.
	 */
	public void notifyListener() {
		if (model != null && listener != null) {
			listener.onChanged(isActive());
		}
	}

	public String getLabel() {
		return label;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isActive() {
		// With no expression the member is always active. Otherwise any nonzero value counts as
		// active, including negative values.
		return model == null || model.evaluateFloat() != 0;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setLabel(String label) {
		// "." and labels made only of whitespace become "". Other labels are kept untrimmed. A
		// null label throws a NullPointerException.
		this.label = label.equals(".") ? "" : label.trim().isEmpty() ? "" : label;
	}

	public void setListener(MemberListener listener) {
		this.listener = listener;
	}
}
