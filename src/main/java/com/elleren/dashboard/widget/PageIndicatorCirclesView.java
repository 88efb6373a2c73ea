package com.elleren.dashboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple custom view class to display white "circles" (a circle with a transparent center surrounded by a
 * 2-pixel strong white outline) to indicate the current dashboard page. The page in view is shown as a
 * solid-white circle.
 */
public class PageIndicatorCirclesView extends View {

    private int pageCount, currentIndex;
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Non-selected page indicators
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Highlight indicator
    private float circleRadius, circleSpacing;

    public PageIndicatorCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PageIndicatorCirclesView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        // Defaults are three pages with the middle one selected. The view starts invisible.
        this.pageCount = 3;
        this.currentIndex = 1;
        this.circleRadius = 10; // TODO: Convert to DIP?
        this.circleSpacing = 30;
        inactivePaint.setColor(Color.WHITE);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeWidth(2f);
        activePaint.setColor(Color.WHITE);
        activePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activePaint.setStrokeWidth(2f);
        setBackgroundColor(0x10FFFFFF);
        this.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (int i = 0; i < pageCount; i++) {
            // Centres the row of circles. Example: width 300, three pages and spacing 30 give
            // centres at 120, 150 and 180.
            float circleCenterX = ((getWidth() - (pageCount - 1) * circleSpacing) / 2f) + i * circleSpacing;
            if (i == currentIndex) // Solid white circle for current page
                c.drawCircle(circleCenterX, getHeight() / 2, circleRadius, activePaint);
            else // Others get a hollow white circle
                c.drawCircle(circleCenterX, getHeight() / 2, circleRadius, inactivePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division truncates: a height of 25 with no padding gives radius 12.
        circleRadius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        // Spacing of three radii leaves a gap of one radius between circles.
        circleSpacing = circleRadius * 3f;
    }
}
