/*
 * Draws a vertical color scale with numeric labels for a value range set by setRange. The strip
 * runs from red at the top to blue at the bottom, and the labels step down from the maximum value
 * on its left.
 */
package com.elleren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elleren.r.ValueFormat;

public class ZAxisGradientView extends View {
	private Paint strokePaint;
	private float minValue;
	private float maxValue;
	private String label;
	private Paint textPaint;

    public ZAxisGradientView(Context context) {
        super(context);
        initPaints();
    }

    public ZAxisGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ZAxisGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
    
    /**
     * Only stores the values and does not call invalidate, so the new range appears on the next
     * draw.
     */
    public final void setRange(float min, float max, String range) {
    	minValue = min;
    	maxValue = max;
    	label = range; 
    }
    
    private void initPaints() {
    	strokePaint = new Paint();
    	strokePaint.setStrokeWidth(2);
    	
    	textPaint = new Paint();
    	textPaint.setColor(Color.WHITE);
    	textPaint.setTextSize(14);
    	textPaint.setTextAlign(Paint.Align.RIGHT);
    	textPaint.setAntiAlias(true);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

    	// With the text size of 14 each label row is 16 px tall, and one row is kept free below
    	// the strip.
    	float textHeight = textPaint.getTextSize() + 2;
    	int gradientHeight = getHeight() - (int)textHeight;
    	
        float[] hue = new float[3];
        // Pure red gives saturation and value of 1 and hue 0; only hue[0] changes below, so every
        // line stays fully saturated.
        Color.RGBToHSV(0xff, 0, 0, hue);
        
        canvas.drawColor(Color.argb(0xff, 0, 0, 0));
        
    	for (int i = 0; i < gradientHeight; i++) {
    		// The hue goes from 0 (red) on the top row toward 240 (blue) at the bottom.
    		hue[0] = ((float)i / gradientHeight) * 240;
    		int color = Color.HSVToColor(hue);
    		strokePaint.setColor(color);
            // Each line spans x from width minus 20 to width minus 5, giving a strip 15 px wide.
            canvas.drawLine(getWidth() - 15 - 5, i, getWidth() -+ 5, i, strokePaint);
    	}

    	
    	// For example, a height of 176 gives a strip of 160 and 10 labels, so labelDelta is a
    	// tenth of the range. The bottom label is then min plus one delta, not min itself. A strip
    	// under 16 px gives no labels.
    	int labels = (int)(gradientHeight / textHeight);
    	float labelDelta = (maxValue - minValue) / labels;
    	
    	for (int i = 0; i < labels; i++) {
    		float value = maxValue - (i * labelDelta);
    		String v = ValueFormat.format(label, value);
    		// The y value is the text baseline, so label i sits at (i + 1) × 16.
    		float y = (i * textHeight) + textHeight; 
    		canvas.drawText(v, getWidth() - 15 - 10, y, textPaint);
    	}
    }
}
