/*
 * Draws a row of circleCount circles centred in the view, filling the one at selectedIndex and
 * outlining the rest, over a faint background. The view starts invisible. setSelectedIndex fades
 * it in over 500 ms with a PageShowListener attached. fadeOut schedules an 800 ms fade that begins
 * after 2.5 s, with a PageHideListener attached. While fading is true, a further setSelectedIndex
 * restarts that delayed fade out instead of fading in again.
 */
package com.elleren.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class PageIndicatorCirclesView extends View {

	private int circleCount;
	private int selectedIndex;
	private float circleRadius;
	private float circleSpacing;		
	private final Paint unselectedPaint;
	private final Paint selectedPaint;
	boolean fading;
	
	public PageIndicatorCirclesView(Context context) {
		super(context);
        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
	}

	public PageIndicatorCirclesView(Context context, AttributeSet attrs) {
		super(context, attrs);
        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
	}

	public PageIndicatorCirclesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
	}

	/**
	 * @param circleCount the number of circles to draw
	 */
	public final void setCircleCount(int circleCount) {
		this.circleCount = circleCount;
	}

	/**
	 * @param selectedIndex the selectedIndex to set
	 */
	public final void setSelectedIndex(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
		invalidate();
		// Fade in, or restart the fade out if already showing
		if(!fading) {
			setVisibility(VISIBLE);
			fading = true;
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			// A start time of -1 makes the animation begin on its first drawn frame.
			fadeIn.setStartTime(-1);
			fadeIn.setStartOffset(0);
			fadeIn.setAnimationListener(new PageShowListener(this));
			setAnimation(fadeIn);
		} else {
			getAnimation().setAnimationListener(null);	// Remove it so next listener takes over
			clearAnimation();
			// The 2.5 s delay is counted again from this call.
			fadeOut();			
		}
	}

	final void fadeOut() {
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(800);
		animation.setStartTime(-1);
		// The circles stay fully visible for 2.5 s before the 800 ms fade begins.
		animation.setStartOffset(2500);
		animation.setAnimationListener(new PageHideListener(this));
		setAnimation(animation);
	}

	private void initPaints() {
		// These are defaults until a caller sets them. onSizeChanged replaces radius and spacing
		// once the view is sized.
		circleCount = 3;
		selectedIndex = 1;
		circleRadius = 10;
		circleSpacing = 30;		
		unselectedPaint.setColor(0xFFFFFFFF);
		unselectedPaint.setStyle(Paint.Style.STROKE);
		unselectedPaint.setStrokeWidth(2);
		selectedPaint.setColor(0xFFFFFFFF);
		selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		selectedPaint.setStrokeWidth(2);
        setBackgroundColor(0x10FFFFFF);
		setVisibility(INVISIBLE);
		fading = false;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Integer division: a padded height of 41 gives radius 20. Centres are spaced three radii
		// apart, so radius 20 gives spacing 60.
		circleRadius = (getHeight()-getPaddingTop()-getPaddingBottom()) / 2;
		circleSpacing = 3 * circleRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        for(int x=0;x<circleCount;x++) {
        	// The first and last centres are (circleCount-1)*circleSpacing apart, and that span is
        	// centred in the width. For example, width 300, three circles and spacing 60 give x
        	// values of 90, 150 and 210.
        	float left = ((getWidth()-((circleCount-1)*circleSpacing)) / 2) + (x*circleSpacing);
        	if(x==selectedIndex) {
        		canvas.drawCircle(left, getHeight()/2, circleRadius, selectedPaint);
        		} else {
        		canvas.drawCircle(left, getHeight()/2, circleRadius, unselectedPaint);
        	}
        }
	}

}
