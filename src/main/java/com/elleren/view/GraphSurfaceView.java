package com.elleren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elleren.AppSettings;
import com.elleren.AppState;
import com.elleren.ChannelEntry;
import com.elleren.ChannelLoader;
import com.elleren.R;
import com.elleren.data.DataStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GraphSurfaceView extends SurfaceView implements SurfaceHolder.Callback, PositionSource {
	private int touchMode;
	private Bitmap markerUp;
	private Bitmap markerDown;
	/**
	 * tickTop is the y where tick lines and the cursor line start, which leaves the label strip
	 * above them clear.
	 */
	private final int scrollStep = 10, slotSize = 100, tickTop = 40;
	int tickInterval = 5, textHeight;
	float pixelsPerUnit;
	float basePixelsPerUnit;
	private SurfaceThread thread;

	/**
	 * Buffer x of the right end of the drawn data, where drawFront continues, and of its left end,
	 * where drawBack continues; the wrap helpers keep both inside the buffer.
	 */
	float frontX, backX;
	/**
	 * scrollOffset and bufferEnd are the buffer x of the visible window's left and right edges and
	 * wrap independently, so scrollOffset > bufferEnd means the window straddles the buffer's end;
	 * viewWidth is how many pixels the next draw call should cover.
	 */
	int scrollOffset, bufferEnd, bufferWidth, viewWidth;
	/**
	 * pendingIndex is the sample drawFront starts from, and lastIndex is the sample drawBack ends
	 * just before; -1 in either makes that method resume from the timeSlots entry next to its
	 * edge, and each method sets the other's index to -1.
	 */
	int chunkPosition, pendingIndex, lastIndex;
	int scrollRequest;
	/**
	 * Time and buffer x of the last tick label drawn; drawTimeTicks repaints that label before
	 * adding new ones, and a lastLabelX of -1 means there is none to repaint.
	 */
	private float lastLabelTime, lastLabelX = -1;
	private final Paint labelPaint = new Paint();
	final Paint clearPaint = new Paint();
	private final Paint fillPaint = new Paint(),
			valuePaint = new Paint(), bitmapPaint = new Paint(), tickPaint = new Paint();
	final Paint cursorPaint = new Paint();
	private final Paint timestampPaint = new Paint(), titlePaint = new Paint(),
			selectionPaint = new Paint(), tracePaint = new Paint();
	private final Path graphPath = new Path();

	private boolean scaling;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private int surfaceWidth;
	int surfaceHeight, plotBottom;
	private int labelY;
	int zoomLevel = 0;
	private final RectF touchRect = new RectF();
	private float downX = 0;
	private final int touchSlop;
	private int touchDeltaX;
	int cursorIndex = -1;
	int cursorX;
	volatile boolean paused = false;

	/**
	 * Held weakly, so the bitmap can be reclaimed; drawBuffer then creates a blank replacement and
	 * points bufferCanvas at it.
	 */
	WeakReference backBuffer;
	Canvas bufferCanvas;
	Bitmap tileBitmap;

	final ArrayList markers = new ArrayList();
	final ArrayList channels = new ArrayList();
	int[] channelIds;
	/**
	 * Rows are indexed by channel data index, with row 0 carrying the sample times, and columns
	 * hold one chunk of SAMPLE_SIZE samples; MAX_CHANNELS bounds the data index a channel may use.
	 */
	private final double[][] sampleBuffer = new double[MAX_CHANNELS][SAMPLE_SIZE];
	int seekCount = 0;
	int seekIndex;
	/**
	 * Chunk last read by drawMarkers, kept between calls together with seekIndex and seekCount, so
	 * the cursor values can be redrawn without a new read until a seek is requested.
	 */
	final double[][] seekBuffer = new double[MAX_CHANNELS][SAMPLE_SIZE];
	/**
	 * Monitor that the setters and the touch handler notify after changing a request, so a thread
	 * waiting on it picks up the change.
	 */
	final Object lock = new Object();
	boolean dirty = false, needsRedraw = false;
	/**
	 * One entry per 10-pixel column of the back buffer, giving the sample drawn there and its
	 * exact x; the draw methods wrap at bufferWidth / 10 entries, and initBuffer allocates ten
	 * more than that.
	 */
	volatile TimeSlot[] timeSlots;
	DataStore dataSource;
	boolean sourceOpen;
	boolean restoring;
	boolean seekRequested = false;
	float seekTime = 0;
	int savedPosition;
	PositionListener listener;
	private ArrayList dropoutMarkers = new ArrayList();
	/**
	 * CHUNK_LIMIT caps a drawFront pass at 1.5 times viewWidth pixels; DEFAULT_PPU is the starting
	 * pixels per time unit.
	 */
	private static final float CHUNK_LIMIT = 1.5f, DEFAULT_PPU = 20f;
	private static final int SAMPLE_SIZE = 32, MAX_CHANNELS = 250;
	private static final float DROPOUT_MARKER_WIDTH = 3f, ZOOM_CHARS = 1.7f;

	/**
	 * Number of vertical bands the plot height is split into; reloadChannels raises it to the
	 * highest slot number in use and does not lower it.
	 */
	int pixelScale = 1;

	/**
	 * All three constructors load the cursor touch margin, start at DEFAULT_PPU pixels per unit
	 * and then share initView.
	 */
	public GraphSurfaceView(Context context) {
		super(context);
		touchSlop = (int) getResources().getDimension(
				R.dimen.log_viewer_cursorline_touch_area_expand);
		pixelsPerUnit = DEFAULT_PPU;
		basePixelsPerUnit = pixelsPerUnit;
		initView(context);
	}

	public GraphSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = (int) getResources().getDimension(
				R.dimen.log_viewer_cursorline_touch_area_expand);
		pixelsPerUnit = DEFAULT_PPU;
		basePixelsPerUnit = pixelsPerUnit;
		initView(context);
	}

	public GraphSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = (int) getResources().getDimension(
				R.dimen.log_viewer_cursorline_touch_area_expand);
		pixelsPerUnit = DEFAULT_PPU;
		basePixelsPerUnit = pixelsPerUnit;
		initView(context);
	}

	/**
	 * Saves the sample index at the window's left edge, taken from the timeSlots column under
	 * scrollOffset, so that a restore can redraw from that sample.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("graphInstanceState", super.onSaveInstanceState());
		bundle.putInt("restorePosition",
				timeSlots[scrollOffset / 10].sampleIndex);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState (Parcelable state) {
		
		// Re-initialize the logfile pos after a pause
		if (AppState.isPausedFlag()) {
			AppState.setPausedFlag(false);  // Set flag to false
			reloadChannels();
		}
		
		// A positive saved position sets restoring, which makes setScrollOffset and setZoom ignore
		// input while it stays set; a saved position of 0 is treated as nothing to restore.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			savedPosition = bundle.getInt("restorePosition");
			if (savedPosition > 0) restoring = true;
			super.onRestoreInstanceState(bundle.getParcelable("graphInstanceState"));
		}
		else super.onRestoreInstanceState(state);
	}

	/**
	 * Builds the gesture detectors, an unopened DataStore and the paints; clearPaint receives its
	 * tiled shader only later, in initBuffer.
	 */
	private void initView(Context context) {
		gestureDetector = new GestureDetector(AppState.getContext(),
				new GraphGestureListener(this));
		dataSource = new DataStore();
		sourceOpen = false;
		scaleDetector = new ScaleGestureDetector(context,
				new GraphScaleListener(this));
		bufferCanvas = new Canvas();
		
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(false);
		fillPaint.setFilterBitmap(false);
		fillPaint.setDither(false);
		fillPaint.setColor(Color.GRAY);
		
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setAntiAlias(false);
		clearPaint.setFilterBitmap(false);
		clearPaint.setDither(true);
		clearPaint.setColor(getResources().getColor(R.color.logviewer_background));
		
		tileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cf_tile_1b);
		
		labelPaint.setColor(0x80ffffff);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setStrokeWidth(1f);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(10f);
		
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setStrokeWidth(1f);
		valuePaint.setAntiAlias(true);
		valuePaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size));
		
		bitmapPaint.setFilterBitmap(false);
		tickPaint.setColor(getResources().getColor(R.color.logviewer_tickline));
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeWidth(1f);
		tickPaint.setAntiAlias(true);
		tickPaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size));

		cursorPaint.setColor(getResources().getColor(R.color.logviewer_cursorline));
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(1.0f);

		DashPathEffect dashPath = new DashPathEffect(new float[]{
				getResources().getDimension(R.dimen.cursor_line_dash_interval),
				getResources().getDimension(R.dimen.cursor_line_dash_interval)}, 0);
		
		cursorPaint.setPathEffect(dashPath);
		timestampPaint.setColor(getResources().getColor(R.color.logviewer_timestamp));
		timestampPaint.setStyle(Paint.Style.FILL);
		timestampPaint.setStrokeWidth(1f);
		timestampPaint.setAntiAlias(true);
		timestampPaint.setTextSize(getResources().getDimension(R.dimen.log_viewer_timetick_text_size)); 
		// Line height of the timestamp strip, 1.25 times the text size and rounded; surfaceCreated
		// uses it for labelY and keeps it out of plotBottom.
		textHeight = (int) Math.round(timestampPaint.getTextSize() * 1.25);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setStrokeWidth(1f);
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(14f);
		
		selectionPaint.setColor(0x4000586f);
		selectionPaint.setStyle(Paint.Style.FILL);
		tracePaint.setStyle(Paint.Style.STROKE);
		tracePaint.setStrokeWidth(3f);
		tracePaint.setAntiAlias(true);

		// Draws the 15 by 15 pointer bitmaps: markerUp is a triangle with its apex at the top, and
		// markerDown is that bitmap rotated 180 degrees about its centre.
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		Canvas tempCanvas = new Canvas();
		markerDown = Bitmap.createBitmap(15, 15, config);
		markerUp = Bitmap.createBitmap(15, 15, config);
		Path markerTriangle = new Path();
		markerTriangle.moveTo(0, 15);
		markerTriangle.lineTo(7, 0);
		markerTriangle.lineTo(15, 15);
		markerTriangle.close();
		tempCanvas.setBitmap(markerUp);
		tempCanvas.drawPath(markerTriangle, labelPaint);
		tempCanvas.setBitmap(markerDown);
		Matrix matrix = new Matrix();
		matrix.setRotate(180, 7, 7);
		tempCanvas.drawBitmap(markerUp, matrix, null);

		getHolder().setFormat(PixelFormat.RGBA_8888);
		getHolder().addCallback(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	// Sets up the back buffer, twice the view width, and the time slot table
	void initBuffer() {
		// With a 480-pixel view the buffer is 960 wide, drawing starts at x 480 in its middle, and
		// the window begins at 0 and ends at bufferEnd 480.
		bufferWidth = getWidth() * 2;
		frontX = getWidth();
		backX = 0;
		bufferEnd = Math.round(frontX);
		scrollOffset = 0;
		needsRedraw = true;
		pendingIndex = 0;
		lastIndex = 0;
		chunkPosition = 0;
		cursorX = 200;
		// Sets restoring, so setScrollOffset and setZoom ignore requests until the flag is
		// cleared.
		restoring = true;
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		backBuffer = new WeakReference(Bitmap.createBitmap(bufferWidth, getHeight(), config));
		bufferCanvas.setBitmap((Bitmap) backBuffer.get());
		bufferCanvas.drawRect(0, 0, bufferWidth, getHeight(), clearPaint);
		// With a 960-pixel buffer this allocates (960 + 100) / 10 = 106 slots, while the draw
		// methods wrap at 96.
		timeSlots = new TimeSlot[(bufferWidth + 100) / 10];
		for (int i = 0; i < timeSlots.length; i++) {
			timeSlots[i] = new TimeSlot(this);
		}
		BitmapShader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		clearPaint.setShader(shader);
		getHolder().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int width, int height) {
	}

	/**
	 * Creates and starts a new SurfaceThread each time the surface appears, after deriving the
	 * plot geometry from the current size: with height 480 and textHeight 15, plotBottom is 464
	 * and labels sit on y 15.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {

		// Re-initialize the logfile pos after a pause
		if (AppState.isPausedFlag()) {
			AppState.setPausedFlag(false);  // Set flag to false
			reloadChannels();
		}

		needsRedraw = false;

		synchronized (this) {
			surfaceWidth = getWidth();
		}

		surfaceHeight = getHeight();
		plotBottom = surfaceHeight - textHeight - 1;
		labelY = textHeight;
		Handler graphHandler = new Handler();

		thread = new SurfaceThread(this, surfaceholder);
		thread.setName("GraphSurfaceView_thread");
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * Clears the running flag, wakes the thread in case it is waiting on lock, and joins it,
	 * retrying after interrupts, so this returns only once the thread has ended.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		boolean retry = true;
		thread.setRunning(false);
		synchronized (lock) {
			lock.notify();
		}
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	// Clears the buffer and restarts drawing from the sample shown at the scroll offset
	void resetToScrollPosition() {
		// Reads the slot under scrollOffset before scrollOffset is zeroed; the next drawFront
		// starts from that sample at x = width, the middle of the buffer, and lastIndex -1 sends a
		// later drawBack to the timeSlots entry right of backX.
		pendingIndex = timeSlots[scrollOffset / 10].sampleIndex;
		lastIndex = -1;
		scrollOffset = 0;
		backX = getWidth() - 1;
		frontX = getWidth();
		bufferEnd = Math.round(frontX);
		viewWidth = getWidth();
		bufferCanvas.drawRect(0, 0, bufferWidth, getHeight(), clearPaint);
		// Zeroes every slot, so columns not yet redrawn map to sample 0 rather than to the old
		// layout.
		for (TimeSlot slot : timeSlots) {
			slot.xPosition = 0;
			slot.sampleIndex = 0;
		}
	}

	// Clears the buffer and restarts drawing from the saved position
	void resetToSavedPosition() {
		// Same as resetToScrollPosition, but starts from the position kept by
		// onRestoreInstanceState and zeroes it so it is used only once.
		pendingIndex = savedPosition;
		savedPosition = 0;
		lastIndex = -1;
		scrollOffset = 0;
		backX = getWidth() - 1;
		frontX = getWidth();
		bufferEnd = Math.round(frontX);
		viewWidth = getWidth();
		bufferCanvas.drawRect(0, 0, bufferWidth, getHeight(), clearPaint);
		for (TimeSlot slot : timeSlots) {
			slot.xPosition = 0;
			slot.sampleIndex = 0;
		}
	}

	// Redraws both halves around the sample at the view centre, e.g. after a zoom change
	void redrawAroundCenter() {
		// Column under the view centre: with scrollOffset 900, width 480 and bufferWidth 960, (900
		// + 240) % 960 / 10 gives slot 18.
		cursorIndex = timeSlots[(scrollOffset + getWidth() / 2) % bufferWidth / 10].sampleIndex;
		bufferCanvas.drawRect(0, 0, bufferWidth, getHeight(), clearPaint);
		float centerX = timeSlots[(scrollOffset + getWidth() / 2) % bufferWidth / 10].xPosition;
		// drawBack runs first with a negative viewWidth, so it keeps reading chunks until the
		// trace lies 240 pixels (half a 480 view) left of the centre; lastIndex = cursorIndex + 1
		// makes its first chunk end on the centre sample, and frontX is set half a buffer ahead
		// for its erase check.
		viewWidth = -(getWidth() / 2);
		lastIndex = cursorIndex + 1;
		backX = centerX;
		frontX = (bufferWidth / 2 + centerX) % bufferWidth;
		drawBack(false);
		// drawFront then starts from the centre sample at the same x and covers half a view to the
		// right; viewWidth is zeroed afterwards.
		pendingIndex = cursorIndex;
		viewWidth = getWidth() / 2;
		frontX = centerX;
		drawFront(false);
		viewWidth = 0;
		// Tick spacing follows the zoom: 1 unit from 60 pixels per unit up, 5 from 12, 10 from 8,
		// and 20 below 8.
		tickInterval = 1;
		if (pixelsPerUnit < 60) {
			tickInterval = 5;
		}
		if (pixelsPerUnit < 12) {
			tickInterval = 10;
		}
		if (pixelsPerUnit < 8) {
			tickInterval = 20;
		}
	}

	/**
	 * Reads SAMPLE_SIZE-sample chunks from pendingIndex (or from the slot left of frontX when
	 * pendingIndex is -1) until the new trace spans viewWidth pixels or a read is empty or short,
	 * then erases whatever it would overlap at backX, strokes each channel path, adds time ticks
	 * and moves frontX to the trace end. When walk is set, scrollOffset and bufferEnd advance by
	 * the drawn width, capped at viewWidth.
	 */
	final void drawFront(boolean walk) {
		graphPath.rewind();
		dropoutMarkers.clear();

		// Coming from backward drawing: forgets the label drawBack left behind and marks lastIndex
		// as unset.
		if (lastIndex != -1) {
			lastLabelX = -1;
			lastIndex = -1;
		}

		if (pendingIndex != -1)
			chunkPosition = pendingIndex;
		else {
			// Resumes from the column just left of frontX, wrapping from column 0 to the last
			// slot, and snaps frontX to that column's recorded x.
			int chunkIndex = ((int) (frontX / 10)) - 1;
			if (chunkIndex < 0) chunkIndex = timeSlots.length - 1;
			chunkPosition = timeSlots[chunkIndex].sampleIndex;
			frontX = timeSlots[chunkIndex].xPosition;
		}

		float segmentStart = frontX;
		float baseTime = 0;
		int lastSlot = -9999;
		float prevX = 0;
		float shift = 0;
		double startTime = 0;
		float endX = 0;
		float endTime = 0;
		float carriedShift = 0;
		int baseIndex = 0;
		while (true) {

			dataSource.seek(chunkPosition);
			int sampleCount = dataSource.readSamples(channelIds, sampleBuffer, SAMPLE_SIZE);
			// An empty read ends the pass.
			if (sampleCount == 0) break;

			for (Channel ch : (ArrayList<Channel>) channels) {
				// Only the first chunk starts each channel's path, at frontX; later chunks extend
				// it, and startTime from that first chunk anchors every x in the pass.
				if (baseIndex == 0) {
					ch.path.rewind();
					// Channel slot s owns band s, plotBottom / pixelScale pixels tall, below the
					// label strip, with minValue at the band's bottom: for plotBottom 400 and
					// pixelScale 2 the band is 200, so slot 0 maps minValue to textHeight + 200
					// and maxValue to textHeight.
					ch.path.moveTo(
							frontX,
							(float) (textHeight
									+ (ch.slot + 1) * (plotBottom / pixelScale)
									- (sampleBuffer[ch.dataIndex][0] - ch.minValue)
									* (plotBottom / pixelScale / (ch.maxValue - ch.minValue))));
					startTime = sampleBuffer[0][0];
				}

				prevX = segmentStart;
				shift = carriedShift;
				int slot = lastSlot;
				for (int i = 0; i < sampleCount; i++) {
					// x grows by pixelsPerUnit per unit of time from the pass start: at 20 pixels
					// per unit, a sample 3 units later lands 60 pixels right of frontX.
					float x = (float) (pixelsPerUnit * (sampleBuffer[0][i] - startTime) + frontX);
					// A gap in the samples is collapsed into a narrow dropout marker
					if (x > pixelsPerUnit * 2 + prevX) {
						// The collapsed width builds up in shift: at 20 pixels per unit, a jump
						// from prevX 100 to x 300 exceeds the 40-pixel limit, adds 197 to shift
						// and puts both the marker start and the sample at 103.
						shift = shift + (x - prevX) - DROPOUT_MARKER_WIDTH;
						// Markers are collected for the first channel only, so each gap gets one
						// bar and one dropoutMarkers entry.
						if (ch == channels.get(0)) {
							graphPath.addRect(x - shift, 0, x
									- shift + DROPOUT_MARKER_WIDTH,
									((Bitmap) backBuffer.get()).getHeight(), Path.Direction.CW);
							dropoutMarkers.add(new DropoutMarker(this, x - shift, x - prevX + DROPOUT_MARKER_WIDTH));
						}
					}

					endX = x - shift;

					ch.path.lineTo(endX, (float) (textHeight
							+ (ch.slot + 1) * (plotBottom / pixelScale)
							- (sampleBuffer[ch.dataIndex][i] - ch.minValue)
							* (plotBottom / pixelScale / (ch.maxValue - ch.minValue))));

					// Records each 10-pixel column between the previous sample's column and this
					// one, so a column skipped by a jump in x still maps to a sample; for a first
					// or adjacent column only the current one is written, and indexes wrap at
					// bufferWidth / 10.
					lastSlot = (int) (endX / 10);

					if (slot == -9999 || slot == lastSlot - 1)
						slot = lastSlot;
					for (; slot <= lastSlot; slot++) {
						timeSlots[slot % (bufferWidth / 10)].sampleIndex = chunkPosition + i;
						timeSlots[slot % (bufferWidth / 10)].xPosition = endX % bufferWidth;
					}
					slot = lastSlot;
					prevX = x;

					// Caps the pass: once the trace runs more than 1.5 times viewWidth past
					// frontX, the chunk's count is cut to the samples drawn so far, which also
					// limits later channels and the chunkPosition advance.
					if (endX - frontX > viewWidth * CHUNK_LIMIT) {
						sampleCount = i + 1;
						break;
					}
				}
			}

			chunkPosition += sampleCount;

			if (baseIndex == 0){
				baseIndex = 1;
				baseTime = (float) sampleBuffer[0][0];
			}
			
			// Time span of the pass so far, measured from its first sample; it sets the erase
			// width and the tick range below.
			endTime = (float) sampleBuffer[0][sampleCount - 1] - baseTime;
			carriedShift = shift;

			// Continues only while the trace is still short of viewWidth and the last read
			// returned a full chunk.
			if (!(endX - frontX < viewWidth) || sampleCount != SAMPLE_SIZE) break;
			segmentStart = prevX;
		}

		int left = (int) frontX;
		// Pixel width of the pass: its time span scaled, minus the collapsed gaps.
		int right = (int) Math.ceil(pixelsPerUnit * endTime) - (int) carriedShift;

		// Erases ahead of the new trace when it would reach backX, either directly or after
		// wrapping past bufferWidth; the cleared width is rounded up to 100 pixels (137 becomes
		// 200), split in two when it crosses the buffer end, and backX moves past it.
		if ((backX >= frontX && frontX + right >= backX) || (backX < frontX && frontX + right >= bufferWidth && wrapAddFloat(frontX, right) >= backX)) {
			int erased = roundUpToSlot(right);
			Log.d("elleren:GraphSurfaceView", "eraseFront " + erased);

			if (backX + erased >= bufferWidth) {
				bufferCanvas.drawRect(backX, 0, bufferWidth - 1, surfaceHeight - 1, clearPaint);
				bufferCanvas.drawRect(0, 0, erased - (bufferWidth - backX), surfaceHeight - 1, clearPaint);
			} else {
				bufferCanvas.drawRect(backX, 0, backX + erased, surfaceHeight -1, clearPaint);
			}
			backX = wrapAddFloat(backX, erased);
		}

		// Each path is stroked in place, then stroked again one buffer width to the left when the
		// trace ran past the right edge, so that the wrapped part appears at the buffer's start.
		for (Channel ch : (ArrayList<Channel>) channels) {
			tracePaint.setColor(ch.color);
			bufferCanvas.drawPath(ch.path, tracePaint);}

		if (frontX + right > bufferWidth) {
			for (Channel ch : (ArrayList<Channel>) channels) {
			tracePaint.setColor(ch.color);
			ch.path.offset(-bufferWidth, 0);
			bufferCanvas.drawPath(ch.path, tracePaint);}
		}

		// Dropout bars are drawn both in place and one buffer width to the left, then the path is
		// moved back.
		bufferCanvas.drawPath(graphPath, fillPaint);
		graphPath.offset(-bufferWidth, 0);
		bufferCanvas.drawPath(graphPath, fillPaint);
		graphPath.offset(bufferWidth, 0);

		drawTimeTicks(left, baseTime, endTime );

		// frontX becomes the trace end, wrapped once into the buffer.
		frontX = endX;
		if (frontX >= bufferWidth) {
			frontX = frontX - bufferWidth;
		}

		// walk scrolls the window with the new data but by no more than viewWidth, keeping
		// scrollOffset and bufferEnd the same distance apart.
		int advance = (int) (pixelsPerUnit * endTime) - (int) carriedShift;
		if (walk) {
			if (advance < viewWidth) {
				scrollOffset = wrapAddInt(scrollOffset, advance);
				bufferEnd = wrapAddInt(bufferEnd, advance);
			} else {
				scrollOffset = wrapAddInt(scrollOffset, viewWidth);
				bufferEnd = wrapAddInt(bufferEnd, viewWidth);
			}
		}
		// chunkPosition is one past the last sample read, so the next drawFront starts on that
		// last sample and its line continues from there.
		pendingIndex = chunkPosition - 1;
	}
	   
		/**
		 * Mirrors drawFront leftwards from backX: chunks ending just before lastIndex (or on the
		 * slot right of backX) are walked from their last sample to their first and stacked
		 * further back until the trace spans viewWidth pixels or another chunk would start before
		 * sample 0. It erases what it would overlap at frontX, draws, adds ticks, moves backX to
		 * the trace's left end and, when walk is set, scrolls.
		 */
		final void drawBack(boolean walk) {
	        if (pendingIndex != -1) {
	            lastLabelX = -1;
	            pendingIndex = -1;
	        }
	        
	        graphPath.rewind();
	        dropoutMarkers.clear();
	        
	        // With lastIndex L the chunk covers samples L - 32 to L - 1; with the slot lookup it
	        // ends on that column's sample, and backX snaps to the column's x.
	        if (lastIndex != -1) {
	        	chunkPosition = lastIndex - SAMPLE_SIZE ;
	        } else {
	        	int chunkIndex = ((int) (backX / 10)) + 1;
	        	if (chunkIndex >= timeSlots.length) chunkIndex = 0;
	        	chunkPosition = timeSlots[chunkIndex].sampleIndex - SAMPLE_SIZE + 1;
	        	backX = timeSlots[chunkIndex].xPosition;
	        }
	        
	        float segmentStart = backX;
	        
	        // Nothing lies before sample 0, so viewWidth is zeroed and nothing is drawn.
	        if (chunkPosition < 0) {
	            viewWidth = 0;
	            return;
	        }

	        float baseTime = 0;
	        int lastSlot = -9999;
	        float prevX = 0;
	        float shift = 0;
	        double startTime = 0;
	        float endX = 0;
	        float endTime = 0;
	        float carriedShift = 0;
	        int baseIndex = 0;
	        int sampleCount;
	        
	        while (true) {

				dataSource.seek(chunkPosition);
				sampleCount = dataSource.readSamples(channelIds, sampleBuffer, SAMPLE_SIZE);
				if (sampleCount == 0) {
					shift = carriedShift;
					break;
				}

				for (Channel ch : (ArrayList<Channel>) channels) {
	        	// The first chunk starts each path at backX from its newest sample, whose time
	        	// anchors x for the whole pass.
	        	if (baseIndex == 0) {
	                    ch.path.rewind();
	                    ch.path.moveTo(backX, (float) (textHeight + (ch.slot + 1) * (plotBottom / pixelScale)
	                    		- (sampleBuffer[ch.dataIndex][sampleCount - 1] - ch.minValue)
	                    		* (plotBottom / pixelScale / (ch.maxValue - ch.minValue))));
						startTime = sampleBuffer[0][sampleCount - 1];
					}

					prevX = segmentStart;
					shift = carriedShift;
					for (int i = sampleCount -1; i >= 0 ; i--) {
						// x falls by pixelsPerUnit per unit of time before the pass start, and a
						// gap moves older samples right by the collapsed width, the reverse of
						// drawFront.
						float x = (float) (backX - pixelsPerUnit * (startTime - sampleBuffer[0][i]));
						// A gap in the samples is collapsed into a narrow dropout marker
						if (x < prevX - pixelsPerUnit * 2) {
							shift = shift + (prevX - x) - DROPOUT_MARKER_WIDTH;
							if (ch == channels.get(0)) {
								graphPath.addRect(x + shift , 0, x + shift + DROPOUT_MARKER_WIDTH, ((Bitmap) backBuffer.get()).getHeight(), Path.Direction.CW);
								dropoutMarkers.add(new DropoutMarker(this, x + shift, prevX - x + DROPOUT_MARKER_WIDTH));
							}
						}
						
						endX = x + shift;
						
						ch.path.lineTo(endX, (float) (textHeight +
								(ch.slot + 1) * (plotBottom / pixelScale) -
		                        (sampleBuffer[ch.dataIndex][i] - ch.minValue)
		                        * (plotBottom / pixelScale / (ch.maxValue - ch.minValue))));
						
			        	// Fills the columns from the previous sample's column down to this one;
			        	// negative columns wrap through (s + slotCount) % slotCount, and a
			        	// negative x is stored as bufferWidth + x.
			        	int slot = (int) Math.floor(endX / 10);

	        			for (int s = lastSlot != -9999 && lastSlot != slot + 1 ? lastSlot : slot; s >= slot; s--) {
	        				int slotCount = bufferWidth / 10;
	        				int index = (s + slotCount) % slotCount;
	        				timeSlots[index].sampleIndex = chunkPosition + i;
	        				timeSlots[index].xPosition = endX < 0 ? bufferWidth + endX : endX;
	        			}
	        			lastSlot = slot;
	        			prevX = x;
	                }
	        	}
	            if (baseIndex == 0) {
	                baseIndex =1;
	            	baseTime = (float) sampleBuffer[0][sampleCount - 1];
				}
	        	// Span from the newest sample of the first chunk back to the oldest sample of the
	        	// latest chunk.
	        	endTime = (baseTime - (float) sampleBuffer[0][0]);
	        	
	        	// Stops when another chunk would start before sample 0; setting sampleCount to 0
	        	// keeps the adjustment below from undoing a step back that was never taken.
	        	if (chunkPosition - SAMPLE_SIZE < 0) {
	        		sampleCount = 0;
	        		break;
	        	}
	        	
                chunkPosition -= sampleCount;

	        	if (!(endX - backX > viewWidth) || sampleCount != SAMPLE_SIZE) break;
	        	carriedShift = shift;
	        	segmentStart = prevX;
	        }

	        // Undoes the last step back, so chunkPosition is the first sample of the oldest chunk
	        // drawn; after the increment below, lastIndex is that index + 1, and the next call
	        // reads the 32 samples ending on it, reconnecting the line: for a chunk starting at
	        // 100, the next one is 69 to 100.
	        chunkPosition = sampleCount + chunkPosition;
	        
	        // Drawn width: the scaled time span minus the collapsed gaps held in shift.
	        int right = (int) Math.ceil(pixelsPerUnit * endTime) - (int) shift;

	        // Erases behind the new trace when it would reach frontX, either directly or after
	        // wrapping below 0; the width is rounded up to 100 pixels, split at the buffer start
	        // when needed, and frontX moves left past it.
	        if (((frontX <= backX) && ((backX - right) <= frontX)) || ((frontX > backX) && ((backX - right) < 0) && (wrapSubFloat(backX, right) <= frontX))) {
	            int erased = roundUpToSlot(right);
	            Log.d("elleren:GraphSurfaceView", "eraseBack " + erased);

					if (frontX - erased < 0) {
						bufferCanvas.drawRect(0, 0, frontX, surfaceHeight - 1, clearPaint);
						bufferCanvas.drawRect(bufferWidth - erased + frontX, 0, bufferWidth - 1, surfaceHeight - 1, clearPaint);
					} else {
						bufferCanvas.drawRect(frontX - erased, 0, frontX, surfaceHeight - 1, clearPaint);
					}
					frontX = wrapSubFloat(frontX, -erased);
				}

				for (Channel ch : (ArrayList<Channel>) channels) {
					tracePaint.setColor(ch.color);
					bufferCanvas.drawPath(ch.path, tracePaint);
				}

				// A trace that runs below x 0 is stroked again one buffer width to the right, so
				// its wrapped part appears at the end of the buffer.
				if (backX - right < 0) {
					for (Channel ch : (ArrayList<Channel>) channels) {
						tracePaint.setColor(ch.color);
						ch.path.offset(bufferWidth, 0);
						bufferCanvas.drawPath(ch.path, tracePaint);
					}
	            }

	            bufferCanvas.drawPath(graphPath, fillPaint);
	            graphPath.offset(bufferWidth, 0);
	            bufferCanvas.drawPath(graphPath, fillPaint);
	            graphPath.offset(-bufferWidth, 0);

	        // backX becomes the trace's left end, wrapped into the buffer.
	        backX = endX;
	        if (backX < 0) {
			backX =  bufferWidth + backX;
		}

			// Ticks are laid out from the pass's oldest time, baseTime - endTime, starting at the
			// new backX.
			drawTimeTicks(backX, baseTime - endTime, endTime);
	        
	        // When walk is set, scrollOffset and bufferEnd both go through wrapSubInt by the drawn
	        // width, capped at viewWidth.
	        if (walk) {
	        	if (right < viewWidth) {
	        		scrollOffset = wrapSubInt(scrollOffset, right);
	        		bufferEnd = wrapSubInt(bufferEnd, right);
	        	} else {
	        		scrollOffset = wrapSubInt(scrollOffset, viewWidth);
	        		bufferEnd = wrapSubInt(bufferEnd, viewWidth);
	        	}
	        }

	        chunkPosition++;
	        lastIndex = chunkPosition;
	    }


	/**
	 * Rounds a pixel width up to a multiple of 100: 137 gives 200, 100 stays 100 and 0 stays 0.
	 */
	private static int roundUpToSlot(int unwrapped) {
		return ((unwrapped + 99) / 100) * 100;
	}

	/**
	 * Adds delta and wraps a result of bufferWidth or more back by one buffer width: with
	 * bufferWidth 960, 900 + 100 gives 40; the sum must stay below twice bufferWidth.
	 */
	int wrapAddInt(int base, int delta) {
		int result = base + delta;
		return result >= bufferWidth ? (result - bufferWidth) : result; 
	}

	/**
	 * Float form of wrapAddInt, used for the frontX and backX edges.
	 */
	private float wrapAddFloat(float base, int delta) {
		float result = base + delta;
		return result >= bufferWidth ? (result - bufferWidth) : result; 
	}

	/**
	 * Adds delta, which may be negative, and wraps a result below zero up by one buffer width:
	 * with bufferWidth 960, 40 + (-100) gives 900; the sum must not fall below -bufferWidth.
	 */
	int wrapSubInt(int base, int delta) {
		int result = base + delta;
		return result < 0 ? (bufferWidth + (result)) : result; 
	}

	/**
	 * Float form of wrapSubInt, used for the frontX and backX edges.
	 */
	private float wrapSubFloat(float base, int delta) {
		float result = base + delta;
		return result < 0 ? (bufferWidth + (result)) : result; 
	}

	/**
	 * Draws a labelled tick line for each multiple of tickInterval after baseTime, up to baseTime
	 * + endTime, placed from drawX, then the dropout captions.
	 */
	private void drawTimeTicks(float drawX, float baseTime, float endTime) {
		// The first tick is the next multiple strictly above baseTime: with baseTime 12.3 and
		// interval 5 it is 15, and with baseTime 15 it is 20.
		int time = ((int) (baseTime / tickInterval) + 1) * tickInterval;

		// Repaints the previous pass's last label on a cleared 100-pixel strip, because this
		// pass's erase or strokes may have covered it; this label and each new label and tick are
		// also drawn one bitmap width to the left, so items near the right edge show at the
		// wrapped start.
		if (lastLabelX >= 0) {
			bufferCanvas.drawRect(lastLabelX, 0, lastLabelX + 100, textHeight, clearPaint);
			bufferCanvas.drawRect(lastLabelX - ((Bitmap) backBuffer.get()).getWidth(), 0, lastLabelX + 100 - ((Bitmap) backBuffer.get()).getWidth(), textHeight, clearPaint);
			// Times print as time / 60, a colon, and time % 60 padded to two digits, so 65 prints
			// as 1:05.
			String lastLabel = (int) lastLabelTime / 60 + ":" + ((((int) lastLabelTime % 60) < 10) ? "0" : "") + ((int) lastLabelTime % 60);
			bufferCanvas.drawText(lastLabel, lastLabelX, labelY, timestampPaint);
			bufferCanvas.drawText(lastLabel, lastLabelX - ((Bitmap) backBuffer.get()).getWidth(), labelY, timestampPaint);
		}

		while (time <= baseTime + endTime) {
			float x = ((time - baseTime) * (pixelsPerUnit)) + drawX;
			if (x > bufferWidth) x -= bufferWidth;
			String timeLabel = time / 60 + ":" + ((time % 60 < 10) ? "0" : "") + time % 60;
			bufferCanvas.drawText(timeLabel, x, labelY, timestampPaint);
			bufferCanvas.drawText(timeLabel, x - ((Bitmap) backBuffer.get()).getWidth(), labelY, timestampPaint);
			bufferCanvas.drawLine(x, tickTop, x, surfaceHeight - 1, tickPaint);
			bufferCanvas.drawLine(x -  ((Bitmap) backBuffer.get()).getWidth(), tickTop, x -  ((Bitmap) backBuffer.get()).getWidth(), surfaceHeight - 1, tickPaint);
			time += tickInterval;
			// lastLabelTime and lastLabelX end on the last tick drawn, ready for the next pass.
			lastLabelTime = time - tickInterval;
			lastLabelX = x;
		}

		// Each dropout caption is drawn rotated 90 degrees about (marker.x, 20), then the rotation
		// is undone so later drawing is upright.
		for (DropoutMarker marker : (ArrayList<DropoutMarker>) dropoutMarkers)  {
			bufferCanvas.rotate(90, marker.x, 20);
			bufferCanvas.drawText (AppState.getContext().getString(R.string.graph_marker_comms_dropout), marker.x-15, 30, tickPaint);
			bufferCanvas.rotate(-90, marker.x, 20);
		}
	}

	/**
	 * Draws the dashed cursor line at view x cursorX, from tickTop down to the surface bottom.
	 */
	void drawCursorLine(Canvas canvas) {
		canvas.drawLine(cursorX, tickTop, cursorX, surfaceHeight, cursorPaint);
	}

	// Looks up the channel values under the cursor and draws their labels in non-overlapping groups
	void drawMarkers(Canvas canvas) {
		// Each call starts the list again with an extra point that has no channel and y 0.
		markers.clear();
		markers.add(new MarkerPoint(this, null, 0f));
		// cursorX is a view x, so adding scrollOffset with wrapping gives the buffer column under
		// the cursor.
		int slot = wrapAddInt(scrollOffset, cursorX) / 10;
		int position = timeSlots[slot].sampleIndex;
		int[] timeChannel = {0};
		boolean loaded;
		boolean movedBack;
		// With no new seek request and data cached from an earlier call, the chunk in seekBuffer
		// is reused as it is.
		if (!seekRequested && seekCount != 0) {
			loaded = false;
			movedBack = false;
		} else {
			// Otherwise only the time row is read from the column's sample, and seekTime is
			// interpolated from the pixel offset: a cursor 15 pixels right of the column's x at 20
			// pixels per unit gives startTime + 0.75.
			dataSource.seek(position);
			seekIndex = position;
			seekCount = dataSource.readSamples(timeChannel, seekBuffer, SAMPLE_SIZE);
			float startTime = (float) seekBuffer[0][0];
			seekTime = (wrapAddInt(scrollOffset, cursorX) - timeSlots[slot].xPosition) / pixelsPerUnit + startTime;
			loaded = true;
			movedBack = false;
		}
		// The 32-sample window moves back when it starts after seekTime and forward when it ends
		// before it; once it has moved back, the next chunk is accepted, so it cannot go forward
		// again. The first sample at or after seekTime, or else the chunk's last, supplies the
		// channel values and is reported to the listener as an absolute index.
		while (seekCount > 0) {
			if (seekRequested && seekBuffer[0][0] > seekTime) {
				position -= SAMPLE_SIZE;
				movedBack = true;
			} else {
				if (!seekRequested || !(seekBuffer[0][seekCount - 1] < seekTime) || movedBack) {
					seekRequested = false;
					for (int i = 0; i < seekCount; i++) {
						if (seekBuffer[0][i] >= seekTime || i == seekCount - 1) {
							// A freshly read chunk was read with the time channel only, so it is
							// read again with channelIds before the values are taken.
							if (loaded) {
								dataSource.readSamples(channelIds, seekBuffer, SAMPLE_SIZE);
							}
							for (Channel ch : (ArrayList<Channel>) channels) {
								ch.value = (float) seekBuffer[ch.dataIndex][i];
								markers.add(new MarkerPoint(this, ch,
										textHeight + (ch.slot + 1) * (plotBottom / pixelScale)
										- (ch.value - ch.minValue) * (plotBottom / pixelScale / (ch.maxValue - ch.minValue))));
							}
							if (listener != null) {
								listener.onPositionSelected(seekIndex + i);
							}
							break;
						}
					}
					break;
				}
				position += SAMPLE_SIZE;
			}
			dataSource.seek(position);
			seekIndex = position;
			seekCount = dataSource.readSamples(timeChannel, seekBuffer, SAMPLE_SIZE);
			loaded = true;
		}
		// Labels are packed from the sorted points, from the last entry down to index 1: a point
		// more than 35 pixels above the current limit (first the surface bottom) opens a group
		// listed below it, with one label per 35 pixels; a point more than 35 pixels clear of its
		// neighbour opens a group listed above it; any other point joins the latest below-group if
		// it has room. With surfaceHeight 480 and a point at 400, the capacity is 2.
		Collections.sort(markers, new MarkerPointComparator(this));
		float limit = surfaceHeight;
		ArrayList groups = new ArrayList();
		for (int i = markers.size() - 1; i > 0; i--) {
			MarkerPoint point = (MarkerPoint) markers.get(i);
			MarkerPoint below = (MarkerPoint) markers.get(i - 1);
			if (limit - point.y > 35) {
				MarkerGroup group = new MarkerGroup(this);
				group.entries.add(point.channel);
				group.y = point.y;
				group.above = false;
				group.capacity = (int) ((limit - group.y) / 35);
				groups.add(group);
				limit = point.y;
			} else if (point.y - below.y > 35) {
				MarkerGroup group = new MarkerGroup(this);
				group.entries.add(point.channel);
				group.y = point.y;
				group.above = true;
				group.capacity = (int) ((point.y - below.y) / 35);
				groups.add(group);
				limit = point.y;
			} else if (groups.size() > 0) {
				MarkerGroup group = (MarkerGroup) groups.get(groups.size() - 1);
				if (!group.above && group.capacity > group.entries.size()) {
					group.entries.add(point.channel);
				}
			}
		}
		for (MarkerGroup group : (ArrayList<MarkerGroup>) groups) {
			drawMarkerLabels(canvas, group);
		}
	}

	@Override
	public final void onPositionChanged(int selectedPosition) {
	}

	@Override
	public final void setListener(PositionListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the file, points ChannelLoader at its path and rebuilds channels and channelIds.
	 */
	public final void openSource(String filename) {
		dataSource.open(filename);
		sourceOpen = true;
		new ChannelLoader(AppState.getContext());
		ChannelLoader.setPath (dataSource.getPath());
		reloadChannels();
	}

	/**
	 * Keeps only configured entries whose address the DataStore finds and whose slot lies from 1
	 * to the configured maximum, storing the slot 0-based; channelIds then holds 0 for the time
	 * row plus each channel's data index, sorted ascending, so channels at indexes 7 and 3 give
	 * {0, 3, 7}.
	 */
	private void reloadChannels() {
		ChannelLoader loader = new ChannelLoader(AppState.getContext());
		final int maxslots = AppSettings.getMaxSlots();
		channels.clear();
		for (ChannelEntry channel : loader.getEntries()) {
			int slotIndex = dataSource.seek(channel.address);
			if (slotIndex >= 0 && channel.slot > 0 && channel.slot <=  maxslots) {
				String name = dataSource.getName(slotIndex);
				channels.add(new Channel(this, slotIndex, channel.address,
						channel.maxValue, channel.slot - 1, name));
				if (channel.slot > pixelScale)
					pixelScale = channel.slot;
			}
		}
		channelIds = new int[channels.size() + 1];
		for (int i = 0; i < channels.size(); i++)
			channelIds[i + 1] = ((Channel) channels.get(i)).dataIndex;

		channelIds[0] = 0;
		Arrays.sort(channelIds);
	}

	/**
	 * Takes the offered size for exact or at-most specs, and 300 pixels per side when it is
	 * unspecified.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;

		if (widthMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST)
			width = widthSize;
		else
			width = 300;

		if (heightMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.AT_MOST)
			height = heightSize;
		else
			height = 300;

		setMeasuredDimension(width, height);
	}

	/**
	 * Stores a scroll request (the touch handler passes the pixel delta since its last move),
	 * drops the cursor index and wakes whatever waits on lock; ignored while restoring.
	 */
	public final void setScrollOffset(int position) {
		if (restoring) return;

		scrollRequest = position;
		cursorIndex = -1;
		synchronized (lock) {
			this.lock.notify();
		}
	}

	/**
	 * Converts x to a zoom level by dividing by 1.7 and truncating, so 10 gives 5; ignored while
	 * restoring.
	 */
	public final void setZoom (int x) {
		if (restoring) return;
		zoomLevel = (int) (x / ZOOM_CHARS);
		synchronized (lock) {
			this.lock.notify();
		}
	}

	private void setPaused(boolean state) {
		paused = state;
		synchronized (lock) {
			this.lock.notify();
		}
	}

	/**
	 * Copies the visible window of the back buffer to the screen canvas; it is synchronized on the
	 * view, the same monitor surfaceCreated takes for surfaceWidth.
	 */
	synchronized void drawBuffer(Canvas canvas) {

		// If the weakly held bitmap was reclaimed, a blank one of the same size replaces it, and
		// it stays blank until redrawn.
		if (backBuffer == null || backBuffer.get() == null) {
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			backBuffer = new WeakReference(Bitmap.createBitmap(bufferWidth, getHeight(), config));
			bufferCanvas.setBitmap((Bitmap) backBuffer.get()); // Point the buffer canvas at the new bitmap
		}

		// When the window wraps, its tail and head are drawn side by side: with bufferWidth 960,
		// scrollOffset 800 and bufferEnd 320, buffer 800 to 959 goes on the left and 0 to 320
		// follows it.
		if (scrollOffset > bufferEnd) {
				canvas.drawRect(bufferWidth -1 - scrollOffset, 0, bufferWidth - scrollOffset, getHeight(), clearPaint);
				  canvas.drawBitmap((Bitmap) backBuffer.get(),
				  		new Rect(scrollOffset, 0, bufferWidth - 1, getHeight() -1),
				  		new Rect(0, 0, bufferWidth - 1 - scrollOffset, getHeight() -1), bitmapPaint);
				  canvas.drawBitmap((Bitmap) backBuffer.get(),
						new Rect(0, 0, bufferEnd, getHeight() -1),
						new Rect(bufferWidth - scrollOffset, 0, getWidth() -1, getHeight() -1), bitmapPaint);
			  } else {
				  canvas.drawBitmap((Bitmap) backBuffer.get(),
						new  Rect(scrollOffset, 0, bufferEnd, getHeight() -1),
						new Rect(0, 0, getWidth() -1, getHeight() -1), bitmapPaint);
				  
			  }
		  canvas.drawLine (getWidth() - 1,0, getWidth() - 1, getHeight(), clearPaint); //Clear right edge
		  canvas.drawLine (0,getHeight() - 0.5f, getWidth(), getHeight() - 0.5f, clearPaint); //Clear bottom edge

	}

	/**
	 * Draws a pointer at the group's y and stacks one 20-pixel line per channel, upwards for an
	 * above group and downwards otherwise, and sets touchRect to the 50-pixel-wide box around
	 * those lines, centred on the cursor.
	 */
	private void drawMarkerLabels(Canvas canvas, MarkerGroup group) {
		String valueText;
		int point = 0;
		if (group.above) {
			touchRect.set(cursorX - 25, group.y - (group.entries.size() * 20 + 15), cursorX + 25, group.y - 15);
			canvas.drawBitmap(markerDown, cursorX - markerUp.getWidth() / 2, group.y - 15, null);
			for (Channel ch : (ArrayList<Channel>) group.entries)
				if (ch != null) {
					// Float channels format the raw value, and the others format it rounded.
					if (ch.isFloat)
						valueText = ch.label + " " + String.format(ch.format, ch.value);
					
					else
						valueText = ch.label + " "
								+ String.format(ch.format, Math.round(ch.value));

					canvas .drawText(valueText, cursorX - 25 + 5, group.y - (point++ * 20 + 15) - 5, valuePaint);
				}

		} else {
			touchRect.set(cursorX - 25, group.y + 15, cursorX + 25, group.y + 15 + group.entries.size() * 20);
			canvas.drawBitmap(markerUp, cursorX - markerDown.getWidth() / 2, group.y, null);
			for (Channel ch : (ArrayList<Channel>) group.entries) {
				if (ch != null) {
					if (ch.isFloat)
						valueText = ch.label + " " + String.format(ch.format, ch.value);
					else
						valueText = ch.label + " "
								+ String.format(ch.format, Math.round(ch.value));

					canvas .drawText(valueText, cursorX - 25 + 5, ++point * 20 + (group.y + 15) - 5, valuePaint);
				}
			}
		}
	}

	/**
	 * The gesture detector gets the event first; otherwise the scale detector sees it in raw
	 * screen coordinates, and the graph is paused while a scale runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)){ 
				Log.d("elleren:GraphSurfaceView", "touchevent: Graph gestureDetector.onTouchEvent has returned true");
				return true;
			}
			else { 
				float originalX=event.getX();   // Store original X Y values
				float originalY=event.getY();

				event.setLocation (event.getRawX(),event.getRawY()); //Adjust to raw screen location for now
			    	scaleDetector.onTouchEvent(event);
			    	
			    	event.setLocation (originalX,originalY);  //Return event to original

				if(scaleDetector.isInProgress()) {
					scaling = true;  //Set the flag and freeze the graph
					setPaused(true);
				} else {
		
					switch (event.getAction()) {
		
					case MotionEvent.ACTION_DOWN:
						scaling = false;
						downX = event.getX();
						// A press within touchSlop of the cursor line drags the cursor (mode 0),
						// and a press anywhere else scrolls the graph (mode 1).
						if (downX > cursorX - touchSlop && downX < cursorX + touchSlop) {
							touchMode = 0;
						} else {
							touchMode = 1;
						}
						break;
					case MotionEvent.ACTION_UP:
						scaling = false;
						setPaused(false);
						break;
					case MotionEvent.ACTION_MOVE:
						// The first move after a scale ends only resumes drawing.
						if (scaling) {
							setPaused(false);  //Scale just ended - start the graph
							break;
						} else {
							if (event.getX() < 1 || event.getX() > this.getWidth()) {
								return false;
							}
							// Only single-finger moves that change the integer x count; the delta
							// is the previous x minus the current one, so dragging left by 12
							// pixels gives +12.
							if (event.getPointerCount() <= 1 && (int) event.getX() != (int) downX) {
								touchDeltaX = (int) downX - (int) event.getX();
								downX = event.getX();
								if (touchMode == 1) {
									setScrollOffset(touchDeltaX);
								} else if (touchMode == 0) {
									// Dragging the cursor requests a seek, so the next drawMarkers
									// recomputes the values under the new cursor x.
									cursorX = (int) event.getX();
									seekRequested = true;
									synchronized (lock) {
										lock.notify();
									}
		                        }
							}
						}
						break;
					}
				}
		}
			return true;
	}
}
