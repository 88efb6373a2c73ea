/*
 * Places one text item inside a component: an origin plus an offset to the text's baseline,
 * together with the measured width and height, give its bounding edges. Only the two offsets are
 * not transient, so they are what persists; origin and size are supplied again through setOrigin
 * and setDimensions.
 */
package com.elleren.dashboard.persistence;

public class TextAttributes {
	private transient float originX;
	private transient float originY;
	public float offsetX;
	public float offsetY;
	private transient float width;
	private transient float height;
	private final transient boolean isCenterAligned;
	private final transient boolean isRightAligned;

	public TextAttributes(float originX, float originY, float measuredOffsetX, float textBaseline, int measuredTextWidth, int measuredTextHeight,
			boolean isCentred, boolean isRightAligned) {
		this.originX = originX;
		this.originY = originY;
		this.offsetX = measuredOffsetX;
		this.offsetY = textBaseline;
		this.width = measuredTextWidth;
		this.height = measuredTextHeight;
		this.isCenterAligned = isCentred;
		this.isRightAligned = isRightAligned;
	}

	public TextAttributes(TextAttributes copyFrom) {
		// Width and height are only ever assigned from ints, so narrowing them back loses nothing.
		this(copyFrom.originX, copyFrom.originY, copyFrom.offsetX, copyFrom.offsetY, (int) copyFrom.width,
				(int) copyFrom.height, copyFrom.isCenterAligned, copyFrom.isRightAligned);
	}

	public float getBottom(ComponentModelBase model) {
		boolean vertical = model.rotation == 90;
		// Right-aligned text, or centred text on a component rotated by 90, runs downward from the
		// baseline; e.g. originY 0, offsetY 20 and width 50 give 70.
		if ((vertical && isCenterAligned) || isRightAligned)
			return originY + offsetY + width;
		return originY + offsetY;
	}

	public float getLeft(ComponentModelBase model) {
		// Centred text extends half its width to each side; e.g. originX 100, offsetX 0 and width
		// 50 give a left edge of 75.
		if (isCenterAligned)
			return originX + offsetX - width / 2;
		if (isRightAligned)
			return originX + offsetX - width;
		return originX + offsetX;
	}

	public void getOffset(float[] result) {
		result[0] = offsetX;
		result[1] = offsetY;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public float getRight(ComponentModelBase model) {
		if (isCenterAligned)
			return originX + offsetX + width / 2;
		if (isRightAligned)
			return originX + offsetX;
		return originX + offsetX + width;
	}

	public float getTop(ComponentModelBase model) {
		// The offset is a baseline, so the top lies one measured height above it.
		return originY + offsetY - height;
	}

	public void setDimensions(int widthPixels, int heightPixels) {
		this.height = heightPixels;
		this.width = widthPixels;
	}

	public void setOrigin(float originLeft, float originBottom) {
		this.originX = originLeft;
		this.originY = originBottom;
	}

	public void setPosition(float measuredOffsetX, float measuredBaseline) {
		this.offsetX = measuredOffsetX;
		this.offsetY = measuredBaseline;
	}
}
