/*
 * Draws a scatter plot of logged records on a SurfaceView: one channel sets each point's
 * horizontal position, one its vertical position and a third its colour. setAxisLabels picks the
 * three channels from the DataLogger model and setEnabledByName opens the log. A background
 * RenderThread, started and stopped by the surface callbacks, redraws whenever the dirty flag is
 * set. Touch input pans and pinch-zooms by updating offsets, scale and focus, which the render
 * thread applies as a canvas transform. Series and sortedIndexes are guarded by the SurfaceHolder
 * lock, which the render thread also holds while drawing.
 */
package com.elleren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elleren.R;
import com.elleren.util.StringUtils;
import com.elleren.datalog.DataLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class ScatterGraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Pinch zoom multiplies the scale by the gesture factor and clamps it to 0.8–5; for
            // example, 4 × 1.5 = 6 is held at 5. The gesture focus becomes the zoom pivot.
            scale *= detector.getScaleFactor();

            ScatterGraphSurfaceView.this.scale = Math.max(0.8f, Math.min(ScatterGraphSurfaceView.this.scale, 5.0f));
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            ScatterGraphSurfaceView.this.dirty = true;

            return true;
        }
    }

    private final Context context;
    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    /**
     * Id of the pointer that drives panning, or -1 when no finger is tracked.
     */
    private int pointerId = -1;

    /**
     * Channel indexes handed to readRecords: channel 0 plus the three plotted channels, in
     * ascending order.
     */
    private int[] sortedIndexes;

    private int width;
    private int height;
    /**
     * Pan translation in pixels, accumulated from drag movement and applied before scaling.
     */
    private float offsetX, offsetY;
    private float focusX;
    private float focusY;
    private float touchX;
    private float touchY;
    private Paint gridPaint;
    private Paint pointPaint;
    private Paint textPaint;

    private boolean ready;
    private DataLogger model;
    /**
     * Sample buffer indexed as [channel index][record]. Plotted channel indexes must stay below
     * 250, and the record dimension holds N = 64, the block size requested per read.
     */
    private final double[][] samples = new double[250][RenderThread.N];
    private RenderThread renderThread;
    /**
     * Set whenever the axes, pan or zoom change; the render thread draws only while this is true.
     */
    private boolean dirty = true;

    /**
     * One plotted axis: a channel index and short name, plus a copy of that channel's min and max
     * taken from the model.
     */
    private class Series
    {
        private final int index;
        private final String label;
        private float min = 0f;
        private float max = 0f;

        public Series(int index, String label)
        {
            this.index = index;
            this.label = label;
            refresh();
        }

        /**
         * Copies the model's current min and max and returns true if either differed from the
         * stored copy.
         */
        public boolean refresh()
        {
            boolean res = false;
            if(min != model.getMin(index))
            {
                res = true;
                min = model.getMin(index);
            }

            if(max != model.getMax(index))
            {
                res = true;
                max = model.getMax(index);
            }

            return res;
        }
    }

    ArrayList<Series> series = new ArrayList<>();

    private void init()
    {
        // Each view gets its own model; nothing is drawn until setEnabledByName reports that a log
        // file opened.
        this.model = new DataLogger();
        ready = false;

        this.pointPaint = new Paint();
        pointPaint.setColor(0x80ffffff);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeWidth(1);
        pointPaint.setAntiAlias(true);

        Paint labelPaint = new Paint();
        labelPaint.setColor(0xffffffff);
        labelPaint.setTextSize(12);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setAntiAlias(true);

        this.textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(12);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(150);
        textPaint.setTextAlign(Paint.Align.CENTER);

        this.gridPaint = new Paint();
        gridPaint.setStyle( Paint.Style.FILL );
        gridPaint.setAntiAlias(false);
        gridPaint.setFilterBitmap(false);
        gridPaint.setDither( true );
        gridPaint.setColor(getResources().getColor(R.color.logviewer_background));
        // The background tiles this bitmap in both directions across the plot area.
        Shader shader = new BitmapShader(BitmapFactory.decodeResource( getResources(), R.drawable.cf_tile_1b ), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
        gridPaint.setShader(shader);

        // The surface callbacks start the render thread when the surface is created and stop it
        // when the surface is destroyed.
        getHolder().addCallback(this);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public ScatterGraphSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        init();
    }

    public ScatterGraphSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = w;
        this.height = h;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev)
    {
        scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        // Masking strips the pointer index bits so that multi-touch actions match the plain action
        // constants.
        switch(action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                final float x = ev.getX();
                final float y = ev.getY();

                touchX = x;
                touchY = y;

                pointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // The tracked pointer is looked up by id on each move, because its index can shift
                // when other fingers go down or up.
                final int pointerIndex = ev.findPointerIndex(pointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Panning pauses during a pinch, but the last position is still updated so that
                // panning resumes without a jump.
                if(!scaleDetector.isInProgress())
                {
                    final float dx = x - touchX;
                    final float dy = y - touchY;

                    offsetX += dx;
                    offsetY += dy;
                    dirty = true;
                }

                touchX = x;
                touchY = y;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                pointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // Works out which pointer lifted from the index bits of the action.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);

                if(pointerId == this.pointerId)
                {
                    // If the tracked finger lifted, tracking moves to another finger: index 1 when
                    // index 0 lifted, otherwise index 0. For example, lifting index 2 hands over
                    // to index 0.
                    int i = 0;
                    if(pointerIndex == 0)
                        i = 1;

                    final float x = ev.getX(i);
                    final float y = ev.getY(i);

                    touchX = x;
                    touchY = y;
                    this.pointerId = ev.getPointerId(i);
                }
                break;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // A new thread is made for each surface, since a finished Thread cannot be started again;
        // it draws on this view's holder.
        this.renderThread = new RenderThread(getHolder());
        this.renderThread.setName("GraphSurfaceView_thread");
        this.renderThread.setRunning(true);
        this.renderThread.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clears running, then joins until the thread exits, retrying after each interrupt, so no
        // frame is drawn once the surface is gone.
        renderThread.setRunning(false);

        boolean retry = true;
        while(retry)
        {
            try
            {
                renderThread.join();
                retry = false;
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    public DataLogger getModel()
    {
        return model;
    }

    public String getLabel()
    {
        // Index 2 is the colour axis; setAxisLabels must have run first, or the list has no third
        // entry.
        return series.get(2).label;
    }

    public float[] getRange()
    {
        Series z = series.get(2);
        return new float[]{z.min, z.max};
    }

    public void setAxisLabels(String x, String y, String z)
    {
        // The render thread holds this same lock while drawing, so series and sortedIndexes never
        // change in the middle of a frame.
        synchronized(getHolder())
        {
            series.clear();

            int index = model.indexOfChannel(x);
            series.add(new Series(index, model.getShortName(index)));

            index = model.indexOfChannel(y);
            series.add(new Series(index, model.getShortName(index)));

            index = model.indexOfChannel(z);
            series.add(new Series(index, model.getShortName(index)));

            // The array has one slot more than the three series, and that slot holds channel 0;
            // for example, x = 5, y = 2, z = 9 sorts to 0, 2, 5, 9.
            sortedIndexes = new int[series.size() + 1];
            {
                for(int i = 0; i < series.size(); i++)
                    sortedIndexes[i + 1] = series.get(i).index;
                sortedIndexes[0] = 0;
                Arrays.sort(sortedIndexes);
            }

            for(Series s : series)
                s.refresh();

            dirty = true;
        }
    }

    public void setEnabledByName(String fileName)
    {
        // ready takes the result of open, so after a failed open the render thread does not draw.
        this.ready = this.model.open(fileName);
    }

    class RenderThread extends Thread
    {
        /**
         * Records requested per read, and also the second dimension of samples.
         */
        private static final int N = 64;
        private volatile boolean running = false;
        private final SurfaceHolder holder;

        public RenderThread(SurfaceHolder holder)
        {
            this.holder = holder;
        }

        void setRunning(boolean r)
        {
            // Because this takes the holder lock, setRunning waits for any frame being drawn to
            // finish.
            synchronized(holder)
            {
                running = r;
            }
        }

        private void drawGraph(Canvas c)
        {
            // 35 px are kept at the left and bottom for axis ticks and labels.
            int margin = 35;
            c.save();

            // Points map horizontally onto margin..width and vertically onto 0..height-margin; for
            // example, a 500 × 400 view gives x from 35 to 465 and y from 330 down to 0.
            int width = ScatterGraphSurfaceView.this.width - margin;
            int height = ScatterGraphSurfaceView.this.height - margin;

            // Pan is applied first, then zoom about the last pinch focus, so the grid, axes and
            // points all move and scale together.
            c.translate(offsetX, offsetY);
            c.scale(scale, scale, focusX, focusY);
            c.drawColor(0xff000000);
            c.drawRect(0, 0, getWidth(), getHeight(), ScatterGraphSurfaceView.this.gridPaint);

            float[] hsv = new float[3];
            // Pure red gives saturation and value of 1; only the hue is replaced for each point.
            Color.RGBToHSV(0xff, 0, 0, hsv);

            Series x = series.get(0);
            Series y = series.get(1);
            Series z = series.get(2);

            float offset = height;
            // The horizontal axis line sits at y = height and runs to the full view width.
            c.drawLine(margin, offset, ScatterGraphSurfaceView.this.width, offset, textPaint);
            {
                // Ticks are a tenth of the plot width apart; tick i shows min plus i tenths of the
                // range, e.g. range 0–6000 gives 0, 600, … 5400.
                float subdivs = (width - margin) / 10f;
                float value = (x.max - x.min) / 10;
                for(int i = 0; i < 10; i++)
                {
                    offset = margin + (i * subdivs);
                    c.drawLine(offset, height, offset, height + 8, textPaint);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    c.drawText(StringUtils.formatValue(x.label, x.min + i * value), offset, height + 8 + textPaint.getTextSize(), textPaint);
                }
            }

            offset = margin;
            c.drawLine(offset, 0, offset, height, textPaint);
            {
                // Vertical ticks run upward from height - margin, the y position of y.min. With
                // height 365 they sit at 330, 297 … 33, and the last one shows min plus nine
                // tenths of the range.
                float subdivs = (height - margin) / 10f;
                float value = (y.max - y.min) / 10;
                for(int i = 0; i < 10; i++)
                {
                    offset = (height - margin) - (i * subdivs);
                    c.drawLine(margin, offset, margin - 8, offset, textPaint);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    c.drawText(StringUtils.formatValue(y.label, y.min + i * value), margin - 10, textPaint.getTextSize() / 2 + offset - 2, textPaint);
                }
            }

            // Read the records in blocks of N until a short block is returned
            boolean more = true;
            // Each pass reads from rowOffset and advances by the count returned. If readRecords
            // returns 64, 64 and then 22, rows 0, 64 and 128 are read and the loop stops at the
            // short block.
            int rowOffset = 0;
            while(more)
            {
                model.setRowIndex(rowOffset);
                int n = model.readRecords(sortedIndexes, samples, N);
                if(n != N)
                    more = false;

                for(int i = 0; i < n; i++)
                {
                    // A linear map from the channel range to pixels; for example, an x range of
                    // 0–6000 with width 465 puts 3000 at 3000 × 430/6000 + 35 = 250.
                    double xv = (((samples[x.index][i] - x.min) * ((width - margin) / (x.max - x.min))) + margin);
                    // Screen y grows downward, so the scaled value is subtracted from height -
                    // margin to put larger values higher.
                    double yv = ((height - margin) - ((samples[y.index][i] - y.min) * ((height - margin) / (y.max - y.min))));

                    // Hue falls from 240 (blue) at z.min to 1 (red) at z.max; for example, a z
                    // range of 0–100 puts 50 at hue 120.5, which is green.
                    hsv[0] = 240f - (239f / (z.max - z.min)) * (float) (samples[z.index][i] - z.min);
                    int color = Color.HSVToColor(hsv);
                    pointPaint.setColor(color);
                    c.drawPoint((float) xv, (float) yv, pointPaint);
                }

                rowOffset += n;
            }

            c.restore();
        }

        @Override
        public void run()
        {
            Canvas c;
            // Loops until running is cleared, drawing only when a redraw is pending and a log is
            // open.
            while(running)
            {
                if(dirty)
                {
                    c = null;
                    try
                    {
                        if(ready)
                        {
                            c = this.holder.lockCanvas();
                            synchronized(this.holder)
                            {
                                if(c != null)
                                {
                                    // dirty is cleared only after a canvas was obtained, so a failed
                                    // lockCanvas retries on the next pass; it is cleared before
                                    // drawing so a change made during drawing is kept.
                                    dirty = false;
                                    drawGraph(c);
                                }
                            }
                        }
                    }
                    finally
                    {
                        // Posting in finally releases the canvas even if drawing throws.
                        if(c != null)
                            this.holder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }
}
