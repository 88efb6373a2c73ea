package com.elleren.tuningui.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

class RotatedLayerDrawable extends LayerDrawable {
	final float rotationDegrees;
	final Drawable contentDrawable;

	RotatedLayerDrawable(CursorControlView view, Drawable[] drawables, float degrees, Drawable contentDrawable) {
		super(drawables);
		this.rotationDegrees = degrees;
		this.contentDrawable = contentDrawable;
	}

	@Override
	public void draw(Canvas canvas) {
		// Save and restore confine the rotation to these layers, so later drawing on the same
		// canvas is not rotated.
		canvas.save();
		float degrees = this.rotationDegrees;
		// The pivot is the centre of the content drawable's bounds. For example, 200 by 100 gives
		// (100, 50) when the bounds start at the origin.
		float pivotX = (float)(this.contentDrawable.getBounds().left + (double)(this.contentDrawable.getBounds().width()) / 2.0);
		float pivotY = (float)(this.contentDrawable.getBounds().top + (double)(this.contentDrawable.getBounds().height()) / 2.0);
		canvas.rotate(degrees, pivotX, pivotY);
		super.draw(canvas);
		canvas.restore();
	}
}
