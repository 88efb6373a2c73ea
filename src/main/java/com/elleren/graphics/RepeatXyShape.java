package com.elleren.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

/**
 * A grid of rows x columns cells, each drawn as a rounded block with a small gap around it: the
 * preview of an indicator layout.
 */
public class RepeatXyShape extends Shape {
    private final byte rows;
    private final byte columns;
    private final RectF cell = new RectF();

    public RepeatXyShape(byte rows, byte columns) {
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        final float cellWidth = getWidth() / columns;
        final float cellHeight = getHeight() / rows;
        final float gap = Math.min(cellWidth, cellHeight) * 0.1f;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                cell.set(column * cellWidth + gap, row * cellHeight + gap,
                        (column + 1) * cellWidth - gap, (row + 1) * cellHeight - gap);
                canvas.drawRoundRect(cell, gap, gap, paint);
            }
        }
    }
}
