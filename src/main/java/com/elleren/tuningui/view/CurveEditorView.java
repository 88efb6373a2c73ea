/*
 * Draws a multi-series line chart on a grid and lets the user drag a dashed crosshair to move the
 * selected point of the active series. Point pixels, labels, counts and titles all come from the
 * bound controller, cast to CurveEditorFragment, which also receives drag updates and the final
 * send when a drag ends. The cursor position cursorX/cursorY is kept in plot-relative pixels and
 * is shared by drawing, touch handling and updateCursorPosition. bindController has to run before
 * the first size change or draw, because onSizeChanged, setDisabled and onDraw all use the
 * controller or the paints it creates.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elleren.R;
import com.elleren.tuningui.curve.CurveEditorFragment;

import java.util.ArrayList;

public class CurveEditorView extends View {
  /**
   * Margins around the plot scale from one inset: left is 2g, right g, top (int)(1.2g), bottom
   * (int)(1.5g); with g = 20 that gives 40, 20, 24 and 30 pixels.
   */
  private final int graphInset = (int) getResources().getDimension(R.dimen.curveeditor_graph_inset);
  private final int plotOffsetLeft = graphInset * 2;
  private final int plotOffsetRight = graphInset * 1;
  private final int plotOffsetTop = (int) (1.2f * plotOffsetRight);
  private final int plotOffsetBottom = (int) (1.5f * plotOffsetRight);
  private final int spotRadius = (int) getResources().getDimension(R.dimen.curveeditor_spot_radius);
  private final int spotHaloRadius = (int) getResources().getDimension(R.dimen.curveeditor_spot_selected_halo_radius);

  private int viewWidth;
  private int viewHeight;
  private int plotWidth;
  private int plotHeight;

  /**
   * Plot-relative cursor position, so drawing and hit tests add plotOffsetLeft and plotOffsetTop
   * back on.
   */
  private float cursorX, cursorY;
  private CurveController controller;
  private boolean horizontalCursorTouched = false;
  private boolean verticalCursorTouched = false;
  /**
   * Half-width of the touch band around each cursor line.
   */
  private float touchAreaExpand;
  /**
   * Index of the selected point within the controller's active series.
   */
  private int selectedIndex;
  private Path cursorHandlePath;
  private boolean cursorVisible;
  private boolean disabled = false;

  private Paint linePaint;
  private ArrayList<Paint> curvePaints;
  private Paint spotPaint;
  private Paint selectedSpotPaint;
  private Paint cursorLinePaint;
  private Paint cursorHandlePaint;
  private Paint yAxisLabelPaint;
  private Paint xAxisLabelPaint;
  private ArrayList<Paint> legendPaints;
  private ArrayList<Paint> legendTitlePaints;

  public CurveEditorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public CurveEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  /**
   * Returns one of four fixed colors, repeating every four series; a negative index gives a
   * negative remainder and falls to the default of 0.
   */
  private int colorForCurve(int curveIndex) {
    switch (curveIndex % 4) {
      case 0:
        return 0xffaff5ff;
      case 1:
        return 0xffffb7f1;
      case 2:
        return 0xfff3ff88;
      case 3:
        return 0xffbaffab;
      default:
        return 0;
    }
  }

  /**
   * Snaps the cursor to where the controller places the selected point, using the active series
   * for the y pixel, so the cursor always reflects the stored point rather than the raw finger
   * position.
   */
  private void updateCursorPosition() {
    cursorX = ((CurveEditorFragment) controller).getXPixel(selectedIndex);
    cursorY = ((CurveEditorFragment) controller).getYPixel(((CurveEditorFragment) controller).getSeriesIndex(), selectedIndex);
  }

  /**
   * Creates one curve paint and one legend paint per series, indexed by series number as onDraw
   * expects, plus a single title paint whose text size also sets the legend row height.
   */
  public void bindController(CurveController controller) {
    this.controller = controller;

    curvePaints = new ArrayList<>();
    legendPaints = new ArrayList<>();
    legendTitlePaints = new ArrayList<>();
    for (int i = 0; i < ((CurveEditorFragment) controller).getSeriesCount(); ++i) {
      Paint curvePaint = new Paint();
      curvePaint.setStyle(Paint.Style.STROKE);
      curvePaint.setColor(colorForCurve(i));
      curvePaint.setStrokeWidth(getResources().getDimension(R.dimen.curveeditor_plot_line_width));
      curvePaint.setAntiAlias(true);
      curvePaints.add(curvePaint);

      Paint legendPaint = new Paint();
      legendPaint.setStyle(Paint.Style.FILL);
      legendPaint.setColor(colorForCurve(i));
      legendPaint.setTextSize(getResources().getDimension(R.dimen.curveeditor_axis_label_text_size));
      legendPaint.setAntiAlias(true);
      legendPaint.setTextAlign(Paint.Align.LEFT);
      legendPaints.add(legendPaint);
    }
    Paint legendTitlePaint = new Paint();
    legendTitlePaint.setStyle(Paint.Style.FILL);
    legendTitlePaint.setColor(Color.WHITE);
    legendTitlePaint.setTextSize(getResources().getDimension(R.dimen.curveeditor_axis_label_text_size));
    legendTitlePaint.setAntiAlias(true);
    legendTitlePaint.setTextAlign(Paint.Align.CENTER);
    legendTitlePaints.add(legendTitlePaint);

    // Re-applies the current disabled state so the new curve and legend paints get the same color
    // filter as the fixed paints.
    setDisabled(disabled);  // force reset colors
  }

  public float getPlotWidth() {
    return plotWidth;
  }

  public float getPlotHeight() {
    return plotHeight;
  }

  /**
   * Builds the paints that do not depend on the series count; the cursor line gets an equal on/off
   * dash pattern from one dimension.
   */
  public void initPaints() {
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
    selectedSpotPaint.setColor(getResources().getColor(R.color.curveeditor_spot_selected));
    selectedSpotPaint.setStrokeWidth(getResources().getDimension(R.dimen.curveeditor_spot_selected_halo_stroke));
    selectedSpotPaint.setAntiAlias(true);

    cursorHandlePaint = new Paint();
    cursorHandlePaint.setStyle(Paint.Style.FILL);
    cursorHandlePaint.setColor(getResources().getColor(R.color.curveeditor_cursor_handle));
    cursorHandlePaint.setStrokeWidth(0.5f);
    cursorHandlePaint.setAntiAlias(true);

    Paint disabledOverlayPaint = new Paint();
    disabledOverlayPaint.setStyle(Paint.Style.FILL);
    disabledOverlayPaint.setColor(getResources().getColor(R.color.curveeditor_disabled_overlay_background));
    disabledOverlayPaint.setAntiAlias(true);

    yAxisLabelPaint = new Paint();
    yAxisLabelPaint.setStyle(Paint.Style.FILL);
    yAxisLabelPaint.setColor(Color.WHITE);
    yAxisLabelPaint.setTextSize(getResources().getDimension(R.dimen.curveeditor_axis_label_text_size));
    yAxisLabelPaint.setAntiAlias(true);
    yAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);

    xAxisLabelPaint = new Paint();
    xAxisLabelPaint.setStyle(Paint.Style.FILL);
    xAxisLabelPaint.setColor(Color.WHITE);
    xAxisLabelPaint.setTextSize(getResources().getDimension(R.dimen.curveeditor_axis_label_text_size));
    xAxisLabelPaint.setAntiAlias(true);
    xAxisLabelPaint.setTextAlign(Paint.Align.CENTER);

    cursorLinePaint = new Paint();
    cursorLinePaint.setColor(getResources().getColor(R.color.curveeditor_cursorline));
    cursorLinePaint.setStyle(Paint.Style.STROKE);
    cursorLinePaint.setStrokeWidth(1.0f);
    DashPathEffect pathEffect = new DashPathEffect(
        new float[]{
            getResources().getDimension(R.dimen.cursor_line_dash_interval),
            getResources().getDimension(R.dimen.cursor_line_dash_interval)
        }, 0);
    cursorLinePaint.setPathEffect(pathEffect);

    touchAreaExpand = getResources().getDimension(R.dimen.curveeditor_cursor_touch_area_expand);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    int cursorLineLength = (int) getResources().getDimension(R.dimen.curveeditor_cursor_handle_length);
    int cursorLineWidth = (int) getResources().getDimension(R.dimen.curveeditor_cursor_handle_width);
    cursorHandlePath = new Path();
    cursorHandlePath.moveTo(0, 0);
    cursorHandlePath.rLineTo(-cursorLineLength >> 1, cursorLineWidth >> 1);
    cursorHandlePath.rLineTo(0, cursorLineWidth >> 1);
    cursorHandlePath.rLineTo(cursorLineLength, 0);
    cursorHandlePath.rLineTo(0, -cursorLineWidth >> 1);
    cursorHandlePath.close();
  }

  /**
   * Disabling sets saturation to 0 on the grid, spot, curve and legend paints, so they render in
   * gray; the cursor line and axis label paints are left unfiltered. curvePaints is created in
   * bindController, so this needs that call to have happened first.
   */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;

    ColorFilter cf = null;
    if (disabled) {
      ColorMatrix cm = new ColorMatrix();
      cm.setSaturation(0);
      cf = new ColorMatrixColorFilter(cm);
    }
    linePaint.setColorFilter(cf);
    selectedSpotPaint.setColorFilter(cf);
    spotPaint.setColorFilter(cf);
    for (Paint curvePaint : curvePaints) {
      curvePaint.setColorFilter(cf);
    }
    for (Paint legendPaint : legendPaints) {
      legendPaint.setColorFilter(cf);
    }

    invalidate();
  }

  public void setCursorVisible(boolean visible) {
    cursorVisible = visible;
    invalidate();
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
    updateCursorPosition();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing needs the controller for every coordinate, so an unbound view fails loudly here
    // instead of drawing an empty chart.
    if (controller == null) {
      throw new AndroidRuntimeException("Attempting to draw before controller bound via bindController()");
    }

    viewWidth = getWidth();
    viewHeight = getHeight();

    // Vertical grid line i sits at plotOffsetLeft + i * plotWidth / (count - 1) using integer
    // division; with 5 bins and plotWidth 400 the lines land at 40, 140, 240, 340, 440. Counts
    // need to be at least 2, because the step divides by count minus one.
    int gridX = plotOffsetLeft;
    int axisLabelIndex = 0;
    for (int i = 0; i < ((CurveEditorFragment) controller).getXBinCount(); ++i, ++axisLabelIndex) {
      canvas.drawLine(gridX, plotOffsetTop, gridX, viewHeight - plotOffsetBottom, linePaint);
      // X labels are centered under each grid line, 1.5 text heights below the plot bottom.
      canvas.drawText(((CurveEditorFragment) controller).getXLabel(axisLabelIndex), gridX, viewHeight - plotOffsetBottom + yAxisLabelPaint.getTextSize()*1.5f, xAxisLabelPaint);
      gridX = plotOffsetLeft + (i + 1) * plotWidth / (((CurveEditorFragment) controller).getXBinCount() - 1);
    }
    int gridY = plotOffsetTop;
    axisLabelIndex = 0;
    for (int i = 0; i < ((CurveEditorFragment) controller).getYBinCount(); ++i, ++axisLabelIndex) {
      canvas.drawLine(plotOffsetLeft, gridY, viewWidth - plotOffsetRight, gridY, linePaint);
      // Y labels are right-aligned one text height left of the plot and lowered by half a text
      // height to sit roughly centered on their line.
      canvas.drawText(((CurveEditorFragment) controller).getYLabel(axisLabelIndex), plotOffsetLeft - yAxisLabelPaint.getTextSize(), gridY + xAxisLabelPaint.getTextSize()*0.5f, yAxisLabelPaint);
      gridY = plotOffsetTop + (i + 1) * plotHeight / (((CurveEditorFragment) controller).getYBinCount() - 1);
    }

    for (int series = 0; series < ((CurveEditorFragment) controller).getSeriesCount(); ++series) {
      // Each series is drawn as straight segments joining point i-1 to point i, starting at 1 so a
      // series with fewer than two points draws no line.
      for (int i = 1; i < ((CurveEditorFragment) controller).getBinCountFor(series); ++i) {
        canvas.drawLine(
            plotOffsetLeft + ((CurveEditorFragment) controller).getXPixel(i - 1),
            plotOffsetTop + ((CurveEditorFragment) controller).getYPixel(series, i - 1),
            plotOffsetLeft + ((CurveEditorFragment) controller).getXPixel(i),
            plotOffsetTop + ((CurveEditorFragment) controller).getYPixel(series, i),
            curvePaints.get(series));
      }

      for (int i = 0; i < ((CurveEditorFragment) controller).getBinCountFor(series); ++i) {
        // Only the selected index of the active series gets the filled dot plus stroked halo; the
        // style is set back to FILL before each filled circle because the halo leaves the paint in
        // STROKE.
        if (i == selectedIndex && ((CurveEditorFragment) controller).getSeriesIndex() == series) {
          selectedSpotPaint.setStyle(Paint.Style.FILL);
          canvas.drawCircle(
              plotOffsetLeft + ((CurveEditorFragment) controller).getXPixel(i),
              plotOffsetTop + ((CurveEditorFragment) controller).getYPixel(series, i),
              spotRadius,
              selectedSpotPaint);
          selectedSpotPaint.setStyle(Paint.Style.STROKE);
          canvas.drawCircle(
              plotOffsetLeft + ((CurveEditorFragment) controller).getXPixel(i),
              plotOffsetTop + ((CurveEditorFragment) controller).getYPixel(series, i),
              spotHaloRadius,
              selectedSpotPaint);
        } else {
          canvas.drawCircle(
              plotOffsetLeft + ((CurveEditorFragment) controller).getXPixel(i),
              plotOffsetTop + ((CurveEditorFragment) controller).getYPixel(series, i),
              spotRadius,
              spotPaint);
        }
      }

      // Legend row for a series spans from (series + 0.2) to (series + 1) text heights from the
      // top, with a swatch three text heights wide; with text size 20, series 1 gets a swatch from
      // y 24 to 40 and its title baseline at 40, four text heights right of the plot edge.
      canvas.drawRect(plotOffsetLeft, (series+.2f)*legendTitlePaints.get(0).getTextSize(), plotOffsetLeft + legendTitlePaints.get(0).getTextSize()*3, (series + 1)*legendTitlePaints.get(0).getTextSize(), legendPaints.get(series));

      canvas.drawText(((CurveEditorFragment) controller).getSeriesTitle(series), plotOffsetLeft+legendTitlePaints.get(0).getTextSize()*4, (series + 1)*legendTitlePaints.get(0).getTextSize(), legendPaints.get(series));
    }

    // Axis title is centered horizontally with its baseline on the bottom edge of the view.
    canvas.drawText(((CurveEditorFragment) controller).getXTitle(0), viewWidth>>1, viewHeight, legendTitlePaints.get(0));

    // Both cursor lines span the full plot area, crossing at the selected point.
    if (cursorVisible) {
      canvas.drawLine(
          plotOffsetLeft,
          plotOffsetTop + cursorY,
          viewWidth - plotOffsetRight,
          plotOffsetTop + cursorY,
          cursorLinePaint);
      canvas.drawLine(
          plotOffsetLeft + cursorX,
          plotOffsetTop,
          plotOffsetLeft + cursorX,
          viewHeight - plotOffsetBottom,
          cursorLinePaint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    // Plot size is the view size minus the margins, and updateCursorPosition then replaces the
    // default cursor values with the selected point's position, which is why the controller must
    // already be bound.
    viewWidth = w;
    viewHeight = h;
    cursorY = h - 100;
    cursorX = 100;
    plotWidth = w - plotOffsetLeft - plotOffsetRight;
    plotHeight = h - plotOffsetTop - plotOffsetBottom;
    updateCursorPosition();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false while disabled or with the cursor hidden leaves the gesture to other views.
    if (disabled) return false;
    if (!cursorVisible) return false;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        horizontalCursorTouched = false;
        verticalCursorTouched = false;
        float x = event.getX();
        float y = event.getY();
        // A press within touchAreaExpand of the vertical cursor line enables horizontal dragging,
        // and one near the horizontal line enables vertical dragging; a press at the crossing sets
        // both. Asking the parent not to intercept keeps a scrolling container from taking over
        // the drag.
        if (x > plotOffsetLeft + cursorX - touchAreaExpand && x < cursorX + plotOffsetLeft + touchAreaExpand) {
          Log.d("CurveEditorView", "horizontal cursor touched");
          horizontalCursorTouched = true;
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (y > plotOffsetTop + cursorY - touchAreaExpand && y < cursorY + plotOffsetTop + touchAreaExpand) {
          Log.d("CurveEditorView", "horizontal cursor touched");
          verticalCursorTouched = true;
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (horizontalCursorTouched) {
          // The position is clamped to 0..plotWidth in plot-relative pixels.
          cursorX = event.getX() - plotOffsetLeft;
          // The raw x can fall outside the plot when the finger leaves it, so it is clamped into
          // 0..plotWidth before being passed on.
          if (cursorX > plotWidth) cursorX = plotWidth;
          if (cursorX < 0) cursorX = 0;
        }
        if (verticalCursorTouched) {
          cursorY = event.getY() - plotOffsetTop;
          if (cursorY > plotHeight) cursorY = plotHeight;
          if (cursorY < 0) cursorY = 0;
        }
        if (horizontalCursorTouched || verticalCursorTouched) {
          ((CurveEditorFragment) controller).onPointDragged(selectedIndex, cursorX, cursorY);
          updateCursorPosition();
          invalidate();
        }
        break;

      case MotionEvent.ACTION_UP:
        // The send happens once at the end of any gesture that grabbed a cursor line, even without
        // movement; the flags stay set until the next press clears them, and a cancel falls to the
        // default branch without sending.
        if (horizontalCursorTouched || verticalCursorTouched) {
          ((CurveEditorFragment) controller).sendToEcu(selectedIndex);
        }
        break;

      default:
        break;
    }

    // Returning true for the down event is what makes the view receive the following move and up
    // events.
    return true;
  }

  public interface CurveController {
  }
}
