// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library (not served):
// a plain frame that holds the menu view above the activity's content and shows or hides it.
// No sliding animation, shadow or fade; the selector arrow is drawn next to the selected view.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;

    private View menu;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private Bitmap selectorBitmap;
    private boolean selectorEnabled;
    private View selectedView;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /** Puts this menu over the activity's content view. */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // slideStyle and actionbarOverlay are ignored; the library instead moves the activity's
        // content or window view inside itself to slide it.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A no-op here; the library draws a shadow of this width.
     */
    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (getLayoutParams() != null) {
            getLayoutParams().width = width;
            requestLayout();
        }
    }

    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void setMenu(int layoutId) {
        removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(menu);
    }

    public void setSelectorBitmap(Bitmap bitmap) {
        selectorBitmap = bitmap;
    }

    public void setSelectorEnabled(boolean enabled) {
        selectorEnabled = enabled;
    }

    public void setSelectedView(View view) {
        selectedView = view;
        invalidate();
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * animate is ignored; the library slides the menu open.
     */
    public void showMenu(boolean animate) {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent(boolean animate) {
        setVisibility(GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectorEnabled && selectorBitmap != null && selectedView != null) {
            canvas.drawBitmap(selectorBitmap, getWidth() - selectorBitmap.getWidth(),
                    selectedView.getTop() - selectorBitmap.getHeight() / 2f, null);
        }
    }
}
