/*
 * Hosts a pannable scatter graph on a SurfaceView, drawn by a SurfaceRenderThread that is started
 * when the surface is created and joined when it is destroyed. The view owns a DataStore and
 * builds a list of three SeriesPoint entries from the keys passed to setTrackedKeys, keeping a
 * sorted copy of their indices. Touch input feeds a ScaleGestureDetector and turns one-finger
 * drags into changes to offsetX and offsetY, raising dataChanged. The render thread is handed this
 * view, and the size, offset, zoom and flag fields are package-visible.
 */
package com.elleren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elleren.R;
import com.elleren.data.DataStore;

import java.util.ArrayList;
import java.util.Arrays;

public class ScatterGraphSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceRenderThread renderThread;
	Paint fillPaint, backgroundPaint, labelCenterPaint;
	private Paint labelRightPaint;
	private Context context;
	private ScaleGestureDetector scaleDetector;
	float zoom = 1f, offsetX, offsetY, pivotX, pivotY;
	int viewWidth, viewHeight, sortedValues[];
	boolean needsRedraw;
	DataStore dataStore;
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * A value of -1 means no pointer is being tracked.
	 */
	private int activePointerId = -1;

	ArrayList<SeriesPoint> points = new ArrayList<SeriesPoint>();

	double samples[][] = new double[250][64];
	boolean dataChanged = true;

	public ScatterGraphSurfaceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaints();
	}

	public ScatterGraphSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	public ScatterGraphSurfaceView(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}

	private void initPaints() {

		dataStore = new DataStore();

		needsRedraw = false;
		fillPaint = new Paint();
		fillPaint.setColor(0x80ffffff);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(1);
		fillPaint.setAntiAlias(true);

		labelRightPaint = new Paint();
		labelRightPaint.setColor(Color.WHITE);
		labelRightPaint.setTextSize(12);
		labelRightPaint.setTextAlign(Paint.Align.RIGHT);
		labelRightPaint.setAntiAlias(true);

		labelCenterPaint = new Paint();
		labelCenterPaint.setColor(0xffffffff);
		labelCenterPaint.setTextSize(12);
		labelCenterPaint.setAntiAlias(true);
		labelCenterPaint.setAlpha(150);
		labelCenterPaint.setTextAlign(Paint.Align.CENTER);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(false);
		backgroundPaint.setFilterBitmap(false);
		backgroundPaint.setDither(true);
		backgroundPaint.setColor(getResources().getColor(
				R.color.logviewer_background));

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.cf_tile_1b);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		backgroundPaint.setShader(shader);

		// Registers this view for surface lifecycle callbacks, which start and stop the render
		// thread.
		getHolder().addCallback(this);

		scaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());
	}

	/**
	 * This sets needsRedraw but not dataChanged.
	 */
	public final void setSeriesKey(String key) {
		dataStore.selectKey(key);
		needsRedraw = true;
	}

	public final DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * points is rebuilt in the order x, y, z, so index 2 always holds the z key, which
	 * getSelectedPosition and getSelectedLabel read.
	 */
	public final void setTrackedKeys(String keyx, String keyy, String keyz) {

		points.clear();

		int x = dataStore.indexOf(keyx);
		points.add(new SeriesPoint(x, dataStore.labelAt(x)));
		int y = dataStore.indexOf(keyy);
		points.add(new SeriesPoint(y, dataStore.labelAt(y)));
		int z = dataStore.indexOf(keyz);
		points.add(new SeriesPoint(z, dataStore.labelAt(z)));

		// The array has one slot more than the points, with slot 0 fixed at 0 before sorting;
		// tracked indices 5, 2 and 9 give [0, 2, 5, 9].
		sortedValues = new int[points.size() + 1];

		for (int i = 0; i < points.size(); i++) {
			sortedValues[i + 1] = points.get(i).index;
		}

		sortedValues[0] = 0;
		Arrays.sort(sortedValues);

		for (SeriesPoint p : points)
			p.refresh();

		dataChanged = true;

	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made for each surface because a Thread that has been started cannot be
		// started again.
		renderThread = new SurfaceRenderThread(this, getHolder());

		renderThread.setName("GraphSurfaceView_thread");
		renderThread.setRunning(true);

		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// This stops the thread and blocks until it ends. An interrupted join is retried, so the
		// method does not return before the thread has finished.
		boolean retry = true;
		renderThread.setRunning(false);
		while (retry) {
			try {
				renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		scaleDetector.onTouchEvent(ev);

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();

			lastTouchX = x;
			lastTouchY = y;
			activePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// The tracked pointer is found by its id because pointer indices shift as fingers go
			// down and up.
			final int pointerIndex = ev.findPointerIndex(activePointerId);

			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);

			// Only move if the ScaleGestureDetector isn't processing a gesture.
			if (!scaleDetector.isInProgress()) {
				final float dx = x - lastTouchX;
				final float dy = y - lastTouchY;

				// The offsets accumulate the drag distance; moving 15 px right adds 15 to offsetX.
				offsetX += dx;
				offsetY += dy;
				dataChanged = true;
			}

			// The last position is updated even during a pinch, so panning resumes without a jump
			// when the pinch ends.
			lastTouchX = x;
			lastTouchY = y;
			break;
		}

		case MotionEvent.ACTION_UP: {
			activePointerId = -1;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			activePointerId = -1;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// When the tracked finger lifts, tracking passes to the other finger (index 1 if index
			// 0 lifted, otherwise 0). The last position is reset to that finger so the pan does
			// not jump.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);

			if (pointerId == activePointerId) {
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				lastTouchX = ev.getX(newPointerIndex);
				lastTouchY = ev.getY(newPointerIndex);
				activePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}

		return true;
	}

	public final float[] getSelectedPosition() {
		// setTrackedKeys must be called first; on an empty list ArrayList.get throws
		// IndexOutOfBoundsException.
		SeriesPoint sp = points.get(2);
		return new float[] { sp.valueX, sp.valueY };
	}

	public final String getSelectedLabel() {
		return points.get(2).label;
	}

}
