/*
 * Singleton that shows and hides at most one tooltip per provider. Both methods synchronize on the
 * single instance. show needs a ToolTipRelativeLayout with id tooltip_layout in the activity, and
 * it records the created view on the provider so that a later hide can remove it.
 */
package com.elleren.tooltip;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.elleren.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public enum ToolTipManager {
	INSTANCE;

	/**
	 * Does nothing if the provider has no tooltip. Clearing the field lets a later show create a
	 * new one.
	 */
	public synchronized void hide(ToolTipProvider provider) {
		ToolTipView toolTip = provider.getToolTip();
		if (toolTip != null) {
			toolTip.remove();
			provider.setToolTip(null);
		}
	}

	public synchronized void show(Activity activity, View anchorPoint, ToolTipProvider provider) {
		// already showing tooltip for that view
		if (provider.getToolTip() != null) {
			return;
		}
		ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) activity.findViewById(R.id.tooltip_layout);
		// A RuntimeException is thrown when the activity's layout lacks the tooltip container.
		if (toolTipRelativeLayout == null) {
			throw new RuntimeException("There is no ToolTipRelativeLayout within the current layout in which to place a ToolTip");
		}

		View contentView = provider.createView(activity);
		ToolTip config = new ToolTip();

		// The tooltip is dark gray, has a shadow, is not animated, and holds the provider's view.
		config.withColor(Color.DKGRAY);
		config.withShadow();
		config.withContentView(contentView);
		config.withAnimationType(ToolTip.AnimationType.NONE);

		ToolTipView toolTip = new ToolTipView(toolTipRelativeLayout.getContext());
		toolTip.setToolTip(config, anchorPoint);
		toolTipRelativeLayout.addView(toolTip);
		// Storing the view enables both the duplicate check in show and removal in hide.
		provider.setToolTip(toolTip);
	}
}
