// Stand-in for com.trevorpage.tpsvg.SVGParserRenderer of the tpsvg library (not served): parses an SVG
// document with androidsvg and paints it onto a canvas.
package com.trevorpage.tpsvg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public class SVGParserRenderer {
    private static final String TAG = "SVGParserRenderer";

    /** Null when the document could not be parsed; such a document paints nothing. */
    private SVG document;

    public SVGParserRenderer(Context context, InputStream sourceStream) {
        try {
            document = SVG.getFromInputStream(sourceStream);
        } catch (SVGParseException e) {
            Log.e(TAG, "SVG parse failed", e);
        }
    }

    public float getDocumentWidth() {
        return document != null ? document.getDocumentWidth() : 0;
    }

    public float getDocumentHeight() {
        return document != null ? document.getDocumentHeight() : 0;
    }

    /** Paints the whole document scaled into the given width and height. */
    public void paintImage(Canvas canvas, int width, int height) {
        if (document != null) {
            document.renderToCanvas(canvas, new RectF(0, 0, width, height));
        }
    }
}
