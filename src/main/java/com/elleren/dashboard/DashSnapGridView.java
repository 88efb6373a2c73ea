/*
 * Draws an overlay for placing items on the dashboard: a grid of cross bitmaps spaced gridSpacing
 * apart, four highlighted corner crosses, a rounded outline with a resize icon at its bottom-right
 * corner, optional dashed boundary lines, and an optional prompt bar along the bottom. Callers
 * pass positions in parent coordinates to updateOutline, updateCross and hitTestIcon, which
 * subtract offsetX and offsetY before storing or testing them. For positions to line up,
 * setOffsetY must be called before those methods. A value of -1 in rectLeft, crossLeft or iconX
 * means that element is absent, and the clear methods set them back to -1. Each update invalidates
 * the combined area of the old and new positions, so onDraw repaints what changed.
 */
package com.elleren.dashboard;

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
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;

/**
 * Overlay drawn on top of the Dashboard while adding or moving an item.
 * Draws a grid of crosses, the outline of the current item, the resize icon
 * and an optional prompt bar.
 */
public class DashSnapGridView extends View {

	private Transformation animationTransform;
	private AlphaAnimation pulseAnimation;
	private int viewWidth;
	private int touchX = 0;
	private int touchY = 0;
	private int gridSpacing = 20;	// pixels between grid lines

	private Bitmap resizeIcon;
	/**
	 * -1 in iconX or iconY means there is no resize icon. placeIcon sets both, while clearOutline
	 * and clearAll reset only iconX. That is enough, because onDraw and hitTestIcon need both
	 * values to be set.
	 */
	private int iconX = -1;
	private int iconY = -1;
	private Bitmap gridCrossIcon;
	/**
	 * Extra pixels added on every side of the icon in hitTestIcon, so a touch up to 30 pixels
	 * outside the bitmap still counts as a hit.
	 */
	private int touchSlop = 30;
	
	/**
	 * Outline rectangle in this view's coordinates. While rectLeft is -1 no outline is drawn, and
	 * the other three values are ignored.
	 */
	private int rectLeft = -1;
	private int rectTop;
	private int rectRight;
	private int rectBottom;
	/**
	 * Corner points of the four highlighted crosses. While crossLeft is -1 they are not drawn.
	 */
	private int crossLeft = -1;
	private int crossTop;
	private int crossRight;
	private int crossBottom;
	private boolean dragActive;
	private boolean resizeActive;
	private boolean active = false;
	private Paint shadePaint;
	private Paint textPaint;
	private Paint promptBarPaint;
	private Paint gridPaint;
	private Paint outlinePaint;
	private Paint fillPaint;
	private Paint borderPaint;
	private Paint dashedLinePaint;
	
	private boolean showBoundaryLines;
	
	private int edgeWidth = 10;		// Width in pixels of the left/right edge bands
	/**
	 * Bands edgeWidth wide along the left and right sides, which onDraw invalidates. onSizeChanged
	 * rebuilds both once the view has a size.
	 */
	private Rect leftEdgeRect;
	private Rect rightEdgeRect;
	/**
	 * Subtracted from incoming coordinates to convert them into this view's space. setOffsetY
	 * always resets offsetX to 0.
	 */
	private int offsetX;
	private int offsetY;
	private boolean gridHidden;
	private Paint highlightPaint;
	private boolean promptVisible;
	private final String addPromptText;
	private Rect clipBounds;
	private final String clipNote = "May clip in opposite orientation";
    /** stroke width for indicator outline rect(s) */
	private final float outlineStrokeWidth;
	private final float outlineCornerRadius;
	private final float keepoutTextSize;
	private final float promptBarHeight;
	private final float textStrokeWidth;
	/**
	 * Multiplies the icon size in hitTestIcon. No method in this class assigns it, so the hit area
	 * keeps the bitmap's own size.
	 */
	private float scale = 1;
	
	public DashSnapGridView(Context context) {
		super(context);
        // The string and dimensions are read before initPaints, because it sizes textPaint and
        // outlinePaint from them. All three constructors repeat this same order.
        addPromptText = getResources().getString(R.string.tap_where_to_add);
        outlineStrokeWidth = getResources().getDimension(R.dimen.outline_band_stroke_width);
        outlineCornerRadius = getResources().getDimension(R.dimen.outline_band_corner_radius);
        keepoutTextSize = getResources().getDimension(R.dimen.keepout_area_text_size);
        promptBarHeight = getResources().getDimension(R.dimen.dash_overlay_prompt_bar_height);
        textStrokeWidth = getResources().getDimension(R.dimen.dash_overlay_text_stroke);

		initPaints();
	}

	public DashSnapGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
        addPromptText = getResources().getString(R.string.tap_where_to_add);
        outlineStrokeWidth = getResources().getDimension(R.dimen.outline_band_stroke_width);
        outlineCornerRadius = getResources().getDimension(R.dimen.outline_band_corner_radius);
        keepoutTextSize = getResources().getDimension(R.dimen.keepout_area_text_size);
        promptBarHeight = getResources().getDimension(R.dimen.dash_overlay_prompt_bar_height);
        textStrokeWidth = getResources().getDimension(R.dimen.dash_overlay_text_stroke);

		initPaints();
	}

	public DashSnapGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        addPromptText = getResources().getString(R.string.tap_where_to_add);
        outlineStrokeWidth = getResources().getDimension(R.dimen.outline_band_stroke_width);
        outlineCornerRadius = getResources().getDimension(R.dimen.outline_band_corner_radius);
        keepoutTextSize = getResources().getDimension(R.dimen.keepout_area_text_size);
        promptBarHeight = getResources().getDimension(R.dimen.dash_overlay_prompt_bar_height);
        textStrokeWidth = getResources().getDimension(R.dimen.dash_overlay_text_stroke);

		initPaints();
	}

	/**
	 * Builds every Paint, loads the two bitmaps and sets the initial state.
	 */
	private void initPaints() {
        borderPaint = new Paint();
        promptBarPaint = new Paint();
        promptBarPaint.setStyle(Paint.Style.FILL);
        promptBarPaint.setColor(0x10FFFFFF);
        promptBarPaint.setAntiAlias(true);

		textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xBFFFFFFF);
        textPaint.setStrokeWidth(textStrokeWidth);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(keepoutTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xBFFF0000);
        borderPaint.setStrokeWidth(0.5f);
        borderPaint.setAntiAlias(true);
        highlightPaint = new Paint();		// Highlight paint when showing dots for move
        highlightPaint.setColor(Color.GREEN);
        // The filter multiplies the source colour channels by the first colour and adds the
        // second, which tints the highlighted crosses.
        LightingColorFilter highlightFilter = new LightingColorFilter(0xFF929A, 0x000001);
        highlightPaint.setColorFilter(highlightFilter);
        highlightPaint.setAlpha(160);

        // Reused by onDraw for getClipBounds, so no new Rect is needed on each frame.
        clipBounds = new Rect();
        gridPaint = new Paint();
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0x403299BB);
        outlinePaint.setStrokeWidth(outlineStrokeWidth);
        outlinePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x20E9E9E9);
        fillPaint.setAntiAlias(true);
        dashedLinePaint = new Paint();
        dashedLinePaint.setColor(getResources().getColor(R.color.keepout_dashed_line));
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setStrokeWidth(1);
        // Alternates 10 pixels drawn with 10 pixels skipped, starting at phase 0.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[] {10, 10}, 0);
        dashedLinePaint .setPathEffect(dashPathEffect);
        
        // Load resize and grid cross icons
        resizeIcon = BitmapFactory.decodeResource(ElleRenApplication.getAppContext().getResources(), R.drawable.resize_icon_40px);	
        gridCrossIcon = BitmapFactory.decodeResource(ElleRenApplication.getAppContext().getResources(), R.drawable.grid_cross_2);
        
        // Calculate left and right edge rects
        leftEdgeRect = new Rect(0, 0, edgeWidth, getHeight());
        // The view usually has no width or height yet at construction. onSizeChanged rebuilds both
        // rects after layout.
        rightEdgeRect = new Rect(getWidth() - edgeWidth, 0, getWidth(), getHeight());

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x50FF0F00);
        shadePaint.setAntiAlias(true);
        gridHidden = false;
        
        pulseAnimation = new AlphaAnimation(0.11f, 0.4f);
        animationTransform = new Transformation();

        animationTransform.setAlpha(0.0f);
        promptVisible = false;
        
        // setLayerType exists only from API level 11, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);	// Force hardware rendering off
        } 
        
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 * Calculate left and right edge rects
	 */
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		leftEdgeRect = new Rect(0, 0, edgeWidth, getHeight());
        // The right band is placed from viewWidth, which setViewWidth supplies, not from the new
        // w.
        rightEdgeRect = new Rect(viewWidth - edgeWidth, 0, viewWidth, this.getHeight());
	}

	// Draw a grid of dots so the user can align a DashGauge easily.
	@Override
	protected void onDraw (Canvas canvas) {
		int width;
		// Columns start one spacing in from the left edge, so none is drawn at x 0. Rows start at
		// y 0.
		int startX = gridSpacing;

		gridPaint.setAlpha(80);
		canvas.getClipBounds(clipBounds);
		// A clip rect that is all zeros is treated as no clip, so every cross is drawn.
		boolean clipping = !(clipBounds.bottom == 0 && clipBounds.top == 0 && clipBounds.left == 0 && clipBounds.right == 0);
		int crossOffset = this.gridCrossIcon.getHeight() / 2;	// for end effect so icon does not clip at corners

		if(!gridHidden) {	
			width = this.getWidth();
			int height = this.getHeight();
			for(int XOffset = startX; XOffset < width; XOffset += gridSpacing) {
				for(int YOffset = 0; YOffset < height ; YOffset += gridSpacing) {	// Only draw if not clipping or if its visible
					// A cross is drawn when its centre lies inside the clip rect (or there is no
					// clip) and YOffset is at least twice crossOffset, which drops rows whose
					// bitmap would reach past the top. For example, a 20-pixel icon gives a
					// crossOffset of 10. With spacing 20, the row at 0 is skipped and the row at
					// 20 is drawn with its top at y 10.
					if((clipping == false || 
									(XOffset>=clipBounds.left  &&  XOffset<=clipBounds.right  &&  YOffset>=clipBounds.top  &&  YOffset<=clipBounds.bottom))
							&& (YOffset-crossOffset)>=crossOffset) {
						canvas.drawBitmap(gridCrossIcon, XOffset-crossOffset, YOffset-crossOffset, gridPaint);
					}
				}
			}
		}
		if(crossLeft != -1) {
			// Each bitmap is shifted up and left by crossOffset, so its centre sits on the corner
			// point.
			canvas.drawBitmap(gridCrossIcon, crossLeft-crossOffset, crossTop-crossOffset, highlightPaint); //	top left
			canvas.drawBitmap(gridCrossIcon, crossLeft-crossOffset, crossBottom-crossOffset, highlightPaint);		// bottom left
			canvas.drawBitmap(gridCrossIcon, crossRight-crossOffset, crossTop-crossOffset, highlightPaint);		// top right
			canvas.drawBitmap(gridCrossIcon, crossRight-crossOffset, crossBottom-crossOffset, highlightPaint);	// bottom right
		}

		if(rectLeft != -1) {
			// The stroke is drawn first and the translucent fill second, both with the same corner
			// radius.
			canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), this.outlineCornerRadius, this.outlineCornerRadius, outlinePaint);
			canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), this.outlineCornerRadius, this.outlineCornerRadius, fillPaint);
		}
		// Reset and redraw the edges unless the outline reaches into an edge band
		if(rectLeft == -1 || (rectLeft >= edgeWidth  &&  rectRight <= viewWidth-edgeWidth)) {
			// This branch runs when there is no outline, or when the outline lies wholly between
			// the bands. For example, with edgeWidth 10 and viewWidth 480, the outline must stay
			// within x 10 to 470.
			dragActive = resizeActive = false;
			invalidate(leftEdgeRect);
			invalidate(rightEdgeRect);
		}

		// The icon's top-left is stored, which placeIcon sets to the outline's bottom-right corner
		// minus the bitmap size.
		if(iconX != -1 && iconY != -1) 
			canvas.drawBitmap(resizeIcon, iconX, iconY, null);
		
		if(showBoundaryLines) {
		        // Each dashed line sits edgeWidth in from its side of the view, measured with
		        // getWidth().
		        canvas.drawLine(edgeWidth, 0, edgeWidth, getHeight(), dashedLinePaint);
		        canvas.drawLine(getWidth() - edgeWidth, 0, getWidth() - edgeWidth, getHeight(), dashedLinePaint);
		}
		if(promptVisible) {
			textPaint.setAlpha(255);
			canvas.drawRect(0, this.getHeight() - promptBarHeight, this.getWidth(), this.getHeight(), promptBarPaint);
			int centerX = this.getWidth() / 2;
			// The text baseline sits (promptBarHeight - keepoutTextSize)/2 above the bottom edge.
			// For example, a 60-pixel bar and 20-pixel text put it 20 pixels up. CENTER alignment
			// centres the text on centerX.
			canvas.drawText(addPromptText, centerX, getHeight() - (promptBarHeight - keepoutTextSize)/2, textPaint);     
		}
	}

	public final void setViewWidth(int val) {
		viewWidth = val;
	}

	public final void setEdgeWidth(int val) {
		edgeWidth = val;
	}

	public final void setOffsetY(int val) {
		offsetX = 0;
		offsetY = val;
	}

	public final void updateOutline(int x, int y, int x2, int y2) {
		int yOffset = y - offsetY;
		int xOffset = x - offsetX;
		int yOffset2 = y2 - offsetY;
		int xOffset2 = x2 - offsetX;

		// The repaint area is the union of the old and new rectangles, widened by the stroke
		// width, so the old outline is erased and the new one is drawn in one pass.
		invalidate( Math.min(xOffset, rectLeft) - Math.round(outlineStrokeWidth),
					Math.min(yOffset, rectTop) - Math.round(outlineStrokeWidth), 
					Math.max(xOffset2, rectRight) + Math.round(outlineStrokeWidth),
					Math.max(yOffset2, rectBottom) + Math.round(outlineStrokeWidth));
		rectLeft = xOffset;
		rectTop = yOffset;
		rectRight = xOffset2;
		rectBottom = yOffset2;
	}

	public final void updateCross(int x, int y, int width, int height) {

		int yOffset = y - offsetY;
		int xOffset = x - offsetX;
		// The area is widened by a whole icon on each side, because each cross is drawn centred on
		// its corner and reaches half an icon beyond it.
		invalidate( Math.min(xOffset, crossLeft) - this.gridCrossIcon.getWidth(),
					Math.min(yOffset, crossTop) - this.gridCrossIcon.getHeight(), 
					Math.max(xOffset+width, crossRight) + this.gridCrossIcon.getWidth(),
					Math.max(yOffset+height, crossBottom) + this.gridCrossIcon.getHeight());
		crossLeft = xOffset;
		crossTop = yOffset;
		crossRight = crossLeft+width;
		crossBottom = crossTop+height;
	}

	public final void clearOutline() {
		rectLeft = -1;
		iconX = -1;
		// Invalidates the whole view, not just the old outline area.
		invalidate();
	}

	public final void clearCross() {
		crossLeft = -1;
		invalidate();
	}

	/**
	 * Does the work of clearOutline and clearCross with a single invalidate.
	 */
	public final void clearAll() {
		rectLeft = -1;
		crossLeft = -1;
		iconX = -1;
		invalidate();
	}

	// Place the icon in the bottom right outline corner
	public final void placeIcon() {
		// Reads rectRight and rectBottom, so it must follow updateOutline. It does not invalidate,
		// so the icon appears on the next redraw.
		int x = rectRight - resizeIcon.getWidth();
		int y = rectBottom - resizeIcon.getHeight();
		iconX = x;
		iconY = y;
	}

	public final boolean hitTestIcon(float x, float y) {
		// Converts to view coordinates and keeps them in touchX and touchY. It then tests against
		// the icon bounds grown by touchSlop, using strict comparisons. For example, an icon at x
		// 200 that is 40 pixels wide matches x from 171 to 269. The result is false while no icon
		// is placed.
		y = y - offsetY;
		x = x - offsetX;
		touchX = (int) x;
		touchY = (int) y;
		Log.d("DashSnapGridView", "icon dimensions x,y: "+ resizeIcon.getWidth() +" "+ resizeIcon.getHeight());
		return(iconX != -1 && iconY != -1
					&& x > (iconX-touchSlop) && x < (iconX + (scale * resizeIcon.getWidth()) + touchSlop)
					&& y > (iconY-touchSlop) && y < (iconY + (scale * resizeIcon.getHeight()) + touchSlop));
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * @param gridSpacing the gridSpacing to set
	 */
	public final void setGridSpacing(int gridSpacing) {
		this.gridSpacing = gridSpacing;
	}

	/**
	 * @param gridHidden the gridHidden to set
	 */
	public final void setGridHidden(boolean gridHidden) {
		// Invalidates only when the value actually changes.
		if(this.gridHidden != gridHidden) {
			this.gridHidden = gridHidden;
			invalidate();
		} else 
			this.gridHidden = gridHidden;
	}
	
	/**
	 * @param promptVisible the promptVisible to set
	 */
	public final void setPromptVisible(boolean promptVisible) {
		this.promptVisible = promptVisible;
		// Invalidates on every call, even when the value is unchanged.
		invalidate();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding the view also turns the prompt off, so it stays off until setPromptVisible(true)
		// is called again.
		if(visibility==View.GONE || visibility==View.INVISIBLE) {
			promptVisible = false;
		}
		if(visibility == View.VISIBLE) {
			// The preference is read each time the view becomes visible, so showBoundaryLines
			// stays false until the first such call.
			showBoundaryLines = AppPreferences.getBoolean(R.string.prefkey_show_boundary_lines);
		}
	}

}
