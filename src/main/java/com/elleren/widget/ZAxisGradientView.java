/*
 * Draws a colour key for the scatter plot's z axis: a vertical hue bar at the right edge with
 * value labels beside it, using the min, max and label given by setRange.
 */
package com.elleren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elleren.util.StringUtils;

public class ZAxisGradientView extends View
{
    private Paint linePaint;
    private Paint textPaint;
    private String label;
    private float min;
    private float max;


    public ZAxisGradientView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }

    public ZAxisGradientView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void initPaints()
    {
        this.linePaint = new Paint();
        linePaint.setStrokeWidth(2);

        this.textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(14);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setAntiAlias(true);
    }

    public void setRange(float min, float max, String label)
    {
        this.min = min;
        this.max = max;
        this.label = label;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float ch = textPaint.getTextSize() + 2;
        // Each label row takes the text size plus 2 px (16 px at size 14); the bar fills the view
        // height less one row.
        int h = getHeight() - (int) ch;

        float[] hsv = new float[3];
        Color.RGBToHSV(0xff, 0, 0, hsv);

        canvas.drawColor(0xff000000);
        for(int i = 0; i < h; i++)
        {
            // Hue rises from 0 (red) at the top to near 240 (blue) at the bottom, matching the
            // colours the scatter plot gives to max and min.
            hsv[0] = ((float) i / h) * 240f;
            int color = Color.HSVToColor(hsv);
            linePaint.setColor(color);
            canvas.drawLine(getWidth() - 15 - 5, (float) i, (getWidth() - 5), (float) i, linePaint);
        }

        // One label per text row, counting down from max; for example, height 216 gives h = 200
        // and 12 labels spaced (max - min)/12 apart, at y = 16, 32 and so on.
        int subdivs = (int) (h / ch);
        float value = (max - min) / (float) subdivs;
        for(int i = 0; i < subdivs; i++)
        {
            canvas.drawText(StringUtils.formatValue(label, (max - (i * value))), getWidth() - 15 - 10, ch + (i * ch), textPaint);
        }
    }
}
