/*
 * Draws one dashboard page. The static layers (background, light and the borders of unselected
 * gauges) are rendered into a bitmap borrowed from BitmapPool and handed to the fragment as its
 * background. Gauge contents are drawn over it on every frame. draw() skips frames when nothing
 * changed, and renders directly to the canvas if the bitmap cannot be allocated. The pool calls
 * onPoolBitmapLost when it takes the bitmap away; freeResources gives up the slot and clears the
 * fragment background.
 */
package com.elleren.dashboard.pager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.log.DebugLog;

/**
 * Renders a dashboard page onto the screen.
 * 
 */
public class PageRenderer {
	private final static String TAG = "com.elleren.dashboard.s.e";

	/**
	 * This is the page model
	 */
	private final DashboardPage page;

	/**
	 * The index of this page
	 */
	private final int pageIndex;

	private Bitmap poolBitmap;
	
	private final int width;
	private final int height;

	/**
	 * Main rendering style.
	 */
	private final Paint paint;
	/**
	 * True while the fragment's background still has to be set from poolBitmap.
	 */
	private boolean needsRedraw;
	private BackgroundRenderer background;
	DashboardFragment listener;
	/**
	 * After a new background is handed over, the bitmap segment is also drawn onto the canvas
	 * during this draw and the next one.
	 */
	private int redrawCountdown;
	/**
	 * Set after an out-of-memory error so no further pool allocations are attempted.
	 */
	private boolean poolFailed = false;

	public PageRenderer(final int width, final int height, final DashboardPage page, final int pageIndex) {
		this.page = page;
		this.pageIndex = pageIndex;
		this.paint = new Paint();
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		this.needsRedraw = true;
		
		this.width = width;
		this.height  = height;
	}


	private void renderPage(int w, int h, Canvas canvas) {
		// Draw the background:
		if (this.background == null) {
			background = new BackgroundRenderer(page);
		}
		background.draw(canvas, w, h);

		// Bounds must be set first because drawLight throws without them.
		this.page.getLightOverlay().setBounds(new Rect(0, 0, w, h));
		// Draw the light:
		this.page.getLightOverlay().drawLight(canvas);

		// Draw the gauge borders:
		for (GaugeBase gauge : this.page.getComponents()) {
			// Selected gauges are left out of the cached borders.
			if (!gauge.isSelected()) {
				gauge.drawBorder(canvas);
			}
		}
	}
	


	public void onPoolBitmapLost() {
		poolBitmap = null;
		needsRedraw = true;
		Log.d(TAG, "page " + pageIndex + " lost its pool bitmap");
		if (page != null) {
			for (GaugeBase g : page.getComponents()) {
				g.onDetach();
			}
		}
		if (background != null) {
			background.recycle();
			background = null;
		}
	}

	public void draw(final Canvas canvas, final int left, final int segmentWidth, DashboardFragment listener) {
		this.listener = listener;
		// Nothing to draw while the background is current and every gauge's
		// advanceAnimation() returns true
		boolean skip = false;

		// A frame is skipped only when a listener exists, no redraw is pending and every gauge's
		// advanceAnimation() returns true. The first false ends the scan. Without a listener, a
		// redraw is forced.
		if (listener != null && !needsRedraw) {
			skip = true;
			for (GaugeBase g : page.getComponents()) {
				if (!g.advanceAnimation()) {
					skip = false;
					break;
				}
			}
		} else {
			needsRedraw = true;
		}
		if (skip) {
			return;
		}

		// Ensure poolBitmap has been obtained
		boolean drawToBitmap = false;
		if (poolBitmap == null && !poolFailed) {
			// Try obtain the pool bitmap
			try {
				// The pool may return this page's own bitmap, resize it, or take one from a page
				// more than one index away.
				poolBitmap = BitmapPool.obtain(this, this.width, height);
				drawToBitmap = true;
			} catch (final OutOfMemoryError e) {
				DebugLog.error("OOM caught attempting to obtain pool cache bitmap");
				poolFailed = true;
				drawToBitmap = false;
			}
		}

		// Check to see if we can update the pool bitmap
		if (drawToBitmap || page.consumeDirty()) {
			final int trueWidth = this.width;
			final int trueHeight = height;

			if (poolBitmap != null) {
				// A fresh render must be handed to the listener again.
				needsRedraw = true;
				Canvas bitmapCanvas = new Canvas(poolBitmap);
				Log.d(TAG, "rendering page " + pageIndex + " to pool bitmap " + poolBitmap.hashCode());
				renderPage(trueWidth, trueHeight, bitmapCanvas);
			}
		}

		// Now draw from the bitmap while handling translation chnages.

		if (listener != null && poolBitmap != null) {
			if (needsRedraw) {
				listener.setDashboardBackground(poolBitmap);
				needsRedraw = false;
				redrawCountdown = 2;
			}

			if (redrawCountdown > 0) {
				// Source and destination are the same strip, [left, left + segmentWidth) across
				// the full height.
				canvas.drawBitmap(poolBitmap, new Rect(left, 0, left+segmentWidth, height), new RectF(left, 0, left + segmentWidth, height), paint);
				redrawCountdown--;
			}

		} else {
			// Fall back on no-pool rendering:
			if (poolBitmap != null) {
				canvas.drawBitmap(poolBitmap, new Rect(left, 0, left+segmentWidth, height), new RectF(left, 0, left + segmentWidth, height), paint);
			} else {
				// Without a bitmap, the static layers are re-rendered on every frame.
				renderPage(this.width, height, canvas);
			}
		}

		try {
			// Draw the gauge content:
			for (GaugeBase g : page.getComponents()) {
				g.drawContent(canvas);
			}
		} catch (IllegalStateException e) {
			// A Canvas restore underflow, found in the message or its cause, is logged and the
			// frame continues; any other IllegalStateException is rethrown.
			if (e.getMessage() != null && (e.getMessage().contains("Underflow in restore") || (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("Underflow in restore")))) {
				DebugLog.error("Caught a Canvas stack underflow! (java.lang.IllegalStateException: Underflow in restore)");
			} else {
				throw e;
			}
		}
	}

	public void freeResources() {
		DebugLog.debug("Dashboard page freeing resources");
		// The pool recycles this page's bitmap. onPoolBitmapLost then detaches the gauges and
		// frees the background renderer.
		BitmapPool.releaseOwner(this);
		poolBitmap = null;
		onPoolBitmapLost();

		if (listener != null) {
			listener.setDashboardBackground(null);
			listener = null;
		}
	}


	protected int getPageIndex() {
		return this.pageIndex;
	}
}
