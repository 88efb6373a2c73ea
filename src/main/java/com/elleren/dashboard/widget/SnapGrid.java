package com.elleren.dashboard.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.DisplayMetrics;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.persistence.DashboardModel;

/**
 * Snaps coordinates to a square grid and draws the grid and selection marks. The interval is kept
 * in pixels here and stored in the model in dip.
 */
public class SnapGrid {

    /**
     * The horizontal and vertical snap interval to use, in pixels
     */
    private float snapIntervalPx;

    private Paint gridPaint, selectionPaint, handlePaint;
    private DashboardModel model;

    public SnapGrid(DashboardModel model) {
        this.model = model;
        // The model must be assigned before this call, because the setter writes the interval back
        // to it.
        setSnapIntervalDip(model.getSnapGridIntervalDip());
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x60FF4444);
        gridPaint.setStrokeWidth(1.5f);

        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(0xFFFF4444);
        selectionPaint.setStrokeWidth(6f);
        selectionPaint.setAntiAlias(true);

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(0xFFAA66CC);
        handlePaint.setAntiAlias(true);
    }

    public float getSnapIntervalDip() {
        DisplayMetrics dm = ElleRenApplication.getAppContext().getResources().getDisplayMetrics();
        // Example: 30 px at density 1.5 gives 20 dip. The result is a float and may be fractional.
        return snapIntervalPx/dm.density;
    }

    public float snap(float input) {
        // Rounds to the nearest multiple, with halves going up. Example: with interval 30, 44
        // gives 30, and both 45 and 46 give 60.
        return Math.round(input/snapIntervalPx) * snapIntervalPx;
    }

    public void drawGrid(Canvas c, int width, int height) {
        // Lines start at 0. A final line is drawn at width or height when the interval divides it
        // exactly.
        for (float x=0; x <= width; x+=snapIntervalPx) {
            c.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y=0; y <= height; y+=snapIntervalPx) {
            c.drawLine(0, y, width, y, gridPaint);
        }
    }

    /**
     * Draws the selection indicator where a rounded outline is drawn of the given region, and there is a resize indicator at the
     * bottom right corner.
     * @param c Canvas to use for drawing
     * @param left Left edge of drawing (in pixels)
     * @param top Top edge of drawing (in pixels)
     * @param right Right edge of drawing (in pixels)
     * @param bottom Bottom edge of drawing (in pixels)
     */
    public void drawSelection(Canvas c, float left, float top, float right, float bottom) {
        // Draw the selection outline and the circle around the bottom right corner
        float cornerDiameter = 68f;
        RectF rect = new RectF(left, top, right, bottom);
        c.drawRoundRect(rect, 14f, 14f, selectionPaint);
        // The circle is centred 30 px beyond the corner with a radius of 34 px.
        c.drawCircle(right + 30f, bottom + 30f, cornerDiameter/2, selectionPaint);

        // Draw handles for resize
        c.save();
        // The DIFFERENCE clip cuts a 9 px square out of the two handle squares drawn next.
        c.clipRect(right + 16, bottom + 16, right + 25, bottom + 25, Region.Op.DIFFERENCE);
        rect = new RectF(right + 15, bottom + 15, right + 45, bottom + 45);
        c.drawRoundRect(rect, 5f, 5f, handlePaint);
        rect = new RectF(right + 10, bottom + 10, right + 25, bottom + 25);
        c.drawRoundRect(rect, 5f, 5f, handlePaint);
        c.restore();
    }


    public void setSnapIntervalDip(int intervalDip) {
        DisplayMetrics dm = ElleRenApplication.getAppContext().getResources().getDisplayMetrics();
        model.setSnapGridIntervalDip(intervalDip);
        // Example: 20 dip at density 2 gives 40 px.
        this.snapIntervalPx = intervalDip * dm.density;

    }
}
