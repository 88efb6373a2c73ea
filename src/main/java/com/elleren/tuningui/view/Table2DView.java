/*
 * Draws a zoomable, pannable grid of table cells coloured by value, with a row of X axis labels
 * pinned to the bottom and a column of Y axis labels pinned to the left, and lets the user select
 * cell ranges by touch. All table data, labels, selection bounds and the interpolated operating
 * point come from the model, which every use casts to TableEditorFragment, so setModel must run
 * before measuring, drawing or touching. Measuring sizes the cells, layout refreshes the colour
 * range, and drawing runs three clipped passes that share the zoom and offset fields updated by
 * the touch and pinch handlers. A touchMode state (0 idle, 2 panning, 3 zooming, 4 selection drag)
 * coordinates the raw touch handler with the gesture and scale detectors.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.elleren.DebugOverride;
import com.elleren.R;
import com.elleren.tuningui.curve.TableEditorFragment;
import com.elleren.tuningui.panel.TuningMarker;
import com.elleren.util.ColorGradient;

public class Table2DView extends View implements TuningFormView
{
    private final static String TAG = Table2DView.class.getName();

    private TuningMarker model;

    private int cellWidth;
    private int cellHeight;
    private float minValue;
    private float maxValue;
    private boolean highlightEnabled;
    private boolean selecting;
    private boolean moved;
    private float lastTouchX;
    private float lastTouchY;
    private float touchDownX;
    private float touchDownY;
    /**
     * Minimum finger travel in pixels along an axis before a fling nudges the selection.
     */
    private final float minFlingDistance = getResources().getDimension(R.dimen.table_editor_min_nudge_fling_distance);
    /**
     * Movement beyond this many pixels from the touch-down point, in either axis, turns a touch
     * into a pan or a selection drag.
     */
    private final int touchSlop = (int) getResources().getDimension(R.dimen.table_editor_touch_slop);
    /**
     * Inset on each side of a cell's coloured fill, so neighbouring fills are separated by twice
     * this gap.
     */
    private final int cellBorder = (int) getResources().getDimension(R.dimen.table_editor_2d_cell_border);

    private ScaleGestureDetector scaleDetector;
    /**
     * Replaced by onMeasure; used as the far edge of the clip rectangles in onDraw.
     */
    private int viewWidth = 1000000;
    private int viewHeight = 1000000;
    private Paint cellPaint;
    private Paint selectionPaint;
    private Paint highlightPaint;
    private Paint textPaint;
    private Paint boldTextPaint;
    /**
     * When set, touches are ignored and the cell, highlight and selection paints draw without
     * colour.
     */
    private boolean grayscale = false;
    /**
     * The pinch handler keeps this between 1 and 2.
     */
    private float zoom = 1f;
    /**
     * Screen-space pan in pixels: drawing maps content x to x*zoom - offsetX, and both offsets are
     * clamped to 0..(zoom-1) times the view size.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    /**
     * 0 idle, 2 panning, 3 pinch zooming, 4 selection drag; ACTION_UP and ACTION_CANCEL reset it
     * to 0.
     */
    private int touchMode = 0;
    private final GestureDetector gestureDetector =  new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
    {
        // The detector runs before onTouchEvent records the new touch-down point, so touchDownX/Y
        // still hold the first tap's position, which becomes the single selected cell.
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Log.d(TAG, "TapUp");
            selecting = false;// Double tap ends large selection
            int selX = columnAt(touchDownX);
            int selY = rowAt(touchDownY);
            ((TableEditorFragment)model).setSelection(selX, selY, selX, selY);
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // A long press while idle arms range selection: while selecting stays true, later
            // touch-downs and drags go to selection-drag mode.
            if (touchMode == 2 || touchMode == 3)
                return;// Only initiate selection when not moving / zooming
            Log.d(TAG, "LongPress");
            if (touchMode == 0)
            {
                touchMode = 4;
                selecting = true;// Long press enables large selection
                ((TableEditorFragment)model).refreshLabels();
            }
        }

        // Nudges the selection by one cell per axis; a diagonal fling can move it on both axes at
        // once.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (zoom != 1 || selecting)
            {
                // Fling should only be active when fully zoomed out
                return true;
            }

            // deltaY first holds horizontal travel and is then reused for vertical travel; a swipe
            // counts when it travels more than minFlingDistance pixels and is faster than 100
            // pixels per second.
            float deltaY = Math.abs(e1.getX()-e2.getX());
            if (deltaY > minFlingDistance && Math.abs(velocityX) > 100)
            {
                ((TableEditorFragment)model).moveSelection(velocityX > 0 ? 1 : -1, 0);
                invalidate();
            }

            deltaY = Math.abs(e1.getY()-e2.getY());
            if (deltaY > minFlingDistance && Math.abs(velocityY) > 100)
            {
                ((TableEditorFragment)model).moveSelection(0, velocityY > 0 ? -1 : 1);
                invalidate();
            }
            return true;
        }
    });

    public Table2DView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Starts at the full cell height and shrinks both text paints in 0.5 steps until a run of cols
     * '8' characters fits within width minus 10 pixels, or the size reaches 0.5; for cols 4 the
     * string measured is "8888".
     */
    private void fitTextSize(float width, float height, int cols)
    {
        textPaint.setTextSize(height);
        boldTextPaint.setTextSize(height);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < cols; i++)
        {
            sb.append('8');
        }
        while (height > 0.5f && textPaint.measureText(sb.toString()) > width-10)
        {
            height-=0.5f;
            textPaint.setTextSize(height);
            boldTextPaint.setTextSize(height);
        }
    }

    /**
     * Draws one cell in unscaled content coordinates: the fill colour comes from where value lies
     * between minValue and maxValue, an optional overlay paint covers the whole cell, and cells
     * inside the selection bounds get the selection wash and a bold label.
     */
    private void drawCell(Canvas canvas, int selX, int selY, String label, float value, Paint paint)
    {
        int left = cellWidth * selX;
        // Rows count upward: with 9 Y rows and 100 px cells, row 9 starts at top 0, row 1 at 800
        // and row 0, the X axis, at 900.
        int top = cellHeight * (((TableEditorFragment)model).getYAxisRows() - selY);

        int[] color = ColorGradient.interpolateColor(value, minValue, maxValue);
        cellPaint.setColor(Color.rgb(color[0], color[1], color[2]));
        canvas.drawRect(left+cellBorder, top+cellBorder, left+cellWidth-cellBorder, top+cellHeight-cellBorder, cellPaint);
        if (paint != null)
        {
            canvas.drawRect(left, top, left + cellWidth, top + cellHeight, paint);
        }
        // The column index is checked against the selection's start/end row bounds and the row
        // index against its start/end col bounds, as the model names them.
        if (highlightEnabled
                && selX >= ((TableEditorFragment)model).getSelectionStartRow() && selX <= ((TableEditorFragment)model).getSelectionEndRow()
                && selY >= ((TableEditorFragment)model).getSelectionStartCol() && selY <= ((TableEditorFragment)model).getSelectionEndCol())
        {
            canvas.drawRect(left, top, left + cellWidth, top + cellHeight, selectionPaint);
            // CENTER alignment centres the label horizontally; a baseline at top + (cellHeight +
            // textSize)/2 roughly centres digits vertically.
            canvas.drawText(label, left+(cellWidth>>1), top+(cellHeight+textPaint.getTextSize())/2, boldTextPaint);
        }
        else
        {
            canvas.drawText(label, left+(cellWidth>>1), top+(cellHeight+textPaint.getTextSize())/2, textPaint);
        }
    }

    /**
     * The highlight paint's alpha is overwritten for each highlighted cell in onDraw.
     */
    private void initPaints(Context context)
    {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(0x70FF0000);
        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(0xC0FFFFFF);
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0xFFFFFF00);
        highlightPaint.setStrokeWidth(getResources().getDimension(R.dimen.highlighted_cell_stroke));
        highlightPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFF000000);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        boldTextPaint = new Paint();
        boldTextPaint.setStyle(Paint.Style.FILL);
        boldTextPaint.setColor(0xFF000000);
        boldTextPaint.setStrokeWidth(1);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        boldTextPaint.setTextAlign(Paint.Align.CENTER);
        scaleDetector = new ScaleGestureDetector(context, new Table2DScaleListener());
    }

    /**
     * Touches in the bottom strip, one scaled cell tall, give 0 because the X axis row is pinned
     * there. Otherwise y becomes content y as (y + offsetY)/zoom, is capped at getYAxisRows()
     * cells and flipped; e.g. 9 rows, 100 px cells, zoom 1, y 150 gives val 1 and row 8.
     */
    private int rowAt(float touchDownY)
    {
        if (touchDownY > getHeight() - cellHeight*zoom)
            return 0;
        touchDownY = Math.max((touchDownY+offsetY)/zoom, 0);
        int val = Math.min(((TableEditorFragment)model).getYAxisRows(), (int)touchDownY/cellHeight);
        return ((TableEditorFragment)model).getYAxisRows()-val;
    }

    /**
     * The left strip, one scaled cell wide, holds the pinned Y axis and gives 0; other x values
     * become content x as (x + offsetX)/zoom, capped at getXAxisRows(); e.g. zoom 2, offsetX 200,
     * 100 px cells and x 300 give content 250 and column 2.
     */
    private int columnAt(float x)
    {
        if (x < cellWidth*zoom)
            return 0;
        x = Math.max((x+offsetX)/zoom, 0);
        return Math.min(((TableEditorFragment)model).getXAxisRows(), (int)x/cellWidth);
    }

    /**
     * Scans every value cell for the colour gradient's range; with no cells the bounds stay at
     * Float.MAX_VALUE and -Float.MAX_VALUE.
     */
    @Override
    public void updateValueRange()
    {
        minValue = Float.MAX_VALUE;
        maxValue = -Float.MAX_VALUE;
        for(int col = 1; col <= ((TableEditorFragment)model).getXAxisRows(); col++)
        {
            for(int row = 1; row <= ((TableEditorFragment)model).getYAxisRows(); row++)
            {
                if (((TableEditorFragment)model).getCheckedCellValue(col, row) < minValue)
                    minValue = ((TableEditorFragment)model).getCheckedCellValue(col, row);
                if (((TableEditorFragment)model).getCheckedCellValue(col, row) > maxValue)
                    maxValue = ((TableEditorFragment)model).getCheckedCellValue(col, row);
            }
        }
    }

    @Override
    public void setEditable(boolean editMode)
    {
        // Selection highlighting follows edit mode, and any armed range selection is dropped;
        // touches are ignored while this is false.
        highlightEnabled = editMode;
        selecting = false;
        invalidate();
    }

    @Override
    public void setModel(TuningMarker model)
    {
        this.model = model;
    }

    @Override
    public boolean supportsSelection()
    {
        return true;
    }

    @Override
    public boolean isSelecting()
    {
        return selecting;
    }

    @Override
    public void setGrayscale(boolean overlay)
    {
        this.grayscale = overlay;
        // A zero-saturation colour matrix turns fills, highlights and the selection wash gray,
        // while the text paints keep their colour; false clears the filter by setting null.
        ColorFilter cf = null;
        if (overlay)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            cf = new ColorMatrixColorFilter(matrix);
        }
        cellPaint.setColorFilter(cf);
        highlightPaint.setColorFilter(cf);
        selectionPaint.setColorFilter(cf);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Text is refitted before each pass because values, X labels and Y labels can need
        // different digit counts.
        fitTextSize(cellWidth, cellHeight, ((TableEditorFragment)model).getValueCols());// X Axis might have different format
        canvas.save();// Value area
        if (zoom > 1)
        {
            // When zoomed, clips off the left axis column and the bottom axis row, both scaled, so
            // panned value cells don't show behind the axis strips.
            canvas.clipRect((cellWidth+cellBorder)*zoom, 0, viewWidth, viewHeight-(cellHeight+cellBorder*2)*zoom, Region.Op.INTERSECT);
        }

        canvas.scale(zoom, zoom, 0f, 0f);
        // After scaling, translating by -offset/zoom maps content point p to p*zoom - offset on
        // screen, the inverse used by rowAt and columnAt.
        canvas.translate(-offsetX/zoom, -offsetY/zoom);
        for(int row = 1; row <= ((TableEditorFragment)model).getYAxisRows(); row++)
        {
            for(int col = 1; col <= ((TableEditorFragment)model).getXAxisRows(); col++)
            {
                drawCell(canvas, col, row, ((TableEditorFragment)model).getCellLabel(col, row), ((TableEditorFragment)model).getCheckedCellValue(col, row), null);
            }
        }
        // The model fills the weights of the two neighbouring columns and rows and returns the
        // first index of each pair.
        float [] weightsX = new float[2];
        float [] weightsY = new float[2];
        int selX = ((TableEditorFragment)model).fillXWeights(weightsX);
        int selY = ((TableEditorFragment)model).fillYWeights(weightsY);

        // Each of the up to four cells around the interpolated point gets alpha equal to its
        // column weight times its row weight; e.g. weightsX {0.75, 0.25} and weightsY {0.5, 0.5}
        // give alpha 95 for (selX, selY). Neighbours past the last column or row are skipped.
        if (selY < ((TableEditorFragment)model).getYAxisRows())
        {
            highlightPaint.setAlpha((int) (weightsX[0] * weightsY[1] * 255));
            drawCell(canvas, selX, selY + 1, ((TableEditorFragment)model).getCellLabel(selX, selY + 1), ((TableEditorFragment)model).getCheckedCellValue(selX, selY + 1), highlightPaint);
        }
        if (selX < ((TableEditorFragment)model).getXAxisRows() && selY < ((TableEditorFragment)model).getYAxisRows())
        {
            highlightPaint.setAlpha((int) (weightsX[1] * weightsY[1] * 255));
            drawCell(canvas, selX+1, selY + 1, ((TableEditorFragment)model).getCellLabel(selX+1, selY + 1), ((TableEditorFragment)model).getCheckedCellValue(selX+1, selY + 1), highlightPaint);
        }

        highlightPaint.setAlpha((int)(weightsX[0]*weightsY[0]*255));
        drawCell(canvas, selX, selY, ((TableEditorFragment)model).getCellLabel(selX, selY), ((TableEditorFragment)model).getCheckedCellValue(selX, selY), highlightPaint);
        if (selX < ((TableEditorFragment)model).getXAxisRows())
        {
            highlightPaint.setAlpha((int) (weightsX[1] * weightsY[0] * 255));
            drawCell(canvas, selX + 1, selY, ((TableEditorFragment)model).getCellLabel(selX + 1, selY), ((TableEditorFragment)model).getCheckedCellValue(selX + 1, selY), highlightPaint);
        }

        // The dot sits half a cell into column selX plus weightsX[1] of a cell, and likewise
        // upward from row selY; its radius of 10 is in content units, so it grows with zoom.
        float centerX = (selX+0.5f+weightsX[1])*cellWidth;
        float centerY = (((TableEditorFragment)model).getYAxisRows()-selY+0.5f-weightsY[1])*cellHeight;
        canvas.drawCircle(centerX, centerY, 10, textPaint);
        canvas.restore();

        fitTextSize(cellWidth, cellHeight, ((TableEditorFragment)model).getXAxisCols());
        canvas.save();// X axis
        // The X axis pans horizontally with the values and is clipped right of the Y axis column.
        canvas.clipRect(cellWidth*zoom, 0, viewWidth, viewHeight, Region.Op.INTERSECT);
        canvas.scale(zoom, zoom, 0f, 0f);
        // The vertical shift keeps the axis row's bottom edge fixed at any zoom: with 9 rows, 100
        // px cells and zoom 2, content bottom 1000 is shifted by -500 and scaled back to 1000.
        canvas.translate(-offsetX/zoom, -(1f-1f/zoom)*(cellHeight*(((TableEditorFragment)model).getYAxisRows()+1)));
        for(int col = 1; col <= ((TableEditorFragment)model).getXAxisRows(); col++)
        {
            drawCell(canvas, col, 0, ((TableEditorFragment)model).getXAxisLabel(col), 0, null);
        }
        canvas.restore();

        fitTextSize(cellWidth, cellHeight, ((TableEditorFragment)model).getYAxisCols());
        canvas.save();// Y axis
        // The Y axis column only moves vertically and is clipped above the bottom X axis strip.
        canvas.clipRect(0, 0, viewWidth, viewHeight-cellHeight*zoom, Region.Op.INTERSECT);
        canvas.scale(zoom, zoom, 0f, 0f);
        canvas.translate(0, -offsetY/zoom);
        for(int row = 1; row <= ((TableEditorFragment)model).getYAxisRows(); row++)
        {
            drawCell(canvas, 0, row, ((TableEditorFragment)model).getYAxisLabel(row), 0, null);
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The colour range is recomputed on every layout pass.
        updateValueRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int specWidth = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to 1000000 pixels when a dimension is unconstrained.
        int w = 1000000;
        int h = 1000000;

        if (specWidth == MeasureSpec.EXACTLY)
            w = wSize;
        else if (specWidth == MeasureSpec.AT_MOST)
            w = Math.min(w, wSize);

        if (specHeight == MeasureSpec.EXACTLY)
            h = hSize;
        else if (specHeight == MeasureSpec.AT_MOST)
            h = Math.min(h, hSize);
        viewWidth = w;
        viewHeight = h;
        Log.d(TAG, String.format("Width %s %d %d  Height %s %d %d", specWidth == MeasureSpec.EXACTLY ? "EXACTLY" : (specWidth == MeasureSpec.AT_MOST ? "AT_MOST" : "SHRUG"), wSize, w, specHeight == MeasureSpec.EXACTLY ? "EXACTLY" : (specHeight == MeasureSpec.AT_MOST ? "AT_MOST" : "SHRUG"), hSize, h));
        // One extra column and row hold the axes, and integer division drops the remainder; e.g.
        // 1000 px with 9 X rows gives 10 columns of 100 px.
        cellWidth = w / (((TableEditorFragment)model).getXAxisRows()+1);
        cellHeight = h / (((TableEditorFragment)model).getYAxisRows()+1);
        setMeasuredDimension(w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events are consumed without effect while grayscale or not editable.
        if (grayscale || !highlightEnabled)
            return true;

        if (DebugOverride.isDebugEnabled())
        {
            // Pinch zoom only receives events in debug mode.
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            // This logs the previous touch-down point, since the fields are updated below it.
            Log.d("DOWN", touchDownX + "  " + touchDownY);
            touchDownX = lastTouchX;
            touchDownY = lastTouchY;
            moved = false;
            // Once a long press has armed selection, each new touch starts in selection-drag mode.
            if (selecting)
                touchMode = 4;
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            touchMode = 0;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // During a pinch, moves are left to the scale detector.
            if (touchMode == 3) // ZOOM
                return false;
            // The choice between selection drag and panning is made once per touch, when movement
            // first exceeds touchSlop.
            if (!moved && (Math.abs(touchDownX-event.getX()) > touchSlop || Math.abs(touchDownY-event.getY()) > touchSlop))
            {
                moved = true;
                if (touchMode == 1 || touchMode == 4)
                {
                    touchMode = 4;// selection drag
                }
                else
                {
                    touchMode = 2;// panning
                }
            }
            if (touchMode == 2)
            {
                float x = event.getX();
                float y = event.getY();
                // Offsets move opposite to the finger so content follows it; with the clamps, zoom
                // 1 allows no panning and zoom 1.5 on a 1000 px wide view keeps offsetX within
                // 0..500.
                offsetX-=x-lastTouchX;
                lastTouchX = x;
                offsetY-=y-lastTouchY;
                lastTouchY = y;
                if (offsetX < 0)
                {
                    offsetX = 0;
                }
                if (offsetX > (zoom-1)*getWidth())
                {
                    offsetX = (zoom-1)*getWidth();
                }
                if (offsetY < 0)
                {
                    offsetY = 0;
                }
                if (offsetY > (zoom-1)*getHeight())
                {
                    offsetY = (zoom-1)*getHeight();
                }
                Log.d(TAG, "offsX "+offsetX+"offsY "+offsetY);
                invalidate();
            }
            if (touchMode == 4)
            {
                Log.d(TAG, "multiSelect");
                // The range runs from the touch-down cell to the cell under the finger; a start on
                // an axis strip keeps that end coordinate at 0, while an end on an axis strip is
                // pulled to the first value cell.
                int selStartX = columnAt(touchDownX);
                int selStartY = rowAt(touchDownY);
                int selEndY = 0;
                int selEndX = 0;
                if (selStartX > 0)
                {
                    selEndX = columnAt(event.getX());
                    if (selEndX == 0)
                    {
                        selEndX = 1;
                    }
                }
                if (selStartY > 0)
                {
                    selEndY = rowAt(event.getY());
                    if (selEndY == 0)
                    {
                        selEndY = 1;
                    }
                }

                // An unchanged single-cell range is not re-sent; otherwise the bounds are swapped
                // so start <= end before updating the model.
                if (selStartX == selEndX && selStartY == selEndY)
                    return true;
                if (selStartX > selEndX)
                {
                    int s = selEndX;
                    selEndX = selStartX;
                    selStartX = s;
                }
                if (selStartY > selEndY)
                {
                    int s = selEndY;
                    selEndY = selStartY;
                    selStartY = s;
                }
                ((TableEditorFragment)model).setSelection(selStartX, selStartY, selEndX, selEndY);
                invalidate();
            }
        }
        return true;
    }

    private class Table2DScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Marks a pinch so raw moves are ignored until the finger lifts.
            touchMode = 3;
            zoom = zoom * detector.getScaleFactor();
            int [] touch = new int[2];
            getLocationOnScreen(touch);
            // Shrinking below 1.2 snaps straight back to 1, so zoom never falls under 1; when the
            // 2x cap is hit the offsets are left as they were.
            if (detector.getScaleFactor() < 1 && zoom < 1.2f)
            {
                zoom = 1;
            }
            if (zoom > 2)
            {
                zoom = 2;
            }
            else
            {
                // Adjust origin in same way
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Keeps the content point under the focus fixed: content = (focus + offset)/zoom,
                // and solving for the new zoom gives offset*s + (s - 1)*focus; e.g. offset 0,
                // focus 400 and s 1.5 give offset 200.
                offsetX = (offsetX * detector.getScaleFactor()) + ((detector.getScaleFactor() - 1) * focusX);
                offsetY = (offsetY * detector.getScaleFactor()) + ((detector.getScaleFactor() - 1) * focusY);
                if (offsetX < 0)
                {
                    offsetX = 0;
                }
                if (offsetX > (zoom-1)*getWidth())
                {
                    offsetX = (zoom-1)*getWidth();
                }
                if (offsetY < 0)
                {
                    offsetY = 0;
                }
                if (offsetY > (zoom-1)*getHeight())
                {
                    offsetY = (zoom-1)*getHeight();
                }
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {

        }
    }

    public Table2DView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints(context);
    }
}
