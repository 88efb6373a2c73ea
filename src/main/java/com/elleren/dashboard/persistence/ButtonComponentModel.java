/*
 * Holds the saved settings of a dashboard button: an action, a main colour, a file path and custom
 * text, on top of the shared layout fields. getComponent turns the model into an editor component,
 * and the copy constructor clones it through the base.
 */
package com.elleren.dashboard.persistence;

import com.elleren.dashboard.action.DashboardAction;
import com.elleren.dashboard.button.ButtonComponentEditor;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.ecu.provider.ComponentContext;

public class ButtonComponentModel extends ComponentModelBase {
	private String filePath;
	private int mainButtonColour;
	private DashboardAction action;
	private String customButtonText;

	public ButtonComponentModel() {
	}

	public DashboardAction getAction() {
		return action;
	}

	@Override
	public GaugeBase getComponent(ComponentContext context) {
		return new ButtonComponentEditor(this);
	}

	public String getCustomButtonText() {
		return customButtonText;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getMainButtonColour() {
		return mainButtonColour;
	}

	public void setAction(DashboardAction action) {
		this.action = action;
	}

	public void setCustomButtonText(String customButtonText) {
		this.customButtonText = customButtonText;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setMainButtonColour(int mainButtonColour) {
		this.mainButtonColour = mainButtonColour;
	}

	public ButtonComponentModel(ButtonComponentModel copy) {
		super(copy);
		// The action is shared by reference with the original, while the base part gets its own
		// offset position and copied lists.
		this.action = copy.action;
		this.mainButtonColour = copy.mainButtonColour;
		this.filePath = copy.filePath;
		this.customButtonText = copy.customButtonText;
	}
}
