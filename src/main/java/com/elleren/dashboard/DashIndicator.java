package com.elleren.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elleren.AppState;
import com.elleren.GridElement;
import com.elleren.IndicatorModel;
import com.elleren.activity.DashboardActivity;
import com.trevorpage.tpsvg.SVGView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dashboard indicator built from SVG views and bound to an IndicatorModel.
 */
public class DashIndicator extends RelativeLayout implements DashElement, GridElement {

	IndicatorModel model;
	/**
	 * Elements are cast to SVGView in refreshViews, so only SVGView instances may be added.
	 */
	ArrayList svgViews = new ArrayList();
	DashboardTouchNotifier touchListener = null;
	private GestureDetector gestureDetector;
	
	public DashIndicator(Context context) {
		super(context);
		initGestureDetector();
	}

	public DashIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	public DashIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}

	private void initGestureDetector() {
		gestureDetector = new GestureDetector(AppState.getContext(), new IndicatorGestureListener(this));
	}
	
	@Override
	public final void setTouchListener(DashboardTouchNotifier listener) {
		touchListener = listener;
	}

	@Override
	public final int snapCoordinate(int x, int y) {
		// Returns y unchanged, where DashGauge returns x.
		return y;
	}
	
	@Override
	public final int getCellWidth() {
		return 40;
	}

	@Override
	public final int getCellHeight() {
		return 40;
	}
	
	@Override
	public final void refreshViews() {
		// Unlike DashGauge there is no paused state; only the AppState flag gates the refresh.
		if(!AppState.isActiveFlag()) {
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
		// The activity's detector sees the event first once a listener is set. touchListener must be a
		// DashboardActivity by then, or the cast above throws.
		if(gestureDetector.onTouchEvent(event) ) {
	        // Eat the event to prevent bubbling to Dashboard or below
      		Log.d("DashIndicator", "touchevent: DashGauge gestureDetector.onTouchEvent has returned true");
		} else {
	        // If event not used by gesturedetector, process it here.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(touchListener != null) {
					touchListener.onTouch(this, event);
				}      			
			}
		}
      	// Returning true for ACTION_DOWN keeps the rest of the gesture coming here.
      	return(true);
	}

	public final void setModel(IndicatorModel model) {
		this.model = model;
	}

	public final IndicatorModel getModel() {
		return(model);
	}
	
}
