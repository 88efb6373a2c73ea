/*
 * Top-level saved dashboard: an ordered list of component models plus background, snap grid,
 * lighting percentages and the width and height the layout was authored at. Components are
 * appended in order and the list is handed out live, so callers that edit it change the model.
 */
package com.elleren.dashboard.persistence;

import java.util.ArrayList;
import java.util.List;

public class DashboardModel {
	public enum BackgroundType {
		COLOUR, TILE_PATTERN, NONE;
	}

	/**
	 * The order of additions is kept; getComponents returns this list itself, not a copy.
	 */
	private final ArrayList<ComponentModelBase> components = new ArrayList<ComponentModelBase>();
	private String backgroundResource;
	private int backgroundColour;
	private int snapGridIntervalDip;
	private int authorWidth;
	private int authorHeight;
	private int lightSpotPercent = 50;
	private int lightGradientPercent = 75;
	private BackgroundType backgroundType;
	private final int version = 1;

	public void addComponent(ComponentModelBase component) {
		components.add(component);
	}

	public int getAuthorHeight() {
		return authorHeight;
	}

	public int getAuthorWidth() {
		return authorWidth;
	}

	public int getBackgroundColour() {
		// Forces the alpha byte to full, so a stored 0x00336699 reads back as 0xff336699 and the
		// background is always opaque.
		return backgroundColour | 0xff000000;
	}

	public String getBackgroundResource() {
		return backgroundResource;
	}

	public BackgroundType getBackgroundType() {
		// Data without a type defaults to COLOUR, and the default is written back so later reads
		// return it directly.
		if (backgroundType == null)
			backgroundType = BackgroundType.COLOUR;
		return backgroundType;
	}

	public List<ComponentModelBase> getComponents() {
		return components;
	}

	public int getLightGradientPercent() {
		return lightGradientPercent;
	}

	public int getLightSpotPercent() {
		return lightSpotPercent;
	}

	public int getSnapGridIntervalDip() {
		return snapGridIntervalDip;
	}

	public boolean isPortrait() {
		// A square layout counts as landscape, since equal sides give false.
		return authorHeight > authorWidth;
	}

	public void setAuthorHeight(int authorHeight) {
		this.authorHeight = authorHeight;
	}

	public void setAuthorWidth(int authorWidth) {
		this.authorWidth = authorWidth;
	}

	public void setBackgroundColour(int backgroundColour) {
		this.backgroundColour = backgroundColour;
	}

	public void setBackgroundResource(String backgroundResource) {
		this.backgroundResource = backgroundResource;
	}

	public void setBackgroundType(BackgroundType backgroundType) {
		this.backgroundType = backgroundType;
	}

	public void setLightGradientPercent(int lightGradientPercent) {
		this.lightGradientPercent = lightGradientPercent;
	}

	public void setLightSpotPercent(int lightSpotPercent) {
		this.lightSpotPercent = lightSpotPercent;
	}

	public void setSnapGridIntervalDip(int snapGridIntervalDip) {
		this.snapGridIntervalDip = snapGridIntervalDip;
	}

	public DashboardModel versionUpgrade() {
		return this;
	}
}
