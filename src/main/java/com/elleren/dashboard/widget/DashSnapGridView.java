/*
 * Draws a transparent editing overlay: a lattice of cross icons every gridInterval pixels, plus
 * optional cross markers, a highlight outline and a resize icon. Both constructors call
 * initPaints, which builds every paint and decodes both bitmaps once, so onDraw only reads them.
 * Position fields holding -1 are skipped when drawing. onSizeChanged rebuilds the two edge strips
 * that onDraw invalidates, because their size depends on the view's measured size.
 */
package com.elleren.dashboard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import com.elleren.ElleRenApplication;
import com.elleren.R;

public class DashSnapGridView extends View {

    private Paint promptPaint;
    /**
     * Spacing of lattice points in pixels; with 20, columns fall at x = 20, 40, 60 and so on,
     * below the view width.
     */
    private int gridInterval = 20;

    private Rect leftEdgeRect, rightEdgeRect;
    private Paint edgePaint;
    private Bitmap resizeIcon, gridCrossIcon;
    private Paint gridPaint;
    private Paint gridIconPaint;
    private Paint keepoutPaint;
    private Paint highlightFillPaint;
    private Rect clipBounds;
    private Paint crossPaint;
    private Paint outlinePaint;
    private Paint outlineFillPaint;

    /**
     * -1 marks a position as unset; onDraw tests for -1 before drawing the matching extra.
     */
    private int iconX = -1, iconY = -1;
    private int crossX = -1;
    private int highlightX = -1;

    private Transformation transformation;

    // Establish some constant dimensions based on values from the resource file:
    private final String promptText = this.getResources().getString(R.string.tap_where_to_add);
    /**
     * Width in pixels of the strips along the left and right edges that onDraw asks to be redrawn.
     */
    private int edgeWidth = 10;

    /**
     * These initializers run after super() but before the constructor body, so the dimensions are
     * ready when initPaints reads textStroke and keepoutTextSize.
     */
    private final float outlineStrokeWidth = this.getResources().getDimension(R.dimen.outline_band_stroke_width);
    private final float outlineCornerRadius = this.getResources().getDimension(R.dimen.outline_band_corner_radius);
    private final float keepoutTextSize = this.getResources().getDimension(R.dimen.keepout_area_text_size);
    private final float promptBarHeight = this.getResources().getDimension(R.dimen.dash_overlay_prompt_bar_height);
    private final float textStroke = this.getResources().getDimension(R.dimen.dash_overlay_text_stroke);

    public DashSnapGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DashSnapGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        // Paint for the overlay prompt text
        promptPaint = new Paint();
        gridPaint = new Paint();

        highlightFillPaint = new Paint();
        highlightFillPaint.setStyle(Paint.Style.FILL);
        highlightFillPaint.setColor(0x10FFFFFF);
        highlightFillPaint.setAntiAlias(true);

        promptPaint.setStyle(Paint.Style.FILL);
        promptPaint.setColor(0xBFFFFFFF);
        promptPaint.setStrokeWidth(textStroke);
        promptPaint.setAntiAlias(true);
        promptPaint.setTextSize(keepoutTextSize);
        promptPaint.setTextAlign(Paint.Align.CENTER);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xBFFF0000);
        gridPaint.setStrokeWidth(0.5f);
        gridPaint.setAntiAlias(true);

        crossPaint = new Paint();
        crossPaint.setColor(Color.GREEN);
        // Filters the cross bitmap's colours at draw time; together with alpha 160 this gives the
        // marker crosses a look distinct from the faint lattice crosses.
        LightingColorFilter filter = new LightingColorFilter(0xFF929A, 1);
        crossPaint.setColorFilter(filter);
        crossPaint.setAlpha(160);

        clipBounds = new Rect();
        gridIconPaint = new Paint();

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0x403299BB);
        outlinePaint.setStrokeWidth(outlineStrokeWidth);
        outlinePaint.setAntiAlias(true);

        outlineFillPaint = new Paint();
        outlineFillPaint.setStyle(Paint.Style.FILL);
        outlineFillPaint.setColor(0x20E9E9E9);
        outlineFillPaint.setAntiAlias(true);

        // Used to render dashed line for keepout area overlay:
        keepoutPaint = new Paint();
        keepoutPaint.setColor(getResources().getColor(R.color.keepout_dashed_line));
        keepoutPaint.setStyle(Paint.Style.STROKE);
        keepoutPaint.setStrokeWidth(1f);
        DashPathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 0);
        keepoutPaint.setPathEffect(pathEffect);
        // Decoded once here and reused on every frame, so onDraw allocates no bitmaps.
        resizeIcon = BitmapFactory.decodeResource(ElleRenApplication.getAppContext().getResources(), R.drawable.resize_icon_40px);
        gridCrossIcon = BitmapFactory.decodeResource(ElleRenApplication.getAppContext().getResources(), R.drawable.grid_cross_2);
        // During construction the view has not been measured, so getWidth() and getHeight() are 0
        // here; onSizeChanged replaces both rectangles with real sizes.
        leftEdgeRect = new Rect(0, 0, edgeWidth, this.getHeight());
        rightEdgeRect = new Rect(this.getWidth() - edgeWidth, 0, this.getWidth(), this.getHeight());
        edgePaint = new Paint();
        edgePaint.setStyle(Paint.Style.FILL);
        edgePaint.setColor(0x50FF0F00);
        edgePaint.setAntiAlias(true);

        AlphaAnimation animation = new AlphaAnimation(0.11f, 0.4f);
        transformation = new Transformation();
        transformation.setAlpha(0);
        // Makes this view draw through a software layer instead of hardware-accelerated drawing.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {

        // Alpha 80 of 255 leaves the lattice crosses about a third opaque.
        gridIconPaint.setAlpha(80);
        c.getClipBounds(clipBounds);
        // An all-zero clip rectangle counts as no clipping, so every lattice point is drawn.
        boolean clipping = clipBounds.bottom != 0 || clipBounds.top != 0 || clipBounds.left != 0 || clipBounds.right != 0;
        // Half the icon height, used both to centre each bitmap on its point and to decide which
        // rows fit.
        int gridCrossHalfSize = gridCrossIcon.getHeight() / 2;
        int right = this.getWidth();
        int bottom = this.getHeight();
        // Columns start at gridInterval, so no crosses sit on the left edge; rows start at 0.
        for (int screenX = gridInterval; screenX < right; screenX += gridInterval) {
            for (int screenY = 0; screenY < bottom; screenY += gridInterval) {
                // Points outside the current clip are skipped, so a partial redraw only draws the
                // crosses it needs.
                if (clipping && (screenX < clipBounds.left || screenX > clipBounds.right || screenY < clipBounds.top || screenY > clipBounds.bottom)) {
                    continue;
                }
                // Equivalent to screenY >= 2 * half; with a 20-pixel icon, half is 10, so the row
                // at y = 0 is skipped and the row at y = 20 is drawn with its top at y = 10.
                if (screenY - gridCrossHalfSize >= gridCrossHalfSize) {
                    // Offset by half the icon size so the bitmap is centred on the lattice point.
                    c.drawBitmap(gridCrossIcon, screenX - gridCrossHalfSize, screenY - gridCrossHalfSize, gridIconPaint);
                }
            }
        }
        if (crossX != -1) {
            c.drawBitmap(gridCrossIcon, crossX - gridCrossHalfSize, 0 - gridCrossHalfSize, crossPaint);
            c.drawBitmap(gridCrossIcon, crossX - gridCrossHalfSize, 0 - gridCrossHalfSize, crossPaint);
            c.drawBitmap(gridCrossIcon, 0 - gridCrossHalfSize, 0 - gridCrossHalfSize, crossPaint);
            c.drawBitmap(gridCrossIcon, 0 - gridCrossHalfSize, 0 - gridCrossHalfSize, crossPaint);
        }
        if (highlightX != -1) {
            // Draw highlight outline:
            RectF rect = new RectF(highlightX, 0, 0, 0);
            c.drawRoundRect(rect, outlineCornerRadius, outlineCornerRadius, outlinePaint);
            rect = new RectF(highlightX, 0, 0, 0);
            c.drawRoundRect(rect, outlineCornerRadius, outlineCornerRadius, outlineFillPaint);

            // Invalidate the edge areas
            if (highlightX >= edgeWidth && 0 - edgeWidth >= 0) {
                this.invalidate(leftEdgeRect);
                this.invalidate(rightEdgeRect);
            }
        } else {
            // Invalidating inside onDraw schedules another draw of both edge strips.
            this.invalidate(leftEdgeRect);
            this.invalidate(rightEdgeRect);
        }

        // Drawn only when both coordinates are set; the icon's top-left corner goes at (iconX,
        // iconY) with no paint.
        if (iconX != -1 && iconY != -1) {
            c.drawBitmap(resizeIcon, iconX, iconY, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt from the new size, e.g. w = 400 and h = 300 give a left strip of (0, 0, 10, 300)
        // and a right strip of (390, 0, 400, 300).
        this.leftEdgeRect = new Rect(0, 0, this.edgeWidth, this.getHeight());
        this.rightEdgeRect = new Rect(this.getWidth() - this.edgeWidth, 0, this.getWidth(), this.getHeight());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
