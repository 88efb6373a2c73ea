package com.elleren.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * A filled triangle standing on the right edge with its tip at the middle of the left edge, the
 * arrow that marks the selected menu row.
 */
public class RightTriangleShape extends Shape {

	@Override
	public void draw(Canvas canvas, Paint paint) {
		Path path = new Path();
		path.moveTo(getWidth(), 0);
		path.lineTo(getWidth(), getHeight());
		path.lineTo(0, getHeight() / 2);
		path.close();
		canvas.drawPath(path, paint);
	}
}
