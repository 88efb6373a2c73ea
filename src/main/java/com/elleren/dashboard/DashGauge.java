package com.elleren.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elleren.AppState;
import com.elleren.GridElement;
import com.elleren.activity.DashboardActivity;
import com.trevorpage.tpsvg.SVGView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dashboard gauge made up of SVG views.
 */
public class DashGauge extends RelativeLayout implements DashElement, GridElement {

	/**
	 * Elements are cast to SVGView in refreshViews, so only SVGView instances may be added.
	 */
	ArrayList svgViews = new ArrayList();
	DashboardTouchNotifier touchListener = null;
	private boolean paused = false;
	private GaugeController controller;
	private GestureDetector gestureDetector;

	public DashGauge(Context context) {
		super(context);
		initGestureDetector();
	}

	public DashGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	public DashGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(AppState.getContext(), new GaugeGestureListener(this));
	}
	
	/**
	 * Call refresh for all SVGview objects.
	 */
	@Override
	public final void refreshViews() {
		// Refresh runs only while AppState.isActiveFlag() is false and this gauge is not paused.
		if(!AppState.isActiveFlag() && !paused) {
			Iterator iter = svgViews.iterator();
			while(iter.hasNext()) {
				((SVGView)iter.next()).a();
			}
		}				
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pass the event to the gesture detector for it to act on.
		if(touchListener != null) {
			((DashboardActivity)touchListener).gestureDetector.onTouchEvent(event);
		}
		// Every event first goes to the activity's detector, if a listener is set, then to this gauge's own.
		// A listener that has been set must therefore be a DashboardActivity when a touch arrives, or the
		// cast above throws.
		if(gestureDetector.onTouchEvent(event) ) {
	        // Eat the event to prevent bubbling to Dashboard or below
			Log.d("DashGauge", "touchevent: DashGauge gestureDetector.onTouchEvent has returned true");
      	} else {
	        // If event not used by gesturedetector, process it here.
	        if(event.getAction() == MotionEvent.ACTION_DOWN) {
    	        // The listener sees only ACTION_DOWN events that this gauge's detector did not
    	        // consume.
    	        if(touchListener != null) {
	            	touchListener.onTouch(this, event);
    	        }
	        }
		}
        // Returning true for ACTION_DOWN keeps the following MOVE and UP events coming to this
        // view.
        return(true);
	}
	
	public final void setController(GaugeController controller) {
		this.controller = controller;
	}

	public final GaugeController getController() {
		return(controller);
	}
	
	@Override
	public final void setTouchListener(DashboardTouchNotifier listener) {
		touchListener = listener;
	}

	@Override
	public final int snapCoordinate(int x, int y) {
		// Snapping leaves x unchanged and ignores y.
		return x;
	}

	@Override
	public final int getCellWidth() {
		// The cell is fixed at 40 by 40.
		return 40;
	}

	@Override
	public final int getCellHeight() {
		return 40;
	}
	
}
