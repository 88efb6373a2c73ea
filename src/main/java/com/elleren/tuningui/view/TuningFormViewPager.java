/*
 * ViewPager that keeps up to 50 pages alive on each side of the current one and lets callers
 * switch swiping off. When swipeEnabled is false, both touch hooks return false, so the pager
 * neither intercepts nor handles drags.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class TuningFormViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public TuningFormViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(50);
        setHorizontalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }

    /**
     * Takes effect from the next touch event; only the two touch hooks read this flag.
     */
    public void setSwipeEnabled(boolean swipe) {
        this.swipeEnabled = swipe;
    }

    public Fragment getFragment(int page) {
        // Throws ClassCastException unless getAdapter() returns a PanelPagerAdapter.
        return ((PanelPagerAdapter)getAdapter()).getExistingFragment(page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled ? super.onTouchEvent(ev) : false;
    }
}
