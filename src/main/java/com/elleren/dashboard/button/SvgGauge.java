/*
 * Base for dashboard gauges drawn from an SVG asset: a face group is painted into a cache bitmap
 * and a pointer group into a separate layer bitmap. Size, selection, bounds, rotation and design
 * changes set the redrawCache, redrawLayer and needsRebuild flags. drawContent and drawBorder act
 * on those flags, reallocating the bitmaps first and then repainting what is marked. loadSvg
 * fetches the document from the subclass's asset folder and has it call back onSVGPrivateData,
 * whose constrainAspect setting then shapes each setSize. Subclasses supply the model, the asset
 * folder and the SVG element callbacks, and may replace drawPointer or the pixel size.
 */
package com.elleren.dashboard.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.ecu.config.ChangeListener;
import com.trevorpage.tpsvg.ITpsvgController;
import com.trevorpage.tpsvg.SVGFlyweightFactory;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class SvgGauge extends GaugeBase implements ITpsvgController, ChangeListener {
    private static final String TAG = "com.elleren.dashboard.n.m";

    /**
     * Smaller of the horizontal and vertical document-to-model factors, refreshed by setSize;
     * subclasses use it to scale SVG document measures.
     */
    float scale;
    /**
     * Null until loadSvg succeeds; sizing, scaling and painting all read it.
     */
    transient SVGParserRenderer svgDocument;
    private final Paint outlinePaint;
    private transient Canvas cacheCanvas;
    private transient Bitmap cacheBitmap;
    private transient Canvas layerCanvas;
    private transient Bitmap layerBitmap;

    /**
     * Set by invalidateCache: redrawCache asks for the face to be repainted into cacheBitmap, and
     * redrawLayer asks the same for the pointer layer.
     */
    private transient volatile boolean redrawCache;
    private transient volatile boolean redrawLayer;
    /**
     * Set whenever the content size or selection may have changed; the next draw reallocates both
     * bitmaps.
     */
    private transient volatile boolean needsRebuild;
    /**
     * 135 until an SVG is loaded, then half the document's width or height.
     */
    private float centreX = 135.0f;
    private float centreY = 135.0f;

    public abstract String getAssetFolder();

    public SvgGauge() {
        invalidateCache();
        needsRebuild = true;

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(0xFF00FF00);

        // createModel is the subclass's method and runs before that subclass's field initialisers,
        // so it must not rely on them.
        model = createModel();
        model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.PRESERVE);
        model.setRendererType(ComponentModelBase.RendererType.SVG);
        // No SVG is loaded here; svgDocument stays null until the caller runs loadSvg, as the
        // factory methods do.
        model.setDesignResourceURI("gauge_circular_analogue_3.svg");
    }

    public SvgGauge(final ComponentModelBase model) {
        super(model);
        // loadSvg reads the model's design URI and must run before updateBounds and the scale
        // calculation, which both read the document size.
        loadSvg(model.getDesignResourceURI());
        invalidateCache();
        needsRebuild = true;

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setColor(0xFF00FF00);
        this.model.setRendererType(ComponentModelBase.RendererType.SVG);

        updateBounds();

        scale = Math.min(getScaleX(), getScaleY());
    }

    private void rebuildBitmaps() {
        // Rounded up so the bitmaps cover the whole fractional content area.
        final int width = (int) Math.ceil(getContentWidth());
        final int height = (int) Math.ceil(getContentHeight());

        // Create render bitmap and canvas wrapper
        if (cacheBitmap != null) {
            // Old bitmaps are recycled before they are replaced, which frees their pixel memory at
            // once.
            cacheBitmap.recycle();
            cacheBitmap = null;
        }

        // The face cache exists only while the gauge is selected and has a non-zero size;
        // otherwise cacheBitmap stays null and drawBorder paints the face directly.
        if (width > 0 && height > 0 && isSelected()) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // An existing canvas is reattached to the new bitmap rather than recreated.
        if (cacheCanvas == null && cacheBitmap != null) {
            cacheCanvas = new Canvas(cacheBitmap);
        } else {
            if (cacheBitmap != null) {
                cacheCanvas.setBitmap(cacheBitmap);
            } else {
                cacheCanvas = null;
            }
        }

        // Create pointer layer
        if (layerBitmap != null) {
            layerBitmap.recycle();
            layerBitmap = null;
        }

        // The pointer layer is allocated whether or not the gauge is selected.
        if (width > 0 && height > 0) {
            layerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        if (layerBitmap == null) {
            layerCanvas = null;
        } else if (layerCanvas == null) {
            layerCanvas = new Canvas(layerBitmap);
        } else {
            layerCanvas.setBitmap(layerBitmap);
        }
    }

    protected void drawOverlay(Canvas canvas) {
    }

    private void drawFace(Canvas canvas) {
        //adjust for screen rotation/panning
        canvas.save();
        // Offsets from the content origin to the model position before painting.
        canvas.translate(getModelX() - getContentLeft(), getModelY() - getContentTop());

        svgDocument.paintImage(canvas, "facegroup", getPixelWidth(), getPixelHeight(), this, false, model.getRotation());
        canvas.restore();
    }

    @Override
    protected float getScaleY() {
        // At 90 or 270 degrees the document's width and height swap roles; for a 200 by 100 model
        // over a 400 by 100 document, scaleY is 1 at rotation 0 and 100 / 400 = 0.25 at rotation
        // 90.
        return (model.getRotation() == 0 || model.getRotation() == 180) ? (model.getHeight() / svgDocument.getDocumentHeight()) : (model.getHeight() / svgDocument.getDocumentWidth());
    }

    @Override
    protected float getScaleX() {
        // With the same example, scaleX is 200 / 400 = 0.5 at rotation 0 and 200 / 100 = 2 at
        // rotation 90.
        return (model.getRotation() == 0 || model.getRotation() == 180) ? (model.getWidth() / svgDocument.getDocumentWidth()) : (model.getWidth() / svgDocument.getDocumentHeight());
    }

    @Override
    public synchronized void drawContent(Canvas canvas) {
        // Bitmaps are reallocated lazily on the drawing path, after any change that set
        // needsRebuild.
        if (needsRebuild) {
            needsRebuild = false;
            rebuildBitmaps();
        }

        // The face is repainted into the cache only when a cache exists, that is while the gauge
        // is selected.
        if (redrawCache && isSelected() && cacheCanvas != null) {
            drawFace(cacheCanvas);
            redrawCache = false;
        }

        // The layer is kept when the subclass reports no change through advanceAnimation and no
        // invalidation is pending; with no layer bitmap the pointer is drawn directly further
        // down.
        if ((advanceAnimation() && !redrawLayer) || layerBitmap == null) {
            // Pointer has not changed
        } else {
            // Cleared to transparent so the previous pointer pose does not show through.
            layerBitmap.eraseColor(Color.TRANSPARENT);
            drawPointer(layerCanvas);
            redrawLayer = false;
        }

        // Translate canvas to the content origin
        canvas.save();
        canvas.translate(getContentLeft(), getContentTop());
        if (isSelected() && cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }

        // Whenever no layer bitmap exists, the pointer is painted straight onto the target canvas.
        if (!redrawLayer && layerBitmap != null) {
            canvas.drawBitmap(layerBitmap, 0, 0, null);
        } else {
            drawPointer(canvas);
        }

        canvas.restore();
    }

    @Override
    public synchronized void drawBorder(Canvas canvas) {
        if (needsRebuild) {
            needsRebuild = false;
            rebuildBitmaps();
        }

        canvas.save();
        canvas.translate(getContentLeft(), getContentTop());

        // Without a usable cache, for example when the gauge is not selected, the face is painted
        // directly each time.
        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            drawFace(canvas);
        } else {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.restore();
    }

    @Override
    public synchronized void setSize(float width, float height, boolean interactive) {
        // Swaps to document orientation so the aspect constraints compare like with like; the swap
        // is undone afterwards.
        if (model.getRotation() == 90 || model.getRotation() == 270) {
            float tmp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = tmp;
        }

        // Apply svg aspect ratio constraint
        switch (model.getAspectRatioConstraint()) {
            case NONE:
                break;
            case SQUARE:
                width = height = Math.min(width, height);
                break;
            case PRESERVE:
                // PRESERVE keeps the width and derives the height, so a 400 by 200 document asked
                // for 500 by 300 becomes 500 by 250.
                final float ratio = (float) svgDocument.getDocumentWidth() / (float) svgDocument.getDocumentHeight();
                height = width / ratio;
                break;
            case HORIZONTAL_RECT:
                // Shrinks the height only when the document is proportionally wider than the box:
                // a 400 by 100 document in 200 by 100 gets height 50, while in 500 by 100 nothing
                // changes.
                if (((float) svgDocument.getDocumentWidth() / (float) svgDocument.getDocumentHeight()) > width / height) {
                    final float ratio2 = (float) svgDocument.getDocumentWidth() / (float) svgDocument.getDocumentHeight();
                    height = width / ratio2;
                }
                break;
            case VERTICAL_RECT:
                // Mirrors the horizontal case on the width: a 100 by 400 document in 100 by 200
                // gets width 200 * 0.25 = 50.
                if (((float) svgDocument.getDocumentHeight() / (float) svgDocument.getDocumentWidth()) > height / width) {
                    final float ratio3 = (float) svgDocument.getDocumentWidth() / (float) svgDocument.getDocumentHeight();
                    width = height * ratio3;
                }
                break;
        }

        if (model.getRotation() == 90 || model.getRotation() == 270) {
            float tmp = width;
            //noinspection SuspiciousNameCombination
            width = height;
            height = tmp;
        }

        super.setSize(width, height, interactive);
        // Recomputed after the base class stores the new size, because getScaleX and getScaleY
        // read it.
        scale = Math.min(getScaleX(), getScaleY());

        // Reset the caches
        invalidateCache();
        needsRebuild = true;
    }

    @Override
    public synchronized void setSelected(boolean selected) {
        super.setSelected(selected);

        // Reset the caches
        invalidateCache();
        needsRebuild = true;
    }

    @Override
    public void moveSelectedText(float deltaX, float deltaY) {
        // Map move to unscaled coordinates
        deltaX = (deltaX / getScaleX());
        deltaY = (deltaY / getScaleY());

        // Rotating by the negative gauge rotation turns a drag in screen space into the document's
        // own axes.
        final Matrix matrix = new Matrix();
        matrix.postRotate(-model.getRotation());
        float[] unRotated = new float[2];
        unRotated[0] = deltaX;
        unRotated[1] = deltaY;
        matrix.mapPoints(unRotated);

        super.moveSelectedText(unRotated[0], unRotated[1]);
    }

    public float getCentreX() {
        return centreX;
    }

    public float getCentreY() {
        return centreY;
    }

    protected int getPixelHeight() {
        // Rounded to whole pixels for SVG painting; IndicatorGauge overrides both methods to
        // return the size of one cell.
        return Math.round(getModelHeight());
    }

    protected int getPixelWidth() {
        return Math.round(getModelWidth());
    }

    public String getDesignUri() {
        return model.getDesignResourceURI();
    }

    @Override
    public void onSVGPrivateData(final String name, final String value) {
        // Only constrainAspect is handled here; an unknown value leaves the current constraint in
        // place, and all other names are ignored.
        if (name.equals("constrainAspect")) {
            switch (value) {
                case "none":
                    model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.NONE);
                    break;
                case "square":
                    model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.SQUARE);
                    break;
                case "preserve":
                    model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.PRESERVE);
                    break;
                case "horizontalRect":
                    model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.HORIZONTAL_RECT);
                    break;
                case "verticalRect":
                    model.setAspectRatioConstraint(ComponentModelBase.AspectRatioConstraint.VERTICAL_RECT);
                    break;
            }
        }
    }

    protected void drawPointer(Canvas canvas) {
        // The overlay is painted first, so the pointer draws over it.
        drawOverlay(canvas);

        //adjust for screen rotation/panning
        canvas.save();
        canvas.translate(getModelX() - getContentLeft(), getModelY() - getContentTop());

        final int width = getPixelWidth();
        final int height = getPixelHeight();

        final int rotateDegrees = model.getRotation();

        // Cause pointer to be redrawn
        svgDocument.paintImage(canvas, "pointergroup", width, height, this, false, rotateDegrees);
        canvas.restore();
    }

    /**
     * Marks both layers for repainting but keeps the bitmaps; callers that change size or
     * selection also set needsRebuild.
     */
    synchronized void invalidateCache() {
        redrawCache = true;
        redrawLayer = true;
    }

    @Override
    protected void updateBounds() {
        super.updateBounds();

        // Reset the caches
        invalidateCache();
        needsRebuild = true;
    }

    public synchronized void loadSvg(String designUri) {
        // Switching to a different design clears the stored text attributes, while reloading the
        // same URI keeps them.
        if (model.getDesignResourceURI() != null && !model.getDesignResourceURI().equals(designUri)) {
            model.getTextAttributes().clear();
        }

        model.setDesignResourceURI(designUri);

        try {
            // The asset is opened from the subclass's folder, for example
            // svg_histograms/histogram_1.svg; if opening fails, the exception is logged and
            // svgDocument keeps its earlier value.
            svgDocument = SVGFlyweightFactory.getInstance().get(ElleRenApplication.getAppContext().getAssets().open(getAssetFolder() + "/" + model.getDesignResourceURI()), model.getDesignResourceURI(), ElleRenApplication.getAppContext());

        } catch (FileNotFoundException e) {
            CrashLogger.logException(e);
        } catch (IOException e) {
            CrashLogger.logException(e);
        }
        // Makes the document report its private data, such as constrainAspect, to this gauge
        // before any sizing.
        svgDocument.obtainSVGPrivateData(this);
        centreX = svgDocument.getDocumentWidth() / 2;
        centreY = svgDocument.getDocumentHeight() / 2;

        invalidateCache();
        needsRebuild = true;

        // Re-applies the current size so the new document's aspect constraint and scale take
        // effect; this is skipped while the model has no size yet.
        if (getModelWidth() > 0 && getModelHeight() > 0) {
            setSize(getModelWidth(), getModelHeight(), true);
        }
    }

    @Override
    public void rotate90() {
        super.rotate90();

        // Reset the caches
        invalidateCache();
        // updateBounds also invalidates and flags a rebuild, so the swapped bounds get new
        // bitmaps.
        updateBounds();
        needsRebuild = true;
    }

    @Override
    public synchronized void onDetach() {
        // Releases both bitmaps and their canvases; needsRebuild makes the next draw allocate them
        // again.
        Log.d(TAG, "freeing cache resources");
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }

        if (layerBitmap != null) {
            layerBitmap.recycle();
            layerBitmap = null;
        }

        layerCanvas = null;
        cacheCanvas = null;

        invalidateCache();
        needsRebuild = true;
    }

    protected abstract ComponentModelBase createModel();

    @Override
    public void onChanged() {

    }
}
