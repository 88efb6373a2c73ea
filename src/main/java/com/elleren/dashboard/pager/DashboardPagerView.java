package com.elleren.dashboard.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.elleren.AppPreferences;
import com.elleren.BuildFlags;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.log.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View to render a multi-page dashboard and switch between its pages by swiping.
 */
@SuppressLint("ViewConstructor")
public class DashboardPagerView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Tag is the fully qualified class name.
	 */
	private static final String TAG = DashboardPagerView.class.getName();

	private int frameCount;
	private long lastFpsTime;
	private long fps;
	/**
	 * Frame cap in frames per second, where 0 means unlimited. It is read by the throttle thread
	 * on every loop.
	 */
	private AtomicInteger fpsCap;
	private final Paint textPaint;
	private Thread fpsThread;

	/**
	 * Null until the first non-zero size change builds the renderers.
	 */
	private ArrayList<PageRenderer> pages;
	private final DashboardController controller;

	private final Scroller scroller;
	private final DashboardFragment overlay;
	private int viewWidth;
	private int viewHeight; // These are in pixels, not DIP

	/**
	 * Whole pixels, truncated: a width of 1081 gives 540.
	 */
	public int halfWidth; // Half the width of this view

	private int currentPage = 0;
	private int targetPage = 0;

	/**
	 * Raw X of the last touch event and of the touch down that started the gesture
	 */
	private float lastTouchX, downX;

	/**
	 * Current offset of rendering, set by touch events and used by onDraw() to draw the dashboard
	 */
	private int dragOffset;

	/**
	 * True if a drag is in progress
	 */
	private boolean dragging;

	private final int touchSlop;
	private final GestureDetector gestureDetector;

	public DashboardPagerView(Context context, DashboardController controller, DashboardFragment overlay) {
		super(context);
		this.controller = controller;
		this.overlay = overlay;

		Paint greenPaint = new Paint();
		greenPaint.setTextSize(50);
		greenPaint.setColor(Color.GREEN);

		gestureDetector = new GestureDetector(ElleRenApplication.getAppContext(), new SwipeGestureListener());
		scroller = new Scroller(ElleRenApplication.getAppContext(), new DecelerateInterpolator(1.2f));
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		dragOffset = 0;

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);

		setBackgroundColor(Color.TRANSPARENT);

    	updateFpsThrottle();

    }

	/**
	 * Called when the dashboard page contents or order is updated. This will take
	 * all the element data in our Controller and generate a page renderer object
	 * for each page, containing the elements from the Controller
	 */
	private void buildPages() {
		// Renderers take the view size when built, so the list is rebuilt whenever the size
		// changes.
		this.pages = new ArrayList<PageRenderer>();
		int pageNumber = 0;
		for (DashboardPage page : this.controller.getPages())
			pages.add(new PageRenderer(viewWidth, viewHeight, page, pageNumber++));
	}

	/**
	 * Called after the preference value changes. Get the new value from prefs and if enabled
	 * create a thread and post invalidate() to it using the pref as the timer value.
	 */
	private void updateFpsThrottle() {
		if (fpsCap == null)
			fpsCap = new AtomicInteger();
		try {
			fpsCap.set(Integer.parseInt(AppPreferences.getString(R.string.prefkey_framerate_cap)));
		} catch (NumberFormatException e) {
			// 0 makes onDraw request its own next frame, with no throttle thread.
			fpsCap.set(0); // Default to unlimited rate if an illegal value is specified.
		}
		// Only one throttle thread runs at a time. A running thread keeps its loop and uses the
		// new cap after its current sleep. It is a daemon so it does not keep the process alive.
		if (fpsCap.get() != 0) {
			if (fpsThread == null) {
				fpsThread = new Thread(new FpsThrottleRunnable());
				fpsThread.setDaemon(true);
				fpsThread.start();
			}
		} else {
			if (fpsThread != null) {
				fpsThread.interrupt();
			}
			fpsThread = null;
		}
	}

	/**
	 * Calls the freeResources() function on all registered page renderers, allowing them to
	 * recover any memory being used.
	 */
	public void refreshPages() {
		// Before the first size change the list is null, and this does nothing.
		if (pages != null) {
			for (PageRenderer page : pages) {
				page.freeResources();
			}
		}
	}

	/**
	 * Returns the index (with zero-base) of the current dashboard page.
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Gets the number of pages in the current dashboard.
	 */
	public int getPageCount() {
		// Valid only after the view has been sized at least once, because pages is built then.
		return pages.size();
	}

	/**
	 * Clears and re-creates all the dashboard page renderers.
	 */
	public void createDashboardPages() {
		Log.d(TAG, "createDashboardPages");
		buildPages();
	}

	/**
	 * Changes the current dashboard page.
	 *
	 * @param newPage
	 *            Page number to select. Must be 0 or higher, and less than pageCount.
	 */
	public void setCurrentPage(final int newPage) {
		// Only the upper bound is clamped here.
		currentPage = Math.min(newPage, this.getPageCount() - 1);
		controller.selectPage(currentPage);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.d(TAG, "onAttachedToWindow()");
		AppPreferences.registerListener(this);
		// The cap preference may have changed while the view was detached, so it is re-read here.
		updateFpsThrottle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d(TAG, "onDetachedFromWindow()");
		AppPreferences.unregisterListener(this);
		// Stops the thread so it no longer posts invalidates to a detached view.
		if (fpsThread != null) {
			fpsThread.interrupt();
			fpsThread = null;
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		// With no cap, or while a scroll animation or drag is in progress, each frame schedules
		// the next one. This keeps motion smooth regardless of the throttle thread.
		if (fpsCap.get() == 0|| !scroller.isFinished() || dragOffset != 0) {
			invalidate();
		}

		++frameCount;

		// Nothing to draw without a canvas or pages.
		if (c == null || pages == null || pages.size() <= 0)
			return;

		long now = System.currentTimeMillis();

		if (now > lastFpsTime + 2000) { // Recalc FPS every 2 seconds
			// Example: 150 frames over 2500 ms gives 60 fps.
			fps = (frameCount * 1000) / (now - lastFpsTime);
			lastFpsTime = now;
			frameCount = 0;
		}


		int xOffset = dragOffset;
		// While the scroller runs, its position replaces any drag offset. When it finishes,
		// targetPage becomes current and the offset returns to 0.
		if (scroller.computeScrollOffset()) {
			xOffset = scroller.getCurrX();
			dragOffset = 0;

			if (scroller.isFinished()) {
				currentPage = Math.max(0, Math.min(targetPage, getPageCount() - 1));
				controller.selectPage(currentPage);
				xOffset = 0;

			}
		}
		final PageRenderer page = pages.get(currentPage);
		int width = this.getWidth();

		// TODO: Optimize this so that when scrolling pages, the "inactive" pages isn't repainted constantly.
		if (xOffset != 0 && this.pages != null && pages.size() > this.currentPage) {
			// During a slide the page background is cleared and pages draw without the overlay.
			overlay.setDashboardBackground(null);
			c.save();
			// Example: width 1080 and xOffset 300. The current page is shifted 300 px right, and
			// the previous page's origin lands at 300 - 1080 = -780, so its rightmost 300 px show.
			if (xOffset > 0) {
				// Dragging the PREVIOUS page INTO view

				c.translate(xOffset, 0);
				int yOffset = width - xOffset;
				page.draw(c, 0, yOffset, null);
				if (currentPage > 0) {
					c.translate(-width, 0);
					PageRenderer previousPage = pages.get(currentPage - 1);
					previousPage.draw(c, yOffset, xOffset, null);
				}
			} else {
				// Dragging the NEXT page INTO view
				c.translate(xOffset, 0);
				int yOffset = -xOffset;
				page.draw(c, yOffset, xOffset + width, null);
				if (currentPage < pages.size() - 1) {
					c.translate(width, 0);
					PageRenderer nextPage = pages.get(currentPage + 1);
					nextPage.draw(c, 0, yOffset, null);
				}
			}
			c.restore();
		} else {
			// At rest, only the current page is drawn, with the overlay, and then the controller
			// overlay on top.
			page.draw(c, 0, width, overlay);

			if (this.controller.isEditing()) {
				controller.drawOverlay(c, viewWidth, viewHeight);
			}
		}

		if (BuildFlags.isDebugBuild())
			c.drawText(fps + " (" + fpsCap + ") ", 10, 30, textPaint);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String fpsCapKey = getResources().getString(R.string.prefkey_framerate_cap);
        if (key != null && key.equals(fpsCapKey))
            updateFpsThrottle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		DebugLog.debug("Pager onSizeChanged " + w + " " + h + " " + oldw + " " + oldh);
		// Zero sizes are ignored, so the pages keep their last valid dimensions.
		if (w > 0 && h > 0 && this.controller != null) {
			this.viewWidth = w;
			this.viewHeight = h;
			this.halfWidth = w / 2;
			// 0 when taller than wide, 1 otherwise
			controller.setOrientation(h > w ? 0 : 1);
			controller.selectPage(currentPage);
			buildPages();
			controller.setAuthorSize(viewWidth, viewHeight);
		}
	}


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

		// A fling the detector consumes skips the drag handling below. On ACTION_UP this means the
		// fling animation is used instead of the half-width snap.
		if (gestureDetector.onTouchEvent(event))
			return true;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastTouchX = event.getRawX();
				dragging = false;
				break;

			case MotionEvent.ACTION_MOVE:

				// The drag begins only after the finger moves more than the touch slop from the
				// down point. Raw X is in screen coordinates.
				if (!dragging && Math.abs(downX - event.getRawX()) > touchSlop) {
					dragging = true;
				}

				if (dragging) {
					dragOffset += (int) (event.getRawX() - lastTouchX);
					lastTouchX = event.getRawX();

					final int lastPage = pages != null ? pages.size() - 1 : -1;
					// The first page cannot be pulled right and the last page cannot be pulled
					// left, so the offset is pinned to 0 there.
					if ((dragOffset > 0 && currentPage == 0) || (dragOffset < 0 && currentPage >= lastPage)) {
						dragOffset = 0;
					} else if ( dragOffset >= this.getWidth()) {
						if (scroller.isFinished()) {
							dragOffset -= this.getWidth();
							currentPage = Math.max(0, currentPage - 1);
							controller.selectPage(currentPage);
						}
					} else if (dragOffset <= -this.getWidth()) {
						if (scroller.isFinished()) {
							dragOffset += this.getWidth();
							currentPage = Math.min(currentPage + 1, this.getPageCount() - 1);
							controller.selectPage(currentPage);
						}
					}


				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (scroller.isFinished() && dragOffset != 0) {
					targetPage = currentPage;
					scroller.startScroll(dragOffset, 0, -dragOffset, 0);
				}
				break;

			case MotionEvent.ACTION_UP:
				// On release, less than half a width snaps back. Otherwise it animates to the
				// neighbouring page. With width 1080, an offset of 400 returns to 0, while 600
				// scrolls 480 more to 1080 and selects currentPage - 1.
				if (scroller.isFinished()) {
					if (dragOffset > 0) {
						if (dragOffset < this.getWidth() / 2) {
							targetPage = currentPage;
							scroller.startScroll(dragOffset, 0, -dragOffset, 0);
						} else {
							targetPage = currentPage - 1;
							scroller.startScroll(dragOffset, 0, this.getWidth() - dragOffset, 0);
						}
					} else if (dragOffset < 0) {
						if (dragOffset > -this.getWidth() / 2) {
							targetPage = currentPage;
							scroller.startScroll(dragOffset, 0, -dragOffset, 0);
						} else {
							targetPage = currentPage + 1;
							scroller.startScroll(dragOffset, 0, -this.getWidth() - dragOffset, 0);
						}
					}
				}
			default:
				break;

		}

		return true;

	}


	/**
	 * Turns horizontal flings into page changes.
	 */
	public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Ignore flings with too much vertical movement
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}

			// Slow flings are raised to 2500 px/s, keeping their sign, which bounds the animation
			// length.
			if (Math.abs(velocityX) < 2500) {
				velocityX = (velocityX > 0 ? 2500f : -2500f);
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
				if ( currentPage< pages.size() - 1 && scroller.isFinished()) {
					targetPage = currentPage + 1;
					int distance = -DashboardPagerView.this.getWidth() - dragOffset;
					scroller.abortAnimation();
					// Duration is distance / velocity × 3000 ms. Example: -1080 px at -2500 px/s
					// gives 1296 ms. Distance and velocity share a sign, so the duration is
					// positive.
					scroller.startScroll(dragOffset, 0, distance, 0, (int) (distance / velocityX * 3000f));
				}
				return true;
			}

			// left to right swipe
			if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
				if ( currentPage  > 0 && scroller.isFinished()) {
					targetPage = currentPage - 1;
					int distance = DashboardPagerView.this.getWidth()- dragOffset;
					scroller.abortAnimation();
					scroller.startScroll(dragOffset, 0, distance, 0, (int) (distance / velocityX * 3000f));
				}
				return true;
			}

			return false;
		}
	}

	/**
	 * Runnable for invalidating the page when the FPS limit is enabled.
	 */
	class FpsThrottleRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "FpsThrottleRunnable start.");
            // Posts a redraw, then sleeps 1000 / cap ms (a cap of 30 gives 33 ms). The loop ends
            // only on interrupt.
            while (true) {
                postInvalidate();

                try {
                    Thread.sleep((int) (1000f / (float) fpsCap.get()));
                } catch (InterruptedException e) {
                    Log.d(TAG, "FpsThrottleRunnable interrupted; stopping.");
                    return;
                }
            }
        }
	}
}
