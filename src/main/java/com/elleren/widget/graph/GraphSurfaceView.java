/*
 * Draws time-series traces read from a DataLogger as a graph that scrolls sideways, zooms with a
 * pinch and has a movable cursor line showing each trace's value. Traces are drawn into a
 * back-buffer bitmap twice the view width that is used as a ring: appendForward draws earlier rows
 * leftwards from readX, prependBackward draws later rows rightwards from writeX, and each frame
 * copies the window between readPos and writePos onto the surface. A thread started in
 * surfaceCreated runs drawFrame and then waits on lock, while UI-thread handlers only set
 * pendingScroll, pendingFling, targetZoom, cursorX or paused and notify lock. ColumnInfo records
 * the row drawn in each 10-pixel column, so a pixel can be mapped back to a row. reloadChannels
 * fills seriesList and channelIds, which every read uses.
 */
package com.elleren.widget.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import com.google.android.gms.common.util.Strings;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.SeriesDatabase;
import com.elleren.datalog.DataLogger;
import com.elleren.log.DebugLog;
import com.elleren.widget.ValueListener;
import com.elleren.widget.ValueSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IllegalFormatException;

/**
 * Acts as its own SurfaceHolder callback and as the Runnable of the render thread, so surface
 * lifetime and the drawing loop share all the fields below.
 */
public class GraphSurfaceView extends SurfaceView implements Callback, ValueListener, Runnable {
  /**
   * Number of rows requested from the DataLogger per readRecords call; both sample arrays hold
   * this many values per channel.
   */
  private static final int COLUMNS_PER_SAMPLEBUFFER = 32;
  /**
   * Row count of the sample arrays, which are indexed by channel index, as trace.getIndex() and
   * channel 0 are used to index them.
   */
  private static final int MAX_CHANNELS = 512;
  /**
   * Zoom is in pixels per second of sample time; pinch zoom keeps targetZoom between MIN_ZOOM and
   * MAX_ZOOM.
   */
  private static final float MAX_ZOOM = 100;
  private static final float MIN_ZOOM = 5;
  private static final String STATE_GRAPH = "graphInstanceState";
  /**
   * Bundle key for the row under the left edge of the window, read back into restorePosition.
   */
  private static final String STATE_RESTOREPOSITION = "restorePosition";
  public static final String TAG = GraphSurfaceView.class.getName();
  private Bitmap tileBitmap;

  private Thread renderThread;
  private SurfaceHolder surfaceHolder;
  private int channelIds[];

  /**
   * Scratch block filled by appendForward and prependBackward while they draw paths.
   */
  private final double[][] samples = new double[MAX_CHANNELS][COLUMNS_PER_SAMPLEBUFFER];
  /**
   * Separate block used only by the cursor search in drawFrame, so the values under the cursor
   * survive the drawing reads.
   */
  private final double[][] sampleBuffer = new double[MAX_CHANNELS][COLUMNS_PER_SAMPLEBUFFER];

  public final ArrayList<Trace> seriesList = new ArrayList<Trace>();
  /**
   * Rows held in sampleBuffer; zero forces the cursor search to read again.
   */
  private int sampleCount = 0;

  public DataLogger dataSource;

  /**
   * Row index of sampleBuffer's first row, added to the found offset when the listener is
   * notified.
   */
  private int currentSample;
  private int tickSpacing = 5; // One tick every 5 seconds

  /**
   * One entry per 10-pixel column of the back buffer. It is volatile because onSaveInstanceState
   * reads it on the UI thread while the render thread replaces it.
   */
  private volatile ColumnInfo[] columns;

  /**
   * Width of the back buffer in pixels, set to twice the view width on the first frame; all ring
   * positions wrap at this value.
   */
  private int bufferWidth;
  /**
   * lastIndex is where appendForward continues and firstIndex is where prependBackward continues;
   * -1 means unknown, and the column table is used instead. sampleIndex is the running row during
   * a draw.
   */
  private int lastIndex, firstIndex, sampleIndex;

  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private static final int TOUCH_CURSORLINE = 0;
  private static final int TOUCH_SCROLL = 1;
  /**
   * Fixed on ACTION_DOWN: a touch within touchSlop of cursorX moves the cursor, anything else
   * scrolls.
   */
  private int touchMode;

  /**
   * Baseline y of the time-label text, set to labelHeight in surfaceCreated.
   */
  private int topMargin;

  private Canvas backCanvas;
  /**
   * If the bitmap is collected, drawFrame recreates it blank before copying, so previously drawn
   * traces are lost.
   */
  private WeakReference<Bitmap> backBuffer;

  /**
   * Set whenever the window moves or the cursor is dragged, so the cursor search reads the data
   * under the cursor again instead of reusing sampleBuffer.
   */
  boolean needsRefetch = false;
  private float searchTime = 0;
  /**
   * Cursor line x in view pixels, starting at 200 on the first frame.
   */
  private int cursorX;
  /**
   * Height shared by all divisions; each division gets plotHeight / maxDivisions pixels, using
   * integer division.
   */
  private int plotHeight;
  private int labelHeight;

  /**
   * Rebuilt each frame: one entry per trace with the y of its value under the cursor, plus one
   * entry with a null series.
   */
  private final ArrayList<CursorPoint> markers = new ArrayList<CursorPoint>();
  /**
   * Largest division number seen by reloadChannels; it starts at 1 and is never lowered.
   */
  private int maxDivisions = 1;

  /**
   * A y position on the cursor line and the trace it belongs to; a null series marks the extra
   * entry added before the traces.
   */
  static class CursorPoint {
    Trace series;
    float position;

    CursorPoint(Trace series, float position) {
      this.series = series;
      this.position = position;
    }
  }

  /**
   * Minimum vertical gap that gives a marker its own label group, and the row height used to count
   * how many labels fit in that gap.
   */
  protected static final int DIVISION_HEIGHT = 35;
  /**
   * Tick lines and the cursor line start at this y, below the time labels.
   */
  protected static final int TICKLINE_HEIGHT = 40;

  private int viewHeight;

  private final Paint markerPaint = new Paint();
  private final Paint backgroundPaint = new Paint();
  private final Paint gridPaint = new Paint();
  private final Paint labelPaint = new Paint();
  private final Paint bitmapPaint = new Paint();
  private final Paint tickPaint = new Paint();
  private final Paint cursorPaint = new Paint();
  private final Paint timestampPaint = new Paint();
  private final Paint markerTextPaint = new Paint();
  private final Paint dropoutPaint = new Paint();
  private final Paint tracePaint = new Paint();

  private Bitmap markerUp, markerDown;
  /**
   * Monitor the render thread waits on; every input handler notifies it so a frame is drawn.
   */
  public final Object lock = new Object();
  private float lastTouchX = 0;
  /**
   * Half-width in pixels of the touch zone around the cursor line, read from a dimension resource.
   */
  private int touchSlop;
  private final RectF tmpRect = new RectF();

  /**
   * x of the last tick labelled by drawTimeLabels, or -1 after a change of drawing direction;
   * drawTimeLabels repaints the label at this spot.
   */
  private float cursorPixel = -1;
  private float cursorTime = 0;
  /**
   * Collects a 3-pixel rectangle for each dropout found in the first trace during one draw; it is
   * filled with gridPaint.
   */
  private final Path clipPath = new Path();
  /**
   * Dropout positions from the latest draw, labelled by drawTimeLabels.
   */
  private final ArrayList<Dropout> dropouts = new ArrayList<GraphSurfaceView.Dropout>();
  private ValueSource listener;

  /**
   * Only the x position is kept; the width argument is not stored.
   */
  private static class Dropout {
    public float x;

    Dropout(float x, float width) {
      this.x = x;
    }
  }

  /**
   * Cleared by surfaceCreated so the next drawFrame allocates the buffer and columns for the
   * current size.
   */
  public boolean initialized = false;
  /**
   * Loop flag for run(); surfaceDestroyed clears it and notifies lock so a waiting thread exits.
   */
  private volatile boolean running;

  public GraphSurfaceView(Context context) {
    super(context);

    initPaints(context);
  }

  public GraphSurfaceView(Context context, AttributeSet atts) {
    super(context, atts);
    initPaints(context);
  }

  public GraphSurfaceView(Context context, AttributeSet atts, int defaultStyles) {
    super(context, atts, defaultStyles);
    initPaints(context);
  }

  /**
   * Pinch zoom changes only targetZoom; drawFrame notices that it differs from zoomScale and
   * rebuilds the strip around the screen centre.
   */
  private class ScaleListener implements OnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Multiplicative and clamped, e.g. 20 × 1.5 = 30, while 80 × 1.5 = 120 is clamped to 100.
      targetZoom *= detector.getScaleFactor();
      if (targetZoom > MAX_ZOOM)
        targetZoom = MAX_ZOOM;
      if (targetZoom < MIN_ZOOM)
        targetZoom = MIN_ZOOM;

      // Wakes the render loop, which otherwise waits until targetZoom differs from zoomScale.
      synchronized (lock) {
        lock.notify();
      }
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

  }

  /**
   * Turns fast horizontal swipes into a decaying scroll through fling().
   */
  private class GestureHandler extends SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        // Counts only if vertical travel is under 250 px, horizontal travel over 20 px and speed
        // over 2200 px/s; a leftward swipe gives a positive amount, which scrolls to later rows.
        if (Math.abs(e1.getY() - e2.getY()) < 250) {
          if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 2200) {
            // The amount is 5% of the speed; e.g. 3000 px/s gives 150, which fling() scales to a
            // pendingFling of 88. Any exception is ignored and the event is still reported as
            // handled.
            fling((int) (Math.abs(velocityX) * 0.05F));
            return true;
          }
          if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 2200) {
            fling((int) (-Math.abs(velocityX) * 0.05F));
          }
        }
      }
      catch (Exception e) {
        // nothing
      }
      return true;
    }

  }

  private int lastColumn = -1;

  /**
   * Draws tick lines and m:ss labels for the time span firstTime to firstTime + elapsed, with
   * firstTime at pixel readPos. Every item is drawn twice, the second copy shifted left by the
   * buffer width, so text crossing the right edge of the ring continues at the left.
   */
  private void drawTimeLabels(float readPos, float firstTime, float elapsed) {
    // First tick is the next multiple of tickSpacing above firstTime, e.g. firstTime 12.3 with
    // spacing 5 gives (int)2.46 = 2, then 3 × 5 = 15.
    int time = ((int) (firstTime / tickSpacing) + 1) * tickSpacing;

    // Paints background over a 100-pixel strip at the tick labelled last time, plus its wrapped
    // copy, and writes that tick's label again.
    if (cursorPixel >= 0) {
      backCanvas.drawRect(cursorPixel, 0, cursorPixel+100, labelHeight, backgroundPaint);
      backCanvas.drawRect(cursorPixel - backBuffer.get().getWidth(), 0, cursorPixel+100 - backBuffer.get().getWidth(), labelHeight, backgroundPaint);

      // Minutes and zero-padded seconds, e.g. 125 s becomes "2:05".
      String cursorLegend = (int) cursorTime / 60 + ":" + ((int) cursorTime % 60 < 10 ? "0" : "") + (int) cursorTime % 60;
      backCanvas.drawText(cursorLegend, cursorPixel, topMargin, timestampPaint);
      backCanvas.drawText(cursorLegend, cursorPixel - backBuffer.get().getWidth(), topMargin, timestampPaint);
    }

    while (time <= firstTime + elapsed) {
      // With zoomScale 20 and readPos 100, tick 15 after firstTime 12.3 lands at 2.7 × 20 + 100 =
      // 154; one subtraction brings a position past the buffer end back into the ring.
      float x = (time - firstTime) * zoomScale + readPos;

      if (x > bufferWidth) {
        x -= bufferWidth;
      }

      String tickLabel = time / 60 + ":" + (time % 60 < 10 ? "0" : "") + time % 60;
      backCanvas.drawText(tickLabel, x, topMargin, timestampPaint);
      backCanvas.drawText(tickLabel, x - backBuffer.get().getWidth(), topMargin, timestampPaint);
      backCanvas.drawLine(x, TICKLINE_HEIGHT, x, viewHeight - 1, tickPaint);
      backCanvas.drawLine(x - backBuffer.get().getWidth(), TICKLINE_HEIGHT, x - backBuffer.get().getWidth(), viewHeight - 1, tickPaint);

      // The last tick drawn, the rightmost one, is remembered for the repaint at the start of the
      // next call.
      cursorTime = time;
      cursorPixel = x;
      time += tickSpacing;
    }

    for (Dropout dropout : dropouts) {
      // Rotates the canvas a quarter turn about each dropout so its text runs vertically, then
      // rotates back so later drawing is unaffected.
      backCanvas.rotate(90, dropout.x, 20);
      backCanvas.drawText(ElleRenApplication.getAppContext().getString(R.string.graph_marker_comms_dropout), dropout.x-15, 30, tickPaint);
      backCanvas.rotate(-90, dropout.x, 20);
    }
  }

  /**
   * Shared by all constructors: creates the detectors, the DataLogger, the back canvas, every
   * Paint and the two marker bitmaps, then registers this view for surface callbacks.
   */
  private void initPaints(Context context) {
    gestureDetector = new GestureDetector(ElleRenApplication.getAppContext(), new GestureHandler());

    dataSource = new DataLogger();
    rendering = false;
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    backCanvas = new Canvas();

    // Used by onTouchEvent to decide whether a touch grabs the cursor line.
    touchSlop = (int) getResources().getDimension(R.dimen.log_viewer_cursorline_touch_area_expand);

    gridPaint.setStyle(Style.FILL);
    gridPaint.setAntiAlias(false);
    gridPaint.setFilterBitmap(false);
    gridPaint.setDither(false);
    gridPaint.setColor(Color.GRAY);

    backgroundPaint.setStyle(Style.FILL);
    backgroundPaint.setAntiAlias(false);
    backgroundPaint.setFilterBitmap(false);
    backgroundPaint.setDither(true);
    backgroundPaint.setColor(getResources().getColor(R.color.logviewer_background));

    tileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cf_tile_1b);

    markerPaint.setColor(0x80FFFFFF);
    markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    markerPaint.setStrokeWidth(1);
    markerPaint.setAntiAlias(true);
    markerPaint.setTextSize(10);

    labelPaint.setColor(Color.WHITE);
    labelPaint.setStyle(Style.FILL);
    labelPaint.setStrokeWidth(1);
    labelPaint.setAntiAlias(true);
    labelPaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size));

    bitmapPaint.setFilterBitmap(false);

    tickPaint.setColor(getResources().getColor(R.color.logviewer_tickline));
    tickPaint.setStyle(Style.STROKE);
    tickPaint.setStrokeWidth(1);
    tickPaint.setAntiAlias(true);
    tickPaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size));

    cursorPaint.setColor(getResources().getColor(R.color.logviewer_cursorline));
    cursorPaint.setStyle(Style.STROKE);
    cursorPaint.setStrokeWidth(1);

    DashPathEffect dashPathEffect = new DashPathEffect(new float[] {
        getResources().getDimension(R.dimen.cursor_line_dash_interval),
        getResources().getDimension(R.dimen.cursor_line_dash_interval) }, 0);
    cursorPaint.setPathEffect(dashPathEffect);

    timestampPaint.setColor(getResources().getColor(R.color.logviewer_timestamp));
    timestampPaint.setStyle(Style.FILL);
    timestampPaint.setStrokeWidth(1);
    timestampPaint.setAntiAlias(true);
    timestampPaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size));
    // Label strip height is 1.25 times the timestamp text size, rounded, e.g. 20 px text gives 25.
    labelHeight = (int) Math.round(timestampPaint.getTextSize() * 1.25);

    markerTextPaint.setColor(Color.WHITE);
    markerTextPaint.setStyle(Style.FILL);
    markerTextPaint.setStrokeWidth(1);
    markerTextPaint.setAntiAlias(true);
    markerTextPaint.setTextSize(14);

    dropoutPaint.setColor(0x4000586F);
    dropoutPaint.setStyle(Style.FILL);

    tracePaint.setStyle(Style.STROKE);
    tracePaint.setStrokeWidth(3);
    tracePaint.setAntiAlias(true);

    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    Canvas markerCanvas = new Canvas();
    // Both markers are 15×15 ARGB bitmaps: the triangle path, apex at the top, is drawn into
    // markerDown.
    markerUp = Bitmap.createBitmap(15, 15, conf);
    markerDown = Bitmap.createBitmap(15, 15, conf);
    Path path = new Path();
    path.moveTo(0, 15);
    path.lineTo(7, 0);
    path.lineTo(15, 15);
    path.close();

    markerCanvas.setBitmap(markerDown);
    markerCanvas.drawPath(path, markerPaint);
    markerCanvas.setBitmap(markerUp);
    Matrix matrix = new Matrix();
    // markerUp receives markerDown turned 180 degrees about (7,7), so its apex points down.
    matrix.setRotate(180, 7, 7);
    markerCanvas.drawBitmap(markerDown, matrix, null);

    getHolder().setFormat(PixelFormat.RGBA_8888);
    // Registers the surfaceCreated, surfaceChanged and surfaceDestroyed callbacks, which start and
    // stop the render thread.
    getHolder().addCallback(this);
  }

  /**
   * While paused, the render loop does not wait and cursor markers are hidden; notify makes the
   * loop re-check the flag.
   */
  private void setPaused(boolean state) {
    paused = state;
    synchronized (lock) {
      lock.notify();
    }
  }

  /**
   * Wraps a negative sum back into the ring once, e.g. with bufferWidth 2160, 50 + (−80) gives
   * 2130.
   */
  int wrapAddNegative(int position, int number) {
    int add = position + number;
    if (add < 0)
      return add + bufferWidth;
    return add;
  }

  /**
   * Wraps a sum at or past bufferWidth once, e.g. 2000 + 300 gives 140 with bufferWidth 2160; a
   * step larger than bufferWidth is not fully wrapped.
   */
  int wrapAdd(int position, int number) {
    int add = position + number;
    if (add >= bufferWidth)
      return add - bufferWidth;
    return add;
  }

  /**
   * Float edges of the traced data in the back buffer: readX is the leftmost drawn point and
   * writeX the rightmost.
   */
  float writeX;
  float readX;
  /**
   * Integer edges of the part of the back buffer copied to the screen; it wraps when readPos >
   * writePos.
   */
  int readPos;
  int writePos;

  /**
   * scrollDelta is the move applied in the current frame (positive shows later rows);
   * pendingScroll collects touch scrolls and is moved into scrollDelta at the end of each frame.
   */
  public int scrollDelta;
  public int pendingScroll;


  /**
   * Runs on the render thread while the surface canvas is locked. In order, it allocates buffers
   * on first use, decays any fling, rebuilds the strip on a zoom change, a restore or a redraw
   * request, applies scrollDelta by drawing or by sliding the window, copies the window to the
   * canvas, and, unless flinging or paused, finds the row under the cursor and draws its markers
   * and labels.
   */
  public void drawFrame(Canvas canvas) {
    if (!initialized) {
      // Example: a 1080-pixel view gives a 2160-pixel ring with the data edge at 1080 and the
      // window at 0.
      bufferWidth = getWidth() * 2;
      writeX = getWidth();
      readX = 0;
      writePos = Math.round(writeX);
      readPos = 0;
      initialized = true;
      firstIndex = lastIndex = sampleIndex = 0;
      cursorX = 200;
      redrawRequested = true;

      backBuffer = new WeakReference<Bitmap>(Bitmap.createBitmap(bufferWidth, getHeight(), Bitmap.Config.ARGB_8888));
      backCanvas.setBitmap(backBuffer.get());
      backCanvas.drawRect(0, 0, bufferWidth, getHeight(), backgroundPaint);
      // (2160 + 100) / 10 = 226 columns, a few more than the 216 that the ring's modulo uses.
      columns = new ColumnInfo[(bufferWidth + 100) / 10];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new ColumnInfo();
      }

      // The background Paint becomes a repeating tile from here on, so later wipes paint the tile
      // instead of a flat colour.
      backgroundPaint.setShader(new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
      getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    // Each frame divides the fling by 1.2 with integer truncation, e.g. 88, 73, 60, 50, 41 … down
    // to 0, and uses it as that frame's scroll.
    if (pendingFling != 0) {
      pendingFling = (int) (pendingFling / 1.2F);
      scrollDelta = pendingFling;
    }

    // Deal with zooming
    float newZoomScale = targetZoom;

    if (newZoomScale != zoomScale) {
      // We've changed zoom - just go with the centre bit
      zoomScale = newZoomScale;

      // Row and offset of the column at the screen centre, e.g. readPos 2000 on a 1080 view gives
      // (2000 + 540) % 2160 = 380, so column 38.
      lastColumn = columns[(readPos + (getWidth() / 2)) % bufferWidth / 10].sampleIndex;
      backCanvas.drawRect(0, 0, bufferWidth, getHeight(), backgroundPaint);

      float xVal = columns[((readPos + (getWidth() / 2)) % bufferWidth) / 10].offset;
      // appendForward runs first from the centre offset with scrollDelta −width/2, starting at the
      // row after the centre row so its block ends on that row. writeX is placed half a buffer
      // away while it runs.
      scrollDelta = -(getWidth() / 2);

      lastIndex = lastColumn + 1;
      this.readX = xVal;
      writeX = (xVal + (bufferWidth / 2)) % bufferWidth;
      appendForward(false);
      firstIndex = lastColumn;

      // Then prependBackward starts at the centre row and draws width/2 to the right; scrollDelta
      // is zeroed so the zoom does not move the window.
      scrollDelta = getWidth() / 2;
      writeX = xVal;

      prependBackward(false);
      scrollDelta = 0;

      // zoomScale 60 or more gives 1 s ticks, 12 to 60 gives 5 s, 8 to 12 gives 10 s, and below 8
      // gives 20 s.
      tickSpacing = 1;
      if (zoomScale < 60)
        tickSpacing = 5;
      if (zoomScale < 12)
        tickSpacing = 10;
      if (zoomScale < 8)
        tickSpacing = 20;
    }
    else if (restorePosition > 0) {
      // Restarts drawing at the saved row: the buffer and columns are cleared and a full screen
      // width is queued as scrollDelta, so the scroll step below fills it through prependBackward.
      firstIndex = restorePosition;
      restorePosition = 0;
      lastIndex = -1;

      readPos = 0;
      readX = getWidth() - 1;
      writePos = Math.round(writeX = getWidth());
      scrollDelta = getWidth();
      backCanvas.drawRect(0, 0, bufferWidth, getHeight(), backgroundPaint);

      // Reset all the column indices
      for (ColumnInfo columnInfo : columns) {
        columnInfo.offset = 0;
        columnInfo.sampleIndex = 0;
      }
    }
    else if (redrawRequested) {
      // Same as a restore, but restarting from the row under the current left edge, so the visible
      // start is kept while traces are redrawn, e.g. after a range change.
      firstIndex = columns[readPos / 10].sampleIndex;
      lastIndex = -1;

      readPos = 0;
      readX = getWidth() - 1;
      writePos = Math.round(writeX = getWidth());
      scrollDelta = getWidth();
      backCanvas.drawRect(0, 0, bufferWidth, getHeight(), backgroundPaint);

      // Reset all the column indices
      for (ColumnInfo columnInfo : columns) {
        columnInfo.offset = 0;
        columnInfo.sampleIndex = 0;
      }
      redrawRequested = false;
    }

    if (scrollDelta > 0) {
      // Are we wrapping?
      needsRefetch = true;

      // Compares the moved window with the drawn area ending at writeX: when the test holds,
      // prependBackward draws more rows and moves the window itself; otherwise both edges just
      // advance over pixels already drawn.
      boolean wrapWriteCopy = writeX < readPos;
      boolean wrapWriteScroll = wrapAdd(writePos, scrollDelta) > writeX;
      boolean wrapReadScroll = wrapAdd(writePos, scrollDelta) <= readPos;

      if (wrapWriteCopy == (wrapWriteScroll == wrapReadScroll)) {
        prependBackward(true);
      }
      else {
        readPos = wrapAdd(readPos, scrollDelta);
        writePos = wrapAdd(writePos, scrollDelta);
      }

      scrollDelta = 0;
    }
    else if (scrollDelta < 0) {
      // Are we wrapping?
      needsRefetch = true;

      // Mirror of the test above for a backward move, where appendForward draws earlier rows if
      // needed.
      boolean wrapWriteCopy = writePos < readX;
      boolean wrapReadCopy = wrapAddNegative(readPos, scrollDelta) < readX;
      boolean wrapReadScroll = wrapAddNegative(readPos, scrollDelta) > writePos;

      if (wrapWriteCopy == (wrapReadCopy == wrapReadScroll)) {
        appendForward(true);
      }
      else {
        readPos = wrapAddNegative(readPos, scrollDelta);
        writePos = wrapAddNegative(writePos, scrollDelta);
      }

      scrollDelta = 0;
    }

    synchronized (this) {
      // Synchronised on this view while the bitmap is checked, recreated and copied.
      if (backBuffer == null || backBuffer.get() == null) {
        backBuffer = new WeakReference<Bitmap>(Bitmap.createBitmap(bufferWidth, getHeight(), Bitmap.Config.ARGB_8888));
        backCanvas.setBitmap(backBuffer.get());
      }
      // Example: bufferWidth 2160, readPos 1800, writePos 720: pixels 1800–2159 go to screen 0–359
      // and pixels 0–720 follow up to the right edge.
      if (readPos > writePos) {
        canvas.drawRect(bufferWidth - 1 - readPos, 0, bufferWidth - readPos, getHeight(), backgroundPaint);
        canvas.drawBitmap(backBuffer.get(), new Rect(readPos, 0, bufferWidth - 1, getHeight() - 1),
            new Rect(0, 0, bufferWidth - 1 - readPos, getHeight() - 1), bitmapPaint);
        canvas.drawBitmap(backBuffer.get(), new Rect(0, 0, writePos, getHeight() - 1),
            new Rect(bufferWidth - readPos, 0, getWidth() - 1, getHeight() - 1), bitmapPaint);
      }
      else {
        // Otherwise a single copy, stretched from writePos − readPos to the view width.
        canvas.drawBitmap(backBuffer.get(), new Rect(readPos, 0, writePos, getHeight() - 1), new Rect(0, 0,
            getWidth() - 1, getHeight() - 1), bitmapPaint);
      }

      // Paints over the right and bottom edge pixels with the background paint.
      canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight(), backgroundPaint);
      canvas.drawLine(0, getHeight() - 0.5f, getWidth(), getHeight() - 0.5f, backgroundPaint);
    }

    canvas.drawLine(cursorX, TICKLINE_HEIGHT, cursorX, viewHeight, cursorPaint);

    // Cursor markers are not drawn while flinging or paused
    if (pendingFling == 0 && !paused) {
      // The null-series entry at position 0 is added before the traces; the label loop never
      // starts a group from index 0, which serves only as the neighbour of index 1.
      markers.clear();
      markers.add(new CursorPoint(null, 0));

      // Column under the cursor, e.g. readPos 2000 and cursorX 200 wrap to pixel 40, so column 4.
      int columnIdx = (wrapAdd(readPos, cursorX) / 10);
      int currentIndex = columns[columnIdx].sampleIndex;
      // Only the time channel is read while searching for the cursor position
      int[] timeChannel = new int[1];

      int direction = 0;
      boolean loadChannels = false;

      if (needsRefetch || sampleCount == 0) {
        dataSource.setRowIndex(currentIndex);
        currentSample = currentIndex;

        // int[1] holds channel 0 only, so the search reads just the time row of up to 32 rows
        // starting at the column's row.
        sampleCount = dataSource.readRecords(timeChannel, sampleBuffer, COLUMNS_PER_SAMPLEBUFFER);

        // Set the cursor time
        searchTime = (float) sampleBuffer[0][0] + (wrapAdd(readPos, cursorX) - columns[columnIdx].offset) / zoomScale;

        loadChannels = true;
      }

      while (sampleCount > 0) {
        // A block starting after searchTime steps back 32 rows. direction = 1 then blocks the
        // forward branch, so the search cannot bounce between two blocks.
        if (needsRefetch && sampleBuffer[0][0] > searchTime) {
          // The sample buffer is ahead of the cursor, therefore we need to
          // travel backwards
          currentIndex -= COLUMNS_PER_SAMPLEBUFFER;
          dataSource.setRowIndex(currentIndex);
          currentSample = currentIndex;
          loadChannels = true;

          sampleCount = dataSource.readRecords(timeChannel, sampleBuffer, COLUMNS_PER_SAMPLEBUFFER);

          direction = 1;
        }
        else if (needsRefetch && sampleBuffer[0][sampleCount - 1] < searchTime && direction != 1) {
          // The sample buffer is behind the cursor, therefore we need to
          // travel forwards
          currentIndex += COLUMNS_PER_SAMPLEBUFFER;
          dataSource.setRowIndex(currentIndex);
          currentSample = currentIndex;
          loadChannels = true;

          sampleCount = dataSource.readRecords(timeChannel, sampleBuffer, COLUMNS_PER_SAMPLEBUFFER);
        }
        else {
          // Right.. we've got the necessary buffer. Lets try and find index for
          // the cursor
          needsRefetch = false;
          int i = 0;
          // Picks the first row whose time is not below searchTime, or the block's last row, e.g.
          // times 100.0, 100.5, 101.0 with 100.4 give i = 1.
          while (i < sampleCount && sampleBuffer[0][i] < searchTime) {
            if (i == sampleCount - 1)
              break;
            i++;
          }

          if (loadChannels) {
            // Reads every channel in channelIds into sampleBuffer only when a new block was found;
            // otherwise the values loaded earlier are used again.
            dataSource.readRecords(channelIds, sampleBuffer, COLUMNS_PER_SAMPLEBUFFER);
          }

          // Finally, lets go ahead and update the marker buffer
          for (Trace trace : seriesList) {
            float value = (float) sampleBuffer[trace.getIndex()][i];
            trace.setValue(value);
            float min = trace.getLastMin();
            float max = trace.getLastMax();

            // Value min sits at the bottom of the trace's band and max one band higher, e.g.
            // labelHeight 25, band 400/2 = 200, getSize() 0, range 0–100, value 50 gives 25 + 200
            // − 50 × 2 = 125.
            float pixel = labelHeight + (trace.getSize() + 1) * (plotHeight / maxDivisions) - (value - min) * ((plotHeight / maxDivisions) / (max - min));

            markers.add(new CursorPoint(trace, pixel));
          }

          // Notify the listener of the sample under the cursor
          ValueSource tmpList = listener;
          // Copied to a local first, so a listener cleared on another thread between the check and
          // the call is still handled.
          if (tmpList != null) {
            tmpList.notifyValue(currentSample + i);
          }

          break;
        }
      }
      // Order comes from PlotOrderComparator; the grouping below walks the list from its end
      // toward index 1.
      Collections.sort(markers, PlotOrderComparator.INSTANCE);

      float minPos = viewHeight;

      ArrayList<LabelGroup> labelGroups = new ArrayList<GraphSurfaceView.LabelGroup>();

      // Also compute the stack list
      for (int i = markers.size() - 1; i > 0; i--) {
        // A marker more than DIVISION_HEIGHT above minPos starts a group whose labels hang below
        // it; count is how many 35-px rows fit, e.g. gap 100 gives 2.
        if ((minPos - markers.get(i).position) > DIVISION_HEIGHT) {
          LabelGroup group = new LabelGroup();
          group.entries.add(markers.get(i).series);
          group.y = markers.get(i).position;
          group.leftAligned = false;
          group.count = (int) ((minPos - group.y) / DIVISION_HEIGHT);
          labelGroups.add(group);

          minPos = markers.get(i).position;
        }
        else if ((markers.get(i).position - markers.get(i - 1).position) > DIVISION_HEIGHT) {
          // Otherwise, a gap of more than DIVISION_HEIGHT to the next marker starts a leftAligned
          // group whose labels stack upward into that gap.
          LabelGroup group = new LabelGroup();
          group.entries.add(markers.get(i).series);
          group.y = markers.get(i).position;
          group.leftAligned = true;
          group.count = (int) ((markers.get(i).position - markers.get(i - 1).position) / DIVISION_HEIGHT);
          labelGroups.add(group);
          minPos = markers.get(i).position;
        }
        else if (labelGroups.size() > 0) {
          // A marker too close to both joins the last group only if it hangs downward and still
          // has a free row; any other marker is left without a label.
          LabelGroup compareLabel = labelGroups.get(labelGroups.size() - 1);
          if (!compareLabel.leftAligned && compareLabel.count > compareLabel.entries.size()) {
            compareLabel.entries.add(markers.get(i).series);
          }
        }
      }

      for (LabelGroup group : labelGroups) {
        // Labels start 5 px right of cursorX − 25.
        int left = cursorX - 25;
        int legendRight = left + 5;
        int right = cursorX + 25;
        float bottom;
        if (!group.leftAligned) {
          float top = group.y + 15;
          bottom = group.entries.size() * 20 + top;
          tmpRect.set(left, top, right, bottom);
          // Draw indicator
          canvas.drawBitmap(markerDown, cursorX - markerUp.getWidth() / 2, group.y, null);
          // Rows below the indicator sit at y + 30, y + 50, …; cnt increases before the
          // empty-label check, so a blank label still uses a row.
          int cnt = 0;

          for (Trace trace : group.entries) {
            if (trace != null) {
              cnt++;
              float ty = group.y + 15 + cnt * 20 - 5;
              String labelFormat = trace.getLabel();
              String legend = null;

              if (Strings.isEmptyOrWhitespace(labelFormat)) {
                continue;
              }

              // Float traces are formatted with the raw value, others with Math.round's long, so
              // an integer conversion like %d still works.
              try {
                if (trace.isFloat()) {
                  // Float traces are formatted with the raw value, others with the rounded long.
                  // A label that cannot be formatted is left blank.
                  legend = String.format(labelFormat, trace.getValue());
                  canvas.drawText(legend, legendRight, ty, labelPaint);
                }
                else {
                  legend = String.format(labelFormat, Math.round(trace.getValue()));
                  canvas.drawText(legend, legendRight, ty, labelPaint);
                }
              }
              catch (IllegalFormatException e) {
              }
            }
          }
        }
        else {
          // Upward groups draw markerUp above group.y and put rows at y − 20, y − 40, …, each
          // trace's row counted even when its label is blank.
          bottom = group.y - (group.entries.size() * 20 + 15);
          tmpRect.set(left, bottom, right, group.y - 15);
          // Draw indicator
          canvas.drawBitmap(markerUp, cursorX - markerDown.getWidth() / 2, group.y - 15, null);

          int cnt = 0;
          for (Trace trace : group.entries) {
            if (trace != null) {
              float ty = group.y - (cnt * 20 + 15) - 5;
              String labelFormat = trace.getLabel();
              String legend = null;
              if (!Strings.isEmptyOrWhitespace(labelFormat)) {
                try {
                  if (trace.isFloat()) {
                    legend = String.format(labelFormat, trace.getValue());
                    canvas.drawText(legend, legendRight, ty, labelPaint);
                  }
                  else {
                    legend = String.format(labelFormat, Math.round(trace.getValue()));
                    canvas.drawText(legend, legendRight, ty, labelPaint);
                  }
                }
                catch (IllegalFormatException e) {
                }
              }
              cnt++;
            }
          }
        }
      }
    }
    // Any request made before or during this frame is taken as done; pendingScroll then becomes
    // next frame's move.
    redrawRequested = false;
    scrollDelta += pendingScroll;
    pendingScroll = 0;
  }

  /**
   * Remaining fling scroll in pixels; it decays in drawFrame and keeps the render loop awake until
   * it reaches zero.
   */
  public int pendingFling = 0;

  /**
   * Ignored while a redraw is pending; otherwise stores the amount divided by 1.7, e.g. 150
   * becomes 88.
   */
  public void fling(int scroll) {
    if (redrawRequested)
      return;

    pendingFling = (int) (scroll / 1.7F);
    synchronized (lock) {
      lock.notify();
    }
  }

  /**
   * Draws rows earlier than those on screen, right to left, ending at readX. It reads 32-row
   * blocks backward until about −scrollDelta pixels are covered, a short block returns or the log
   * start is reached. It then wipes room, strokes each path, draws dropout marks and labels, moves
   * readX to the leftmost point and, if scrollingBack, slides the window left.
   */
  void appendForward(boolean scrollingBack) {
    // Switching direction invalidates prependBackward's start row and the remembered label spot.
    if (firstIndex != -1) {
      cursorPixel = -1;
      firstIndex = -1;
    }
    clipPath.rewind();
    dropouts.clear();

    // Starting 32 rows before lastIndex makes the new block end on the earliest row already drawn,
    // e.g. lastIndex 101 reads rows 69–100.
    if (lastIndex != -1) {
      // Start one sample block before the last one read
      sampleIndex = lastIndex - COLUMNS_PER_SAMPLEBUFFER;
    }
    else {
      // Index is the compute column index, minus the sample count, plus a bit
      // of scroll anti-jitter
      int computedColumn = (int) (readX / 10) + 1;
      if (computedColumn >= columns.length) {
        computedColumn = 0;
      }
      sampleIndex = columns[computedColumn].sampleIndex - COLUMNS_PER_SAMPLEBUFFER + 1;
      readX = columns[computedColumn].offset;
    }

    float lastX = readX;

    // No earlier block exists, e.g. lastIndex 20 gives −12; the scroll is cancelled and nothing is
    // drawn.
    if (sampleIndex < 0) {
      scrollDelta = 0;
      return;
    }

    // Always fetch COLUMNS_PER_SAMPLEBUFFER columns of data and draw them in
    // reverse order, until enough of the scroll distance is covered
    double startTime = 0;
    float cnt = 0;
    float gapTotal = 0;
    int prevColumn = -9999;
    float startSampleTime = 0;
    float pathEndX = 0;
    boolean firstScan = true;
    float traceGap = 0;
    float lastPathX = 0;

    int h;

    while (true) {
      dataSource.setRowIndex(sampleIndex);

      h = dataSource.readRecords(channelIds, samples, COLUMNS_PER_SAMPLEBUFFER);
      if (h == 0)
        break;

      for (Trace trace : seriesList) {
        Path path = trace.getPath();
        float min = trace.getLastMin();
        float max = trace.getLastMax();

        // Only the first block rewinds each path and moves it to readX at the last row's value;
        // later blocks continue the same path.
        if (firstScan) {
          path.rewind();
          float tmp = (float) (labelHeight + (trace.getSize() + 1) * (plotHeight / maxDivisions) - ((samples[trace.getIndex()][h - 1] - min) * ((plotHeight / maxDivisions) / (max - min))));
          path.moveTo(readX, tmp);
          startTime = samples[0][h - 1];
        }
        lastPathX = lastX;
        traceGap = gapTotal;
        for (int i = h - 1; i >= 0; i--) {
          // x of row i is readX minus its time before the block's last row, in pixels.
          float pathX = (float) (readX - ((startTime - samples[0][i]) * zoomScale));

          // Points more than 2 s of pixels apart count as a dropout: later points shift right so
          // the gap shrinks to 3 px. E.g. zoom 20, previous x 500, next 400: delta 100, traceGap
          // grows by 97, and the point lands at 497.
          if (pathX < lastPathX - (zoomScale * 2)) {
            // If the delta in time is larger than 2 seconds, then assume a
            // break in the data recording
            float delta = lastPathX - pathX;
            traceGap = traceGap + delta - 3;

            // Only the first trace records the gap rectangle and Dropout, so each gap is marked
            // once.
            if (trace == seriesList.get(0)) {
              clipPath.addRect(pathX + traceGap, 0, pathX + traceGap + 3, backBuffer.get().getHeight(), Direction.CW);
              // Stash a dropout
              dropouts.add(new Dropout(pathX + traceGap, delta + 3));
            }
          }

          pathEndX = pathX + traceGap;
          float tmp = (float) (labelHeight + (trace.getSize() + 1) * (plotHeight / maxDivisions) - (samples[trace.getIndex()][i] - min) * ((plotHeight / maxDivisions) / (max - min)));

          path.lineTo(pathEndX, tmp);

          // Record the sample index for every column the path passed
          int columnIndex = (int) Math.floor(pathEndX / 10.0F);

          // Fills every column between the previous point and this one, so no column is left
          // without a row.
          if (prevColumn == -9999 || prevColumn == columnIndex + 1) {
            prevColumn = columnIndex;
          }
          for (; prevColumn >= columnIndex; prevColumn--) {
            // Negative columns wrap into the ring, e.g. pathEndX −15 gives column −2, stored at
            // 214 of 216 with offset 2145 for bufferWidth 2160.
            int col = prevColumn + (bufferWidth / 10);
            col %= bufferWidth / 10;
            columns[col].sampleIndex = sampleIndex + i;
            columns[col].offset = pathEndX < 0 ? bufferWidth + pathEndX : pathEndX;
          }
          prevColumn = columnIndex;
          lastPathX = pathX;
        }
      }

      // startSampleTime is the time of the first block's last row; cnt is the span in seconds back
      // to the current block's first row.
      if (firstScan) {
        startSampleTime = (float) samples[0][h - 1];
        firstScan = false;
      }
      cnt = startSampleTime - (float) samples[0][0];

      // Stop at the start of the log
      if (sampleIndex - COLUMNS_PER_SAMPLEBUFFER < 0) {
        // The next block would start before row 0, so reading stops; h = 0 keeps sampleIndex on
        // this block's start after the add below.
        gapTotal = traceGap;
        h = 0;
        break;
      }
      // Steps back one block for the next read.
      sampleIndex -= h;

      // Keep reading while the scroll distance is not covered and a full
      // block was read
      if (!((pathEndX - readX) > scrollDelta) || h != COLUMNS_PER_SAMPLEBUFFER) {
        // Stops once the drawn distance, negative here, reaches scrollDelta, or after a short
        // block.
        gapTotal = traceGap;
        break;
      }
      gapTotal = traceGap;
      lastX = lastPathX;
    }

    // Undoes the last step back, so sampleIndex is the start row of the last block drawn.
    sampleIndex += h;

    // Clear screen
    int columnFill = (int) Math.ceil(zoomScale * cnt) - (int) gapTotal;

    // Need to do two blocks if it wraps around
    if (writeX <= readX && readX - columnFill <= writeX
        || writeX > readX && readX - columnFill < 0
            && (readX + columnFill < 0 ? readX + columnFill + bufferWidth : readX + columnFill) <= writeX) {
      // columnFill is the pixel width drawn, minus compressed gaps. When that strip reaches back
      // over writeX, the area left of writeX is wiped in steps rounded up to 100 px and writeX
      // pulled back, e.g. 130 px clears 200.
      int fillDelta = columnFill + 99;
      fillDelta /= 100;
      fillDelta *= 100;
      float wipePos = writeX - fillDelta;

      // A wipe that starts before pixel 0 is split between the buffer's start and its end.
      if (wipePos < 0) {
        // We need to wipe in two halves
        backCanvas.drawRect(0, 0, writeX, viewHeight - 1, backgroundPaint);
        backCanvas.drawRect(bufferWidth - fillDelta + writeX, 0, bufferWidth - 1, viewHeight - 1, backgroundPaint);
      }
      else {
        backCanvas.drawRect(wipePos, 0, writeX, viewHeight - 1, backgroundPaint);
      }
      writeX += -fillDelta;
      if (writeX < 0) {
        writeX += bufferWidth;
      }
    }

    // getOffset() supplies each trace's stroke colour.
    for (Trace trace : seriesList) {
      tracePaint.setColor(trace.getOffset());
      backCanvas.drawPath(trace.getPath(), tracePaint);
    }

    // If the trace is drawn off screen, draw it again from the other side
    if (readX - columnFill < 0) {
      // A path that ran past pixel 0 is shifted by bufferWidth and drawn again so its left part
      // appears at the ring's right end; the shift stays on the path until its next rewind.
      for (Trace trace : seriesList) {
        tracePaint.setColor(trace.getOffset());
        trace.getPath().offset(bufferWidth, 0);
        backCanvas.drawPath(trace.getPath(), tracePaint);
      }
    }
    // Gap rectangles are drawn at their own position and one ring width to the right, then shifted
    // back.
    backCanvas.drawPath(clipPath, gridPaint);
    clipPath.offset(bufferWidth, 0);
    backCanvas.drawPath(clipPath, gridPaint);
    clipPath.offset(-bufferWidth, 0);

    // readX becomes the leftmost drawn point, wrapped into the ring.
    this.readX = pathEndX;
    if (pathEndX < 0) {
      this.readX = bufferWidth + pathEndX;
    }

    // Draw the time labels
    drawTimeLabels(readX, startSampleTime - cnt, cnt);

    // The window moves left by the smaller of the drawn width and the requested scroll, e.g.
    // scrollDelta −50 with 30 px drawn moves 30.
    if (scrollingBack) {
      if (columnFill < -scrollDelta) {
        readPos = wrapAddNegative(readPos, -columnFill);
        writePos = wrapAddNegative(writePos, -columnFill);
      }
      else {
        readPos = wrapAddNegative(readPos, scrollDelta);
        writePos = wrapAddNegative(writePos, scrollDelta);
      }
    }
    // The next call starts 32 rows before this, ending on this block's start row.
    lastIndex = ++sampleIndex;
  }

  /**
   * Mirror of appendForward for later rows: draws left to right from writeX, reading 32-row blocks
   * forward until scrollDelta is covered, stopping a block early once points pass 1.5 ×
   * scrollDelta. It wipes ahead of readX, draws paths, gaps and labels, moves writeX to the last
   * point and, if scrollingNext, slides the window right.
   */
  @SuppressLint("DefaultLocale")
  protected void prependBackward(boolean scrollingNext) {
    clipPath.rewind();
    dropouts.clear();

    // Switching direction invalidates appendForward's start row and the remembered label spot.
    if (lastIndex != -1) {
      cursorPixel = -1;
      lastIndex = -1;
    }

    // firstIndex is the last row already drawn, so the new path starts on it.
    if (firstIndex != -1) {
      sampleIndex = firstIndex;
    }
    else {
      // Without a stored row, the column left of writeX gives the row, and writeX snaps to that
      // column's offset.
      int computedColumn = (int) (writeX / 10) - 1;
      if (computedColumn < 0) {
        computedColumn = columns.length - 1;
      }
      sampleIndex = columns[computedColumn].sampleIndex;
      writeX = columns[computedColumn].offset;
    }

    float lastX = writeX;
    double startTime = 0;
    float cnt = 0;
    float gapTotal = 0;
    float ret = 0;
    int columnIndex = -9999;
    float firstSample = 0;
    float smp = 0;
    boolean firstIteration = true;
    float traceGap = 0;

    while (true) {
      dataSource.setRowIndex(sampleIndex);

      int h = dataSource.readRecords(channelIds, samples, COLUMNS_PER_SAMPLEBUFFER);
      if (h == 0)
        break;

      for (Trace trace : seriesList) {
        Path path = trace.getPath();
        float min = trace.getLastMin();
        float max = trace.getLastMax();

        // Only the first block rewinds each path and moves it to writeX at row 0's value;
        // startTime is that row's time.
        if (firstIteration) {
          path.rewind();
          float tmp = (float) (labelHeight + (trace.getSize() + 1) * (plotHeight / maxDivisions) - (samples[trace.getIndex()][0] - min) * ((plotHeight / maxDivisions) / (max - min)));
          path.moveTo(writeX, tmp);
          startTime = samples[0][0];
        }

        float lastPathX = lastX;
        traceGap = gapTotal;
        int i = 0;
        while (true) {
          if (i >= h) {
            ret = lastPathX;
            break;
          }
          // x of row i is its time after startTime in pixels, e.g. 2.5 s at zoom 20 is 50 px right
          // of writeX.
          ret = (float) ((samples[0][i] - startTime) * zoomScale + writeX);
          // Same 2-second dropout rule as appendForward, with later points shifted left so each
          // gap shrinks to 3 px.
          if (ret > zoomScale * 2 + lastPathX) {
            // If the delta in time is larger than 2 seconds, then assume a
            // break in the data recording
            float delta = ret - lastPathX;
            traceGap = traceGap + delta - 3;

            if (trace == seriesList.get(0)) {
              clipPath.addRect(ret - traceGap, 0, ret - traceGap + 3, backBuffer.get().getHeight(), Direction.CW);
              // Stash a dropout
              dropouts.add(new Dropout(ret - traceGap, delta + 3));
            }
          }

          smp = ret - traceGap;
          float tmp = (float) (labelHeight + (trace.getSize() + 1) * (plotHeight / maxDivisions) - (samples[trace.getIndex()][i] - min) * ((plotHeight / maxDivisions) / (max - min)));
          path.lineTo(smp, tmp);

          // Record the sample index for every column the path passed
          int column = (int) (smp / 10.0F);
          // Fills every column crossed since the previous point, upward.
          if (columnIndex == -9999 || columnIndex == column - 1) {
            columnIndex = column;
          }
          int max1 = columns.length;
          for (; columnIndex <= column; columnIndex++) {
            int idx = columnIndex % (bufferWidth / 10);
            // An index outside the column array is logged as a corrupt log file and the method
            // returns before any drawing or window move.
            if (idx < 0 || idx > max1) {
              DebugLog.error(String.format("Log file %s is corrupt, index calculated as %d i=%d", dataSource.getFileName(), idx, i));
              return;
            }

            columns[idx].sampleIndex = sampleIndex + i;
            columns[idx].offset = smp % bufferWidth;
          }

          // Once a point is more than 1.5 × scrollDelta past writeX, h is cut to the rows used,
          // e.g. scrollDelta 100 stops at 150 px.
          float advance = smp - writeX;
          float limit = scrollDelta * 1.5F;
          i++;
          columnIndex = column;
          if (advance > limit) {
            h = i;
            break;
          }
          lastPathX = ret;
        }
      }

      // Moves past only the rows drawn, which matters when h was cut short.
      sampleIndex += h;

      if (firstIteration) {
        firstSample = (float) samples[0][0];
        firstIteration = false;
      }
      // Seconds from the first row drawn to the last, used for wipe width and labels.
      cnt = (float) samples[0][h - 1] - firstSample;

      // Keep reading while the scroll distance is not covered and a full
      // block was read
      if (!((smp - writeX) < scrollDelta) || h != COLUMNS_PER_SAMPLEBUFFER) {
        // Stops once scrollDelta is covered or a block came back short.
        gapTotal = traceGap;
        break;
      }
      lastX = ret;
      gapTotal = traceGap;
    }

    // Erase section of screen for the columnwidth * seconds
    int drawPos = (int) (writeX);
    // Pixels removed by compressed dropouts, subtracted from the time-based width.
    int gapPixels = (int) gapTotal;
    int columnFill = (int) Math.ceil(zoomScale * cnt) - gapPixels;

    boolean eraseCondition;

    // Figure out if we wrap. Need to do two blocks if it wraps around
    if (writeX <= readX) {
      // Wipe only if drawing from writeX for columnFill pixels would reach readX, directly or
      // after wrapping past the buffer end.
      eraseCondition = writeX + columnFill >= readX;
    }
    else {
      eraseCondition = writeX + columnFill >= bufferWidth;
      if (eraseCondition)
        eraseCondition = writeX + columnFill - bufferWidth >= readX;
    }

    if (eraseCondition) {
      // Clears from readX in steps rounded up to 100 px and advances readX by that much, e.g. 130
      // px clears 200.
      int fillDelta = columnFill + 99;
      fillDelta /= 100;
      fillDelta *= 100;
      if (readX + fillDelta >= bufferWidth) {
        backCanvas.drawRect(readX, 0, bufferWidth - 1, viewHeight - 1, backgroundPaint);
        backCanvas.drawRect(0, 0, fillDelta - (bufferWidth - readX), viewHeight - 1, backgroundPaint);
      }
      else {
        backCanvas.drawRect(readX, 0, readX + fillDelta, viewHeight - 1, backgroundPaint);
      }
      readX += fillDelta;
      if (readX >= bufferWidth)
        readX -= bufferWidth;
    }

    for (Trace trace : seriesList) {
      tracePaint.setColor(trace.getOffset());
      backCanvas.drawPath(trace.getPath(), tracePaint);
    }

    // If the trace is drawn off screen, draw it again from the other side
    if (writeX + columnFill > bufferWidth) {
      // A path that ran past the buffer end is shifted back by bufferWidth and drawn again at the
      // start of the ring.
      for (Trace trace : seriesList) {
        tracePaint.setColor(trace.getOffset());
        trace.getPath().offset(-bufferWidth, 0);
        backCanvas.drawPath(trace.getPath(), tracePaint);
      }
    }
    // Gap rectangles are drawn at their own position and one ring width to the left, then shifted
    // back.
    backCanvas.drawPath(clipPath, gridPaint);
    clipPath.offset(-bufferWidth, 0);
    backCanvas.drawPath(clipPath, gridPaint);
    clipPath.offset(bufferWidth, 0);

    // Draw the time labels
    drawTimeLabels(drawPos, firstSample, cnt);

    // Finally, adjust writeX to the last column drawn
    writeX = smp;
    // writeX becomes the last point drawn, wrapped into the ring.
    if (smp >= bufferWidth) {
      writeX = smp - bufferWidth;
    }
    // Recomputed with a truncating cast rather than ceil, so the window moves by the whole pixels
    // drawn.
    columnFill = (int) (cnt * zoomScale) - gapPixels;

    // The window moves right by the smaller of the drawn width and the requested scroll.
    if (scrollingNext) {
      if (columnFill < scrollDelta) {
        readPos = wrapAdd(readPos, columnFill);
        writePos = wrapAdd(writePos, columnFill);
      }
      else {
        readPos = wrapAdd(readPos, scrollDelta);
        writePos = wrapAdd(writePos, scrollDelta);
      }
    }
    // The last row drawn, e.g. rows 100–131 leave sampleIndex 132 and firstIndex 131.
    firstIndex = sampleIndex - 1;
  }

  /**
   * Scrolls the view by the given number of pixels.
   */
  public void scrollBy(int delta) {
    if (redrawRequested)
      return;

    // Moves add up until the end of the next frame turns them into scrollDelta; they are dropped
    // while a redraw is pending.
    pendingScroll += delta;
    lastColumn = -1;
    synchronized (lock) {
      lock.notify();
    }
  }

  /**
   * Last row whose point crossed this 10-pixel column and that point's x in the buffer.
   */
  private static class ColumnInfo {
    int sampleIndex = 0;
    float offset = 0;
  }

  /**
   * Pixels per second in the current drawing; drawFrame sets it from targetZoom and rebuilds the
   * strip when they differ.
   */
  public float zoomScale = 20;
  public float targetZoom = 20;

  /**
   * Row to restart from after a state restore; 0 means none, so row 0 itself is never restored.
   */
  int restorePosition;

  /**
   * Makes the next frame redraw from the row at the left edge; fling and scrollBy are ignored
   * until that frame runs.
   */
  public boolean redrawRequested;

  /**
   * A run of traces labelled from one cursor marker: y is the marker, count the rows that fit, and
   * leftAligned means labels stack upward.
   */
  private static class LabelGroup {
    float y;
    int count;
    boolean leftAligned;
    ArrayList<Trace> entries = new ArrayList<Trace>();
  }

  /**
   * Rebuilds seriesList from the stored series, keeping only those whose name is a channel of the
   * open log and whose division is between 1 and the preferred number of divisions.
   */
  public void reloadChannels() {
    // reload channels from the database
    SeriesDatabase db = new SeriesDatabase(ElleRenApplication.getAppContext());
    int divs = AppPreferences.getInt(R.string.prefkey_graph_divisions);

    seriesList.clear();

    for (SeriesDatabase.Series series : db.getSeries()) {
      int index = dataSource.indexOfChannel(series.name);
      if (index < 0) {
        continue;
      }

      if (series.division <= 0 || series.division > divs)
        continue;

      String label = dataSource.getShortName(index);
      seriesList.add(new Trace(this, index, series.name, series.colour, series.division - 1, label));
      // maxDivisions only grows here, so removing the highest division keeps the old band height.
      if (series.division > maxDivisions) {
        maxDivisions = series.division;
      }
    }

    // Slot 0 is channel 0, which the drawing code reads as time; the list is then sorted, e.g.
    // traces on channels 7 and 3 give {0, 3, 7}.
    channelIds = new int[seriesList.size() + 1];
    for (int i = 0; i < seriesList.size(); i++) {
      channelIds[i + 1] = seriesList.get(i).getIndex();
    }
    channelIds[0] = 0;

    Arrays.sort(channelIds);
  }

  public void setListener(ValueSource listener) {
    this.listener = listener;
  }

  @Override
  public void onValue(int count) {
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    getHolder().setFormat(PixelFormat.RGBA_8888);
    Log.d(TAG, "attachedToWindow");
  }

  /**
   * Uses the offered size for AT_MOST and EXACTLY, and 300 px in each direction when unspecified.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int chosenWidth;
    int chosenHeight;

    switch (widthMode) {
    case MeasureSpec.AT_MOST:
    case MeasureSpec.EXACTLY:
      chosenWidth = widthSize;
      break;
    default:
      chosenWidth = 300;
      break;
    }

    switch (heightMode) {
    case MeasureSpec.AT_MOST:
    case MeasureSpec.EXACTLY:
      chosenHeight = heightSize;
      break;
    default:
      chosenHeight = 300;
      break;
    }

    setMeasuredDimension(chosenWidth,chosenHeight);
  }


  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (ElleRenApplication.isDebugging()) {
      ElleRenApplication.setDebugging(false);
      reloadChannels();
    }

    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // Restore the restore position
      restorePosition = bundle.getInt(STATE_RESTOREPOSITION);
      // A nonzero saved row asks the next frame to redraw from it.
      if (restorePosition > 0)
        redrawRequested = true;
      super.onRestoreInstanceState(bundle.getParcelable(STATE_GRAPH));
    }
    else
      super.onRestoreInstanceState(state);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(STATE_GRAPH, super.onSaveInstanceState());
    // Saves the row under the left edge of the window. columns is created only by the first frame;
    // before that the pending restore row is saved.
    ColumnInfo[] cols = columns;
    bundle.putInt(STATE_RESTOREPOSITION, cols != null ? cols[readPos / 10].sampleIndex : restorePosition);
    return bundle;
  }

  /**
   * Order matters: the gesture detector sees the event first, so a consumed fling skips scaling
   * and dragging. During a pinch the view is paused and marked as dragging; otherwise one-finger
   * moves scroll or move the cursor depending on touchMode.
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestureDetector.onTouchEvent(event))
      return true;

    // The scale detector is fed raw screen coordinates
    float localY = event.getY();
    float localX = event.getX();
    event.setLocation(event.getRawX(), event.getRawY());
    scaleDetector.onTouchEvent(event);
    // Restores view-local coordinates so the code below uses them.
    event.setLocation(localX, localY);
    if (scaleDetector.isInProgress()) {
      dragging = true;
      setPaused(true);
    }
    else {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragging = false;
        lastTouchX = event.getX();
        // If the action hit the cursor handle, allow user to move the slider
        if (lastTouchX > cursorX - touchSlop && lastTouchX < cursorX + touchSlop) {
          touchMode = TOUCH_CURSORLINE;
        }
        else {
          touchMode = TOUCH_SCROLL;
        }
        break;
      case MotionEvent.ACTION_UP:
        dragging = false;
        setPaused(false);
        break;
      case MotionEvent.ACTION_MOVE:
        // Moves left over from a pinch only unpause; scrolling resumes after the next ACTION_DOWN
        // clears dragging.
        if (dragging) {
          setPaused(false);
        }
        else {
          // Moves outside the view's width are not handled.
          if (event.getX() < 1 || event.getX() > getWidth()) {
            return false;
          }
          // Only single-finger moves scroll the view or move the cursor
          if (event.getPointerCount() <= 1) {
            // Detect a scroll
            if ((int) event.getX() != (int) lastTouchX) {
              // Finger moving left gives a positive delta, e.g. 300 to 280 gives 20, which scrolls
              // to later rows.
              int delta = (int) lastTouchX - (int) event.getX();
              lastTouchX = event.getX();
              // The user wishes to scroll the screen
              if (touchMode == TOUCH_SCROLL) {
                scrollBy(delta);
              }
              else if (touchMode == TOUCH_CURSORLINE) {
                // Detect a cursorline move
                cursorX = (int) event.getX();

                // Forces the cursor search to read data at the new cursor position on the woken
                // frame.
                needsRefetch = true;
                synchronized (lock) {
                  lock.notify();
                }
              }
            }
          }
        }
        break;
      default:
        break;
      }
    }
    return true;
  }

  /**
   * Set during a pinch so that later move events do not scroll.
   */
  private boolean dragging = false;
  /**
   * Written by the UI thread and read by the render loop, hence volatile.
   */
  public volatile boolean paused = false;

  /**
   * Render loop: draws a frame whenever rendering is true and the surface canvas can be locked,
   * then waits on lock unless a fling, scroll, zoom change or pause still needs frames.
   */
  @Override
  public void run() {
    running = true;
    try {
      Thread.sleep(500);
    }
    catch (Exception e) {

    }

    Log.d(TAG, "Thread.run()");

    Canvas canvas = null;
    while (running) {
      synchronized (surfaceHolder) {
        try {
          if (rendering) {
            // Lock the canvas
            canvas = surfaceHolder.lockCanvas();

            long currentTime = System.currentTimeMillis();
            // Every 5 s each trace's range is refreshed; if any refreshRange call returns true,
            // the next frame redraws everything.
            if (currentTime > lastRefreshTime + 5000) {
              for (Trace trace : seriesList) {
                if (trace.refreshRange()) {
                  redrawRequested = true;
                }
              }
              lastRefreshTime = currentTime;
            }

            if (canvas != null) {
              // Do the drawing routine
              drawFrame(canvas);
            }
          }
        }
        finally {
          try {
            if (canvas != null) {
              surfaceHolder.unlockCanvasAndPost(canvas);
            }
          }
          catch (IllegalArgumentException e) {
          }
        }
      }

      // Wait until there is something to do
      synchronized (lock) {
        // A notify from an input handler or surfaceDestroyed ends the wait; a wake without new
        // input just draws one more frame.
        if (running && pendingFling == 0 && scrollDelta == 0 && pendingScroll == 0 && targetZoom == zoomScale && !paused) {
          try {
            Log.d(TAG, "Thread about to wait");
            lock.wait();
            Log.d(TAG, "Wait over");
          }
          catch (InterruptedException e) {
            Log.d(TAG, "Thread interrupted waiting");
          }
        }
      }

    }

  }

  private long lastRefreshTime = 0;

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.d(TAG, String.format("surfaceChanged %d %d %d", format, width, height));
  }

  /**
   * Recomputes layout sizes from the new surface and starts a fresh render thread; initialized is
   * cleared so buffers are rebuilt at the current size.
   */
  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    Log.d(TAG, "surfaceCreated");

    if (ElleRenApplication.isDebugging()) {
      ElleRenApplication.setDebugging(false);
      reloadChannels();
    }

    initialized = false;

    synchronized (this) {
      getWidth();
    }

    viewHeight = getHeight();

    // Example: height 400 with labelHeight 25 leaves 374 px for the divisions.
    plotHeight = viewHeight - labelHeight - 1;

    topMargin = labelHeight;

    Log.d(TAG, "Creating thread");
    renderThread = new Thread(this);
    this.surfaceHolder = surfaceHolder;
    renderThread.setName("GraphSurfaceView_thread");
    renderThread.start();
    Log.d(TAG, "Thread started");
  }

  /**
   * Stops the render loop and blocks until its thread ends, so nothing draws on the surface after
   * this returns.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(TAG, "surfaceDestroyed");

    running = false;
    Log.d(TAG, "Thread told to stop");
    synchronized (lock) {
      lock.notify();
    }
    boolean waitForTermination = true;

    // Retries join after an interrupt until the thread has ended.
    while (waitForTermination) {
      try {
        Log.d(TAG, "Waiting for thread to terminate");
        renderThread.join();
        Log.d(TAG, "Thread terminated");
        waitForTermination = false;
      }
      catch (InterruptedException e) {
        Log.d(TAG, "interrupted waiting for thread to terminate");
      }
    }
  }

  /**
   * Must be true for run() to lock the canvas and draw; initPaints sets it false.
   */
  public boolean rendering;
}
