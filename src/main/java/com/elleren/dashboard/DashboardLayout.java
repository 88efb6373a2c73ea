package com.elleren.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elleren.AppState;

/**
 * Root dashboard container. It feeds every touch to its own gesture detector and can keep events
 * after ACTION_DOWN from its children.
 */
public class DashboardLayout extends RelativeLayout implements DashElement {

	DashboardTouchNotifier touchListener = null;
	/** If true onInterceptTouchEvent intercepts all events other than ACTION_DOWN,
	 * keeping them from the child views.
	 */
	public boolean interceptTouches = false;
	View overlayView = null;
	public GestureDetector gestureDetector;

	public DashboardLayout(Context context) {
		super(context);
		initGestureDetector();
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}
	
	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}	
	
	private void initGestureDetector() {
		gestureDetector = new LayoutGestureDetector(this, AppState.getContext(), new LayoutTouchListener(this));
	}
	
	/* (non-Javadoc)
	 * Every touch event is first passed to the gesture detector, then handled normally
	 * by the base class so that it reaches the children.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.d("DashboardLayout", "DashboardLayout dispatchTouchEvent ");
        // Use gesture detector to recogize custom gestures, using callback to process it
      	gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	
	/* (non-Javadoc)
	 * During child dispatch, an event can be intercepted here and its delivery to the child cancelled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;
		Log.d("DashboardLayout", "DashboardLayout onInterceptTouchEvent ");
		// The base class result is ignored; only the switch below decides.
		super.onInterceptTouchEvent(event);
        switch (event.getAction()) {
        // ACTION_DOWN is never intercepted, so a child always receives the start of a gesture. A
        // later interception sends that child ACTION_CANCEL.
        case MotionEvent.ACTION_DOWN:
            break;
        default:
        	if(interceptTouches ) {
    			Log.d("DashboardLayout", "DashboardLayout"+
    					"touchevent: DashboardLayout returning true in onIterceptTouchEvent()");
        		intercept =  true;
        	}
        	break;
        }
        
        // This returns false if the event is going to be passed down to the child views.
		return(intercept);
	}

	@Override
	public final void setTouchListener(DashboardTouchNotifier listener) {
		touchListener = listener;
	}
	
	/** Remove all children. */
	public final void removeAllChildren() {
		// Removing from the last index down keeps the remaining indices valid.
		for(int count=(this.getChildCount()-1);count>=0;count--) {
			this.removeViewAt(count);
		}
	}

	@Override
	public final int snapCoordinate(int x, int y) {
		// The layout does not snap; position and cell size are all 0.
		return 0;
	}

	@Override
	public final int getCellWidth() {
		return 0;
	}

	@Override
	public final int getCellHeight() {
		return 0;
	}

}
