/*
 * Draws a TableModel as a grid of value cells colored by value, with column labels along the
 * bottom row and row labels in the left column, and lets the user zoom, pan and drag out a
 * rectangular selection. setTableModel must be called before the view is measured, laid out or
 * drawn, because onMeasure, onLayout and onDraw all read tableModel. onMeasure derives
 * square-capped cell sizes from the model's dimensions, and onLayout recomputes the value range
 * that drawCell passes to ColorScale. onTouchEvent feeds the scale and gesture detectors and then
 * uses touchMode to either shift offsetX/offsetY or write a normalized selection rectangle back to
 * the model. Selection coordinates are display cells: column 0 is the label column and row
 * getRowCount() is the label row.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.elleren.DeviceFeatures;
import com.elleren.R;
import com.elleren.color.ColorScale;

public class TableEditView extends View {
    static final String LOG_TAG = TableEditView.class.getName();

    private Paint gridPaint;
    private Paint textPaint;
    private Paint boldTextPaint;
    private Paint highlightPaint;
    private Paint cellPaint;
    private Paint selectedPaint;

    private int cellWidth;
    private int cellHeight;
    private float minValue;
    private float maxValue;

    TableModel tableModel;

    private boolean selectionEnabled;
    boolean pendingSelect;

    private boolean moved;
    private float downX;
    private float downY;
    float lastDownX;
    float lastDownY;
    /**
     * Field initializers run after the View super constructor, so getResources() is already usable
     * here.
     */
    final float minNudgeFlingDistance = getResources().getDimension(R.dimen.table_editor_min_nudge_fling_distance);
    private final int touchSlop = (int) getResources().getDimension(R.dimen.table_editor_touch_slop);
    private boolean grayscale = false;
    private ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    float zoomScale = 1;
    float offsetX = 0;
    float offsetY = 0;
    // 2 = panning, 4 = range selection
    int touchMode = 0;

    /**
     * Only grid, cell, highlight and selected paints take a color filter in setGrayscale. Both
     * text paints are black, and fitTextSize keeps their sizes equal.
     */
    private void initPaints(Context context) {

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(getResources().getColor(R.color.logviewer_background));
        gridPaint.setStrokeWidth(0.5f);
        gridPaint.setAntiAlias(true);

        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(0x70ff0000);
        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(0xc0ffffff);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setStrokeWidth(getResources().getDimension(R.dimen.highlighted_cell_stroke));
        highlightPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        boldTextPaint = new Paint();
        boldTextPaint.setStyle(Paint.Style.FILL);
        boldTextPaint.setColor(Color.BLACK);
        boldTextPaint.setStrokeWidth(1);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        boldTextPaint.setTextAlign(Paint.Align.CENTER);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TableEditView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
        initPaints(context);
    }

    public TableEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
        initPaints(context);
    }

    public TableEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
        initPaints(context);
    }

    /**
     * A saturation-0 color matrix turns the cell colors gray, and passing null removes the filter
     * again. While grayscale is on, onTouchEvent ignores all input.
     */
    public final void setGrayscale(boolean grayscale) {
        this.grayscale = grayscale;
        ColorMatrixColorFilter f = null;
        if (this.grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            f = new ColorMatrixColorFilter(matrix);
        }
        gridPaint.setColorFilter(f);
        cellPaint.setColorFilter(f);
        highlightPaint.setColorFilter(f);
        selectedPaint.setColorFilter(f);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateValueRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        cellWidth = width / (tableModel.getColumnCount() + 1);
        cellHeight = height / (tableModel.getRowCount() + 1);
        if (cellHeight > cellWidth) {
            cellHeight = cellWidth;
            height = cellHeight * (tableModel.getRowCount() + 1);
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        this.getLayoutParams().height = height;
        this.getLayoutParams().width = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setTableModel(TableModel model) {
        this.tableModel = model;
    }

    /**
     * The outer save applies zoom to everything. The inner save adds the pan for the value cells
     * only, so the label strips can be re-translated separately and keep their place at the view
     * edges.
     */
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(zoomScale, zoomScale, 0, 0);
        fitTextSize(cellWidth, cellHeight, tableModel.getCellTextLength());
        canvas.save();
        canvas.translate(-offsetX / zoomScale, -offsetY / zoomScale);
        for (int y = 0; y < tableModel.getRowCount(); y++) {
            for (int x = 0; x < tableModel.getColumnCount(); x++) {
                // Model row r is drawn at display row getRowCount()-1-r, so model row 0 sits at
                // the bottom, just above the column labels.
                drawCell(canvas, x + 1, y, tableModel.getValueText(x, tableModel.getRowCount() - y - 1), tableModel.getValue(x, tableModel.getRowCount() - y - 1), null);
            }
        }

        // The four cells around the model's current position are overlaid with highlight alpha
        // taken from products of the fractions. For example, xFrac {0.75, 0.25} and yFrac {1, 0}
        // give alpha 191 for cell (x, y), 63 for (x+1, y) and 0 for the row above.
        float[] xFrac = new float[2];
        float[] yFrac = new float[2];
        int x = tableModel.getCurrentColumn(xFrac);
        int y = tableModel.getCurrentRow(yFrac);

        highlightPaint.setAlpha((int) (xFrac[0] * yFrac[1]*255));
        drawCell(canvas, x + 1, tableModel.getRowCount() - 1 - y - 1, tableModel.getValueText(x, y + 1), tableModel.getValue(x, y + 1), highlightPaint);
        highlightPaint.setAlpha((int) (xFrac[1] * yFrac[1]*255));
        drawCell(canvas, x + 2, tableModel.getRowCount() - 1 - y - 1, tableModel.getValueText(x + 1, y + 1), tableModel.getValue(x + 1, y + 1), highlightPaint);
        highlightPaint.setAlpha((int) (xFrac[0] * yFrac[0]*255));
        if (x >= 0) {
            drawCell(canvas, x + 1, tableModel.getRowCount() - 1 - y, tableModel.getValueText(x, y), tableModel.getValue(x, y), highlightPaint);
        }
        highlightPaint.setAlpha((int) (xFrac[1] * yFrac[0]*255));
        drawCell(canvas, x + 2, tableModel.getRowCount() - 1 - y, tableModel.getValueText(x + 1, y), tableModel.getValue(x + 1, y), highlightPaint);
        // The dot marks the interpolated current position in cell units, shifted by one column for
        // the label column.
        canvas.drawCircle((x + 1.5f + xFrac[1])*cellWidth, (tableModel.getRowCount() - 1.5f - y + yFrac[0])*cellHeight, 10, textPaint);

        canvas.restore();
        fitTextSize(cellWidth, cellHeight, tableModel.getColumnLabelLength());
        canvas.save();
        // This cancels the zoom's vertical growth so the label row stays at the bottom. With H =
        // (rows+1)*cellHeight, the row lands at zoom*rows*cellHeight - (zoom-1)*H, which is H -
        // zoom*cellHeight, so it fills the bottom of the view. Only the horizontal pan applies.
        canvas.translate(-offsetX / zoomScale, -(1 - 1/zoomScale)*(cellHeight*(tableModel.getRowCount() + 1)));
        for (x = 0; x < tableModel.getColumnCount(); x++) {
            drawCellText(canvas, x + 1, tableModel.getRowCount(), tableModel.getColumnLabel(x));
        }
        canvas.restore();
        fitTextSize(cellWidth, cellHeight, tableModel.getRowLabelLength());
        canvas.save();
        // Row labels get only the vertical pan, so they stay in the left column when panning
        // sideways.
        canvas.translate(0, -offsetY / zoomScale);
        for (y = 0; y < tableModel.getRowCount(); y++) {
            drawCellText(canvas, 0, y, tableModel.getRowLabel(tableModel.getRowCount() - 1 - y));
        }
        canvas.restore();
        canvas.restore();
    }


    private void drawCellText(Canvas canvas, int x, int y, String text) {
        // Labels are colored as a cell with value 0 would be under the current range.
        drawCell(canvas, x, y, text, 0, null);
    }

    /**
     * x and y are display cell indices, not model indices. The fill comes first, then the grid
     * stroke, the optional highlight and finally the selection tint, so later layers cover earlier
     * ones.
     */
    private void drawCell(Canvas canvas, int x, int y, String text, float val, Paint highlightPaint) {
        int[] c = ColorScale.toRgb(val, minValue, maxValue);
        cellPaint.setColor(Color.rgb(c[0], c[1], c[2]));
        canvas.drawRect(x * cellWidth, y * cellHeight, x * cellWidth + cellWidth, y * cellHeight + cellHeight, cellPaint);
        canvas.drawRect(x * cellWidth, y * cellHeight, x * cellWidth + cellWidth, y * cellHeight + cellHeight, gridPaint);
        if (highlightPaint != null) {
            canvas.drawRect(x * cellWidth, y * cellHeight, x * cellWidth + cellWidth, y * cellHeight + cellHeight, highlightPaint);
        }

        // The selection bounds are compared in display coordinates, matching what onTouchEvent
        // stores via columnAt and rowAt.
        if (selectionEnabled && x >= tableModel.getSelectionLeft() && x <= tableModel.getSelectionRight() && y >= tableModel.getSelectionTop() && y <= tableModel.getSelectionBottom()) {
            canvas.drawRect(x * cellWidth, y * cellHeight, x * cellWidth + cellWidth, y * cellHeight + cellHeight, selectedPaint);
            // The baseline at y*cellHeight + (cellHeight + textSize)/2 roughly centers digits
            // vertically in the cell.
            canvas.drawText(text, x * cellWidth + cellWidth / 2, y * cellHeight + (cellHeight + textPaint.getTextSize()) / 2f, boldTextPaint);
        } else {
            canvas.drawText(text, x * cellWidth + cellWidth / 2, y * cellHeight + (cellHeight + textPaint.getTextSize()) / 2f, textPaint);
        }
    }

    /**
     * Starts the text size at the full cell height and shrinks it in 0.5 steps until maxLen '8'
     * characters fit within w minus 10 pixels. It stops at 0.5 even if the text still does not
     * fit. With maxLen 0 the sample string measures 0, so the size stays at h unless w is below
     * 10.
     */
    private void fitTextSize(float w, float h, int maxLen) {
        textPaint.setTextSize(h);
        boldTextPaint.setTextSize(h);
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < maxLen; i++) {
            tmp.append('8');
        }
        while (h > 0.5f && textPaint.measureText(tmp.toString()) > w - 10) {
            h -= 0.5;
            textPaint.setTextSize(h);
            boldTextPaint.setTextSize(h);
        }
    }

    /**
     * Needs a fresh call whenever model values change, since it otherwise runs only in onLayout.
     * For an empty table, min stays Float.MAX_VALUE and max stays -Float.MAX_VALUE.
     */
    public final void updateValueRange() {
        minValue = Float.MAX_VALUE;
        maxValue = -Float.MAX_VALUE;
        for (int x = 0; x < tableModel.getColumnCount(); x++) {
            for (int y = 0; y < tableModel.getRowCount(); y++) {
                if (tableModel.getValue(x, y) < minValue) {
                    minValue = tableModel.getValue(x, y);
                }
                if (tableModel.getValue(x, y) > maxValue) {
                    maxValue = tableModel.getValue(x, y);
                }
            }

        }
    }

    /**
     * Maps a screen x to a display column. Points over the fixed label strip (width
     * cellWidth*zoomScale) give 0. Other points are converted to unzoomed content coordinates and
     * capped at getColumnCount(). With zoom 2, offsetX 100, x 300 and cellWidth 50, the result is
     * (400/2)/50 = 4.
     */
    private int columnAt(float x) {
        int column;
        if (x < cellWidth*zoomScale) {
            column = 0;
        } else {
            x = Math.max((offsetX+x)/zoomScale, 0);
            column = Math.min(tableModel.getColumnCount(), (int) x / cellWidth);
        }
        return column;
    }

    /**
     * Mirror of columnAt: points inside the bottom label band map to getRowCount(). Other points
     * become content rows capped at getRowCount().
     */
    private int rowAt(float y) {
        int row;
        if (y > getHeight() - cellHeight*zoomScale) {
            row = tableModel.getRowCount();
        } else {
            y = Math.max((offsetY + y)/zoomScale, 0);
            row = Math.min(tableModel.getRowCount(), (int) y / cellHeight);
        }
        return row;
    }

    /**
     * Returns true even when input is ignored, so the view still consumes the events.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (grayscale || !selectionEnabled) {
            return result;
        }
        if (DeviceFeatures.supportsMultiTouch()) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            Log.d("DOWN", lastDownX + "  " + lastDownY);
            lastDownX = downX;
            lastDownY = downY;
            moved = false;
            // A pending select turns this press directly into range selection instead of waiting
            // to see whether it pans.
            if (pendingSelect) {
                touchMode = 4;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchMode = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchMode != 3) {
                // The first move past touchSlop decides the mode. A press already in mode 1 or 4
                // becomes a selection, and any other press becomes a pan.
                if (!moved && (Math.abs(lastDownX - event.getX()) > touchSlop || Math.abs(lastDownY - event.getY()) > touchSlop)) {
                    moved = true;
                    if (touchMode == 1 || touchMode == 4) {
                        touchMode = 4;
                    } else {
                        touchMode = 2;
                    }
                }

                if (touchMode == 2) {
                    // offsetX and offsetY are screen pixels, hence the division by zoomScale in
                    // onDraw. The pan is clamped to [0, (zoomScale-1)*size]: at zoom 2 and width
                    // 800, offsetX stays within 0..800.
                    offsetX -= event.getX() - downX;
                    downX = event.getX();
                    offsetY -= event.getY() - downY;
                    downY = event.getY();
                    if (offsetX < 0) {
                        offsetX = 0;
                    }
                    if (offsetX > (zoomScale - 1) * getWidth()) {
                        offsetX = (zoomScale - 1) * getWidth();
                    }
                    if (offsetY < 0) offsetY = 0;
                    if (offsetY > (zoomScale - 1) * getHeight()) offsetY = (zoomScale - 1) * getHeight();
                    Log.d(LOG_TAG, "offsX " + offsetX + "offsY " + offsetY);
                    invalidate();
                }

                if (touchMode == 4) {
                    Log.d(LOG_TAG, "multiSelect");
                    // Both ends come from the original press point, which stays fixed during the
                    // drag. A drag starting in the label column keeps end at column 0, and one
                    // starting in the label row keeps endRow at getRowCount().
                    int start = columnAt(lastDownX);
                    int startRow = rowAt(lastDownY);
                    int end = 0;
                    if (start > 0) end = columnAt(event.getX());
                    int endRow = tableModel.getRowCount();
                    if (startRow < endRow ) endRow = rowAt(event.getY());
                    // A drag that is still within one cell leaves the previous selection
                    // unchanged.
                    if (start == end && startRow == endRow) return true;
                    int from, to, top, bottom;
                    // Swaps the ends so the model always gets from <= to and top <= bottom,
                    // whatever the drag direction.
                    if(start > end) {
                        from = end;
                        to = start;
                    } else {
                        from = start;
                        to = end;
                    }
                    if (startRow > endRow) {
                        bottom = startRow;
                        top = endRow;
                    } else {
                        bottom = endRow;
                        top = startRow;
                    }
                    tableModel.setSelection(from, top, to, bottom);
                    invalidate();
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Toggling selection in either direction drops any pending select.
     */
    public final void setSelectionEnabled(boolean state) {
        this.selectionEnabled = state;
        pendingSelect = false;
        invalidate();
    }

    public final boolean isPendingSelect() {
        return pendingSelect;
    }
}
