// Stand-in for com.trevorpage.tpsvg.SVGView of the tpsvg library (not served): a View that paints an
// SVGParserRenderer's document (or one subtree of it) scaled into its own size.
package com.trevorpage.tpsvg;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SVGView extends View {
    private SVGParserRenderer renderer;
    private String subtree;

    public SVGView(Context context) {
        super(context);
    }

    public SVGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** @param subtree the id of the element to paint, or null for the whole document */
    public void setSVGRenderer(SVGParserRenderer renderer, String subtree) {
        this.renderer = renderer;
        this.subtree = subtree;
        invalidate();
    }

    /** Repaints the document on the next draw. */
    public void invalidateBitmap() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null && getWidth() > 0 && getHeight() > 0) {
            renderer.paintImage(canvas, subtree, getWidth(), getHeight(), null, false, 0);
        }
    }
}
