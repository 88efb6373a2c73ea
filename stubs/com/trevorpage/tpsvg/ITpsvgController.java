// Stand-in for com.trevorpage.tpsvg.ITpsvgController of the tpsvg library (not served): the callbacks
// through which SVGParserRenderer lets its owner animate the elements whose ids start with "_anim"
// or "_arcparams", and hands it the document's private data.
package com.trevorpage.tpsvg;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public interface ITpsvgController {
    /**
     * Called for iteration 0, 1, 2... of an animated shape. The shape is drawn through the matrix
     * (which adds to the previous iterations' matrices) on iteration 0 and on every later
     * iteration for which this returns true; the first false ends the element.
     */
    boolean animElement(String id, int iteration, Path path, Matrix matrix, Paint strokePaint, Paint fillPaint);

    /**
     * Like animElement for an animated text; the text drawn is textstring.string, and each
     * iteration's matrix starts again from the text's own place.
     */
    boolean animTextElement(String id, int iteration, Matrix matrix, Paint strokePaint, Paint fillPaint,
                            SVGParserRenderer.Textstring textstring, float x, float y);

    /** Lets the owner add the arc of an "_arcparams" element to path; the path is then stroked. */
    boolean arcParams(String id, Path path, float startAngle, float sweepAngle, RectF bounds);

    /** One key and value of the document's private data. */
    void onSVGPrivateData(String key, String value);
}
