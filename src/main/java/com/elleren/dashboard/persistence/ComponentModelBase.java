/*
 * Stores the placement, size, rotation, grid, renderer and text-position data common to every
 * dashboard component, and each subclass turns it into a displayable gauge through getComponent.
 * Position and size are kept in layout units and multiplied by a separate display scale on every
 * read, so one stored layout can be drawn at several screen sizes without being changed.
 * scaleActualDimensions instead rewrites the stored values. The copy constructor gives a duplicate
 * its own lists and text attributes.
 */
package com.elleren.dashboard.persistence;

import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.ecu.provider.ComponentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ComponentModelBase {
	public enum AspectRatioConstraint {
		NONE, SQUARE, PRESERVE, HORIZONTAL_RECT, VERTICAL_RECT

	}

	public enum RendererType {
		SVG
	}

	private String designResourceURI;
	private float xPos;
	private float yPos;
	private float width;
	private float height;
	private List<String> sourceVariableNames;
	private RendererType rendererType;
	/**
	 * Marked transient, so it is left out of serialized data.
	 */
	private transient float displayScale = 1.0f;
	private AspectRatioConstraint aspectRatioConstraint;
	private int columns;
	private int rows;
	private final Map<String, TextAttributes> textAttributesMap;
	/**
	 * Package-private so TextAttributes can read it when working out how a rotated text extends.
	 */
	int rotation;
	private final int version = 1;

	public AspectRatioConstraint getAspectRatioConstraint() {
		return aspectRatioConstraint;
	}

	public int getColumns() {
		return columns;
	}

	public abstract GaugeBase getComponent(ComponentContext context) throws DashboardException;

	public String getDesignResourceURI() {
		return designResourceURI;
	}

	/**
	 * Reads return the stored value times the display scale; e.g. a stored height of 100 with
	 * scale 1.5 gives 150. The setters store their argument unscaled.
	 */
	public float getHeight() {
		return height * displayScale;
	}

	public RendererType getRendererType() {
		return rendererType;
	}

	public int getRotation() {
		return rotation;
	}

	public int getRows() {
		return rows;
	}

	public List<String> getSourceVariableNames() {
		return sourceVariableNames;
	}

	public Map<String, TextAttributes> getTextAttributes() {
		return textAttributesMap;
	}

	public float getWidth() {
		return width * displayScale;
	}

	public float getxPos() {
		return xPos * displayScale;
	}

	public float getyPos() {
		return yPos * displayScale;
	}

	/**
	 * Rewrites the stored geometry, unlike scaleForDisplay; e.g. a width of 100 scaled by 0.5
	 * becomes 50 for every later read and save. Rows, columns and rotation are left as they are.
	 */
	public void scaleActualDimensions(float scaling) {
		width *= scaling;
		height *= scaling;
		xPos *= scaling;
		yPos *= scaling;
	}

	public void scaleForDisplay(float displayScale) {
		this.displayScale = displayScale;
	}

	public void setAspectRatioConstraint(AspectRatioConstraint aspectRatioConstraint) {
		this.aspectRatioConstraint = aspectRatioConstraint;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setDesignResourceURI(String designResourceURI) {
		this.designResourceURI = designResourceURI;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setRendererType(RendererType rendererType) {
		this.rendererType = rendererType;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setSourceVariableNames(List<String> sourceVariableNames) {
		this.sourceVariableNames = sourceVariableNames;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setxPos(float xPos) {
		this.xPos = xPos;
	}

	public void setyPos(float yPos) {
		this.yPos = yPos;
	}

	public ComponentModelBase() {
		textAttributesMap = new HashMap<String, TextAttributes>();
	}

	public ComponentModelBase(ComponentModelBase copyFrom) {
		designResourceURI = copyFrom.designResourceURI;
		// offset the copy so it does not sit exactly on the original
		xPos = copyFrom.xPos + 10;
		yPos = copyFrom.yPos + 10;
		width = copyFrom.width;
		height = copyFrom.height;
		// The source list may be null when it was never set; the copy then stays null too.
		sourceVariableNames = copyFrom.sourceVariableNames == null ? null
				: new ArrayList<String>(copyFrom.sourceVariableNames);
		rendererType = copyFrom.rendererType;
		rotation = copyFrom.rotation;
		aspectRatioConstraint = copyFrom.aspectRatioConstraint;
		rows = copyFrom.rows;
		columns = copyFrom.columns;
		displayScale = copyFrom.displayScale;
		// Each TextAttributes is copied too, so moving a text on the copy leaves the original's.
		textAttributesMap = new HashMap<String, TextAttributes>();
		for (Map.Entry<String, TextAttributes> entry : copyFrom.textAttributesMap.entrySet()) {
			textAttributesMap.put(entry.getKey(), new TextAttributes(entry.getValue()));
		}
	}

	/**
	 * Returns the same instance unchanged.
	 */
	public ComponentModelBase versionUpgrade() {
		return this;
	}
}
