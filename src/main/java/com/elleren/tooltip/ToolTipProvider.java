/*
 * Base for tooltip content. Subclasses build the view, and ToolTipManager stores the tooltip
 * currently shown here, null when hidden.
 */
package com.elleren.tooltip;

import android.content.Context;
import android.view.View;

import com.nhaarman.supertooltips.ToolTipView;

public abstract class ToolTipProvider {

	private ToolTipView toolTip;

	public abstract View createView(Context context);

	ToolTipView getToolTip() {
		return toolTip;
	}

	void setToolTip(ToolTipView toolTip) {
		this.toolTip = toolTip;
	}
}
