// Stand-in for com.trevorpage.tpsvg.SVGDrawable of the tpsvg library (not served): a Drawable that
// paints an SVGParserRenderer's document into its bounds, with the intrinsic size it is given.
package com.trevorpage.tpsvg;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SVGDrawable extends Drawable {
    private final SVGParserRenderer renderer;
    private final int intrinsicWidth;
    private final int intrinsicHeight;

    public SVGDrawable(SVGParserRenderer renderer, int intrinsicWidth, int intrinsicHeight) {
        this.renderer = renderer;
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        renderer.paintImage(canvas, bounds.width(), bounds.height());
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
