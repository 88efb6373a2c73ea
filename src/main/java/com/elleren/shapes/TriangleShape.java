package com.elleren.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * A filled triangle pointing down: its base is the top edge, its tip the middle of the bottom edge.
 */
public class TriangleShape extends Shape {

	@Override
	public void draw(Canvas canvas, Paint paint) {
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() / 2, getHeight());
		path.close();
		canvas.drawPath(path, paint);
	}
}
