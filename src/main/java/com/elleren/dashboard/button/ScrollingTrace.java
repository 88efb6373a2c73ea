/*
 * Draws a strip chart of one channel. Each drawTrace call appends the newest value, as a stroked
 * line with a gradient fill beneath it, to an offscreen bitmap used as a ring buffer, then copies
 * the newest strip of columns to the right edge of the target canvas. Time sets the horizontal
 * step at 10 ms per pixel, and a segment is committed to the bitmap only once more than 7 pixels
 * have elapsed. The channel is resolved once by qualified name; when it is null the bitmap is
 * still copied but never updated.
 */
package com.elleren.dashboard.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.elleren.dashboard2.Gauge;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.provider.ConstantRegistry;

public class ScrollingTrace {
    private final Paint clearPaint;
    private final transient DataElement currentValue;
    private final Paint fillPaint;
    private final int height;
    private final Gauge source;
    private final Paint strokePaint;
    private final Path trace;
    private final int width;
    private final Bitmap buffer;
    private final Canvas bufferCanvas;
    /**
     * Time of the last committed segment; drawTrace measures pos from it.
     */
    private long lastTime;
    /**
     * Bitmap x where the uncommitted segment starts; it wraps back by the bitmap width.
     */
    private float scrollOffset;
    private final float scale;
    private float lastY;
    /**
     * Bitmap x of the newest point, which becomes the right edge of what is copied to the screen.
     */
    private float trailX;

    public float getCurrentValue() {
        DataElement dataElement = this.currentValue;
        if (dataElement != null) {
            return dataElement.getValue();
        }
        return 0.0f;
    }

    public ScrollingTrace(int width, int height, Gauge trace, int traceColour) {
        this.source = trace;
        this.width = width;
        this.height = height;
        this.currentValue = ConstantRegistry.INSTANCE.resolveQualified(trace.getFormattedName());
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1.0f);
        this.strokePaint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.clearPaint = new Paint();
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.trace = new Path();
        this.buffer = Bitmap.createBitmap(width + 21, height, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.buffer);
        this.lastTime = System.currentTimeMillis();
        // Pixels per value unit, leaving one stroke width at the top and bottom; for example,
        // height 100, stroke 1 and range 0 to 196 give 98/196 = 0.5. The range maximum is expected
        // to be above the minimum.
        this.scale = (height - (this.strokePaint.getStrokeWidth() * 2.0f)) / (trace.getMaxRange().evaluate() - trace.getMinRange().evaluate());
        setTraceColor(traceColour);
    }

    protected void drawTrace(Canvas canvas) {
        if (this.currentValue != null) {
            float v = (this.currentValue.getValue() - this.source.getMinRange().evaluate()) * this.scale;
            // Larger values sit higher on the strip; with the scale above, a value of 100 gives v
            // 50 and y (100-1)-50 = 49.
            float displayValue = (this.height - this.strokePaint.getStrokeWidth()) - v;
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - this.lastTime;
            // For example, 85 ms since the last commit gives pos 8.5, which commits, while 60 ms
            // gives 6, which only extends the path.
            float pos = ((float) elapsed) / 10.0f;
            if (pos > 7.0f) {
                this.trace.lineTo(pos, displayValue);
                this.bufferCanvas.save();
                // The path's x starts at 0 at scrollOffset, so this translate places it in the
                // bitmap; the strip just ahead is cleared first so data from the previous lap does
                // not show through.
                this.bufferCanvas.translate(this.scrollOffset, 0.0f);
                this.bufferCanvas.drawRect(7.0f, 0.0f, pos + 7.0f, this.height, this.clearPaint);
                // When the segment runs past the bitmap's end, the same span is also cleared,
                // stroked and filled one bitmap width to the left, so the ring buffer wraps.
                if (this.scrollOffset + pos + 7.0f >= this.buffer.getWidth()) {
                    this.bufferCanvas.drawRect((-this.buffer.getWidth()) + 7, 0.0f, (-this.buffer.getWidth()) + pos + 7.0f, this.height, this.clearPaint);
                }
                this.bufferCanvas.drawPath(this.trace, this.strokePaint);
                if (this.scrollOffset + pos >= this.buffer.getWidth()) {
                    this.bufferCanvas.translate(-this.buffer.getWidth(), 0.0f);
                    this.bufferCanvas.drawPath(this.trace, this.strokePaint);
                    this.bufferCanvas.translate(this.buffer.getWidth(), 0.0f);
                }
                // Closing down to the bottom and back to x 0 turns the line into the polygon that
                // the gradient fills.
                this.trace.rLineTo(0.0f, this.height - displayValue);
                this.trace.rLineTo(-pos, 0.0f);
                this.trace.close();
                this.bufferCanvas.drawPath(this.trace, this.fillPaint);
                if (this.scrollOffset + pos >= this.buffer.getWidth()) {
                    this.bufferCanvas.translate(-this.buffer.getWidth(), 0.0f);
                    this.bufferCanvas.drawPath(this.trace, this.fillPaint);
                    this.scrollOffset -= this.buffer.getWidth();
                }
                this.scrollOffset += pos;
                this.bufferCanvas.restore();
                this.trace.rewind();
                // The next segment starts at the current point, at x 0 relative to the new
                // scrollOffset.
                this.trace.moveTo(0.0f, displayValue);
                this.lastTime = currentTime;
                this.trailX = this.scrollOffset;
            } else if (displayValue != this.lastY) {
                this.trace.lineTo(pos, displayValue);
                this.trailX = this.scrollOffset + pos;
            } else {
                this.trailX = this.scrollOffset + pos;
            }
            this.lastY = displayValue;
        }
        // Copies the columns ending at trailX to the right edge, shifted left by trailX's fraction
        // for sub-pixel scrolling, and fills any space left of them from the bitmap's end. For
        // example, with width 100 and trailX 40.6, columns 0..40 go to 58.4..99.4 and the bitmap's
        // last 60 columns go to -0.6..59.4.
        canvas.save();
        canvas.clipRect(1, -10, this.width - 7, this.height + 10);
        int tw = this.width;
        float offsetX = Math.min(this.trailX, tw);
        float f = this.trailX;
        int xBase = (int) f;
        float xOffset = f - xBase;
        canvas.drawBitmap(this.buffer, new Rect((int) (this.trailX - offsetX), 0, (int) this.trailX, this.height), new RectF(((int) (this.width - offsetX)) - xOffset, 0.0f, this.width - xOffset, this.height), (Paint) null);
        if (this.width - ((int) this.trailX) > 0) {
            int buffTrail = this.width - ((int) this.trailX);
            canvas.drawBitmap(this.buffer, new Rect(this.buffer.getWidth() - buffTrail, 0, this.buffer.getWidth(), this.height), new RectF(-xOffset, 0.0f, (this.width - ((int) this.trailX)) - xOffset, this.height), (Paint) null);
        }
        canvas.restore();
    }

    /**
     * The stroke uses the colour as given, while the fill fades from the same RGB at alpha 0x70 at
     * the top to alpha 0 at the bottom; for example, 0xFF00FF00 gives 0x7000FF00 to 0x0000FF00.
     */
    public void setTraceColor(int traceColor) {
        this.strokePaint.setColor(traceColor);
        int mask = (0xffffff & traceColor) | 0x70000000;
        Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f, this.height, mask, mask & 0xffffff, Shader.TileMode.CLAMP);
        this.fillPaint.setShader(shader);
    }
}
