/*
 * Draws an editable line chart: a grid, one polyline with spots per series from a CurveModel, and
 * a dashed crosshair cursor with arrow handles on the left and bottom edges. Sizing computes the
 * plot area inside the insets and moves the cursor onto the selected point, and setSelectedIndex
 * does the same for a new selection. With a single series and while enabled, dragging near a
 * cursor line moves the selected point through curveModel.movePoint. The cursor is then re-read
 * from the model, and lifting the finger calls endDrag. The model must be set before the view is
 * sized or drawn.
 */
package com.elleren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elleren.R;

public class CurveEditorView extends View {

	private CurveModel curveModel;
	private Paint linePaint, spotPaint, selectedSpotPaint, cursorHandlePaint, cursorLinePaint, plotLinePaint, disabledOverlayPaint;
	private int viewWidth, viewHeight, plotWidth, plotHeight, selectedIndex;
	/**
	 * touchAreaExpand is the half-width of the band around each cursor line that counts as a hit
	 * on that line.
	 */
	private float cursorX, cursorY, touchAreaExpand;

	private boolean draggingX = false;
	private boolean draggingY = false;

	/**
	 * These are the tip positions of the two handles: the bottom handle sits on the plot's bottom
	 * edge and the left handle on its left edge.
	 */
	private int handleYBottom, handleXLeft;
	private Path handlePath;

	/**
	 * Field initializers run after the View superclass constructor, so getResources() is already
	 * usable here; every inset starts at the same dimension.
	 */
	private int insetInitial = (int) getResources().getDimension(
			R.dimen.curveeditor_graph_inset);

	private int insetLeft = insetInitial, insetRight = insetInitial,
			insetTop = insetInitial, insetBottom = insetInitial;
	private final int spotRadius = (int) getResources().getDimension(
			R.dimen.curveeditor_spot_radius);
	private final int selectedHaloRadius = (int) getResources().getDimension(
			R.dimen.curveeditor_spot_selected_halo_radius);

	private boolean disabled=false;
	
	public CurveEditorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints();
	}

	public CurveEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints();
	}

	public CurveEditorView(Context context) {
		super(context);

		initPaints();
	}

	private void initPaints() {
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(getResources().getColor(R.color.curveeditor_line));
		linePaint.setStrokeWidth(0.5f);
		linePaint.setAntiAlias(true);

		spotPaint = new Paint();
		spotPaint.setStyle(Paint.Style.FILL);
		spotPaint.setColor(getResources().getColor(R.color.curveeditor_spot));
		spotPaint.setStrokeWidth(0.5f);
		spotPaint.setAntiAlias(true);

		selectedSpotPaint = new Paint();
		selectedSpotPaint.setColor(getResources().getColor(
				R.color.curveeditor_spot_selected));
		selectedSpotPaint
				.setStrokeWidth(getResources().getDimension(
						R.dimen.curveeditor_spot_selected_halo_stroke));
		selectedSpotPaint.setAntiAlias(true);

		plotLinePaint = new Paint();
		plotLinePaint.setStyle(Paint.Style.STROKE);
		plotLinePaint.setColor(getResources().getColor(
				R.color.curveeditor_plot_line));
		plotLinePaint.setStrokeWidth(getResources().getDimension(
				R.dimen.curveeditor_plot_line_width));
		plotLinePaint.setAntiAlias(true);

		cursorHandlePaint = new Paint();
		cursorHandlePaint.setStyle(Paint.Style.FILL);
		cursorHandlePaint.setColor(getResources().getColor(
				R.color.curveeditor_cursor_handle));
		cursorHandlePaint.setStrokeWidth(0.5f);
		cursorHandlePaint.setAntiAlias(true);
		
		disabledOverlayPaint = new Paint();
		disabledOverlayPaint.setStyle(Paint.Style.FILL);
		disabledOverlayPaint.setColor(getResources().getColor(R.color.curveeditor_disabled_overlay_background));
		disabledOverlayPaint.setAntiAlias(true);

		cursorLinePaint = new Paint();
		cursorLinePaint.setColor(getResources().getColor(
				R.color.curveeditor_cursorline));
		cursorLinePaint.setStyle(Paint.Style.STROKE);
		cursorLinePaint.setStrokeWidth(1);

		DashPathEffect dashPath = new DashPathEffect(new float[] {
				getResources().getDimension(R.dimen.cursor_line_dash_interval),
				getResources().getDimension(R.dimen.cursor_line_dash_interval) },
				0);
		cursorLinePaint.setPathEffect(dashPath);

		touchAreaExpand = getResources().getDimension(
				R.dimen.curveeditor_cursor_touch_area_expand);

		// setLayerType exists from API 11 on, so the call is guarded; on those versions the view
		// is drawn in software.
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		int handleLength = (int) getResources().getDimension(
				R.dimen.curveeditor_cursor_handle_length);
		int handleWidth = (int) getResources().getDimension(
				R.dimen.curveeditor_cursor_handle_width);

		// The handle outline has its tip at the origin. For length 20 and width 10 the corners are
		// (0,0), (-10,5), (-10,10), (10,10) and (10,5), which makes an arrow pointing up with its
		// body below the tip.
		handlePath = new Path();
		handlePath.moveTo(0, 0);
		handlePath.rLineTo(-handleLength / 2, handleWidth / 2);
		handlePath.rLineTo(0, handleWidth / 2);
		handlePath.rLineTo(handleLength, 0);
		handlePath.rLineTo(0, -handleWidth / 2);

		handlePath.close();

	}

	public final void setDisabled() {
		disabled=true;
		invalidate();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewWidth = w;
		viewHeight = h;

		handleYBottom = viewHeight - insetBottom;
		handleXLeft = insetLeft;

		cursorY = viewHeight - 100;
		cursorX = 100;

		// The plot area is the view minus the insets; a view 400 wide with 20 on each side gives
		// 360.
		plotWidth = viewWidth - insetLeft - insetRight;
		plotHeight = viewHeight - insetTop - insetBottom;

		// This overwrites the cursor with the selected point's position, so curveModel must
		// already be set when the view is first sized.
		updateCursorPosition(selectedIndex);

	}

	public final float getPlotWidth() {
		return plotWidth;
	}

	public final float getPlotHeight() {
		return plotHeight;
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		updateCursorPosition(this.selectedIndex);
		invalidate();
	}

	public final void setCurveModel(CurveModel model) {
		this.curveModel = model;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		viewWidth = getWidth();
		viewHeight = getHeight();
		// Grid lines are drawn inside the series loop, so they are repeated once per series.
		for (int plot = 0; plot < curveModel.seriesCount(); plot++) {
			{
				// Vertical lines step by plotWidth/(columnCount-1) from insetLeft until the view's
				// right edge. With plotWidth 300, 4 columns, insetLeft 20 and width 340 they fall
				// at 20, 120, 220 and 320. The step needs at least two columns.
				for (int i = insetLeft; i < viewWidth; i += (plotWidth / (curveModel
						.columnCount() - 1))) {
					canvas.drawLine(i, insetTop, i, viewHeight - insetBottom,
							linePaint);
				}
			}

			for (int i = insetTop; i < viewHeight; i += plotHeight
					/ (curveModel.rowCount() - 1)) {
				canvas.drawLine(insetLeft, i, viewWidth - insetRight, i,
						linePaint);
			}

			// Each point is joined to the previous one. Model offsets become pixels by adding
			// insetLeft to x and subtracting insetBottom from y, the same mapping used for the
			// spots and the cursor.
			for (int i = 1; i < curveModel.pointCount(plot); i++)
				canvas.drawLine(
						insetLeft + curveModel.xOffset(i - 1), -insetBottom
								+ curveModel.yOffset(plot, i - 1), insetLeft
								+ curveModel.xOffset(i),
						-insetBottom + curveModel.yOffset(plot, i),
						plotLinePaint);

			for (int spot = 0; spot < curveModel.pointCount(plot); spot++) {
				// selectedIndex is matched in every series. The selected spot is a filled disc
				// plus a stroked halo drawn with the same paint, so its style is switched between
				// the two calls.
				if (spot == selectedIndex) {
					selectedSpotPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(insetLeft + curveModel.xOffset(spot),
							-insetBottom + curveModel.yOffset(plot, spot),
							spotRadius, selectedSpotPaint);
					selectedSpotPaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(insetLeft + curveModel.xOffset(spot),
							-insetBottom + curveModel.yOffset(plot, spot),
							selectedHaloRadius, selectedSpotPaint);
				} else {
					canvas.drawCircle(insetLeft + curveModel.xOffset(spot),
							-insetBottom + curveModel.yOffset(plot, spot),
							spotRadius, spotPaint);
				}
			}

		}

		// draw cursor
		{
			// draw horizontal line
			canvas.drawLine(insetLeft, cursorY, viewWidth - insetRight, cursorY,
					cursorLinePaint);
			// draw vertical line
			canvas.drawLine(cursorX, insetTop, cursorX, viewHeight
					- insetBottom, cursorLinePaint);

			{
				// Rotating the handle 90 degrees about its tip turns the arrow to point right,
				// with its body extending left. It is then moved to the left edge at the cursor's
				// height.
				float translateX = handleXLeft;
				float translateY = cursorY;
				Path handle2 = new Path(handlePath);

				Matrix matrix = new Matrix();
				matrix.setRotate(90, 0, 0);
				matrix.postTranslate(translateX, translateY);

				handle2.transform(matrix);
				canvas.drawPath(handle2, cursorHandlePaint);

			}

			{
				float translateX = cursorX;
				float translateY = handleYBottom;
				Path handle2 = new Path(handlePath);

				Matrix matrix = new Matrix();
				// The bottom handle keeps its upward orientation and is only moved to the cursor's
				// x on the plot's bottom edge.
				matrix.setTranslate(translateX, translateY);
				handle2.transform(matrix);

				canvas.drawPath(handle2, cursorHandlePaint);

			}
		}
		
		// The overlay is drawn last so it covers the grid, the curves and the cursor.
		if (disabled)
			canvas.drawRect(0, 0, viewWidth, viewHeight, disabledOverlayPaint);

	}

	/**
	 * This places the cursor on the first series' point at leadIndex, in pixels, and is the
	 * inverse of the mapping used in onTouchEvent.
	 */
	private void updateCursorPosition(int leadIndex) {

		cursorX = curveModel.xOffset(leadIndex) + insetLeft;
		cursorY = curveModel.yOffset(0, leadIndex) - insetBottom;

	}


	/**
	 * When a gesture is refused, returning false means the view gets none of its later events;
	 * otherwise every event is consumed by returning true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// touch editing is only possible for a single series while enabled
		if (curveModel.seriesCount() > 1 || disabled)
			return false;

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			draggingX = false;
			draggingY = false;

			float touchedX = ev.getX();
			float touchedY = ev.getY();

			// A touch within touchAreaExpand of the vertical line at cursorX starts an x drag, and
			// one near the horizontal line starts a y drag; near the crossing both start. The
			// parent is asked not to intercept, so a scrolling container cannot take over the
			// drag.
			if (touchedX > cursorX - touchAreaExpand
					&& touchedX < cursorX + touchAreaExpand) {
				Log.d("CurveEditorView", "horizontal cursor touched");
				draggingX = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (touchedY > cursorY - touchAreaExpand
					&& touchedY < cursorY + touchAreaExpand) {
				Log.d("CurveEditorView", "horizontal cursor touched");
				draggingY = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (draggingX) {
				// The dragged coordinate is clamped to the plot area between the insets.
				cursorX = ev.getX();
				if (cursorX > viewWidth - insetRight)
					cursorX = viewWidth - insetRight;
				if (cursorX < insetLeft)
					cursorX = insetLeft;
			}
			if (draggingY) {
				cursorY = ev.getY();
				if (cursorY > viewHeight - insetBottom)
					cursorY = viewHeight - insetBottom;
				if (cursorY < insetTop)
					cursorY = insetTop;
			}

			if (draggingX || draggingY) {
				// Pixels are turned back into model offsets; for example, insetLeft 20 and cursorX
				// 150 give 130. The cursor is then re-read from the model, so it follows the
				// position the model stores.
				curveModel.movePoint(selectedIndex, cursorX - insetLeft,
						cursorY + insetBottom);
				updateCursorPosition(selectedIndex);
				invalidate();
			}
			break;
		}

		case MotionEvent.ACTION_UP:
			// endDrag is called only when this gesture actually dragged a cursor.
			if (!(draggingX || draggingY))
				break;
			curveModel.endDrag(selectedIndex);
			break;
		default:
			break;
		}

		return true;
	}
}
