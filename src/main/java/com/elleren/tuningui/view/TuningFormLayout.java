/*
 * Lays tuning rows out in side-by-side vertical columns. addView measures each row and records it
 * with its height. arrange later empties the layout and refills columns top to bottom within the
 * available height, opening at most a second column. It wraps the columns in a ScrollView when
 * rows still overflow or only one column fits. setAvailableSize must come before rows are added,
 * since addView measures against the width it sets. arrange does its work only on its first call.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elleren.R;

import java.util.ArrayList;

public class TuningFormLayout extends LinearLayout {
    private final static String LOG_TAG = TuningFormLayout.class.getName();
    private final Context context;
    /**
     * Number of minimum-width columns that fit the available width, at least 1 once set; addView
     * divides the measuring width by it.
     */
    private int addColumn = 2;
    private int columnCount;
    private int availableWidth;
    private int availableHeight;
    private int maxColumnHeight;
    private ViewGroup arrange;
    private boolean arranged = false;
    /**
     * Height used by the last distribution; an unchanged height skips redistribution.
     */
    private int lastHeight = 0;
    private boolean needsScroll;

    private final ArrayList<ViewEntry> entries = new ArrayList<>();

    protected int totalHeight() {
        int total = 0;
        for (ViewEntry view : entries) {
            total += view.height;
        }
        return total;
    }

    @Override
    public void addView(View view) {
        // Rows are measured at most availableWidth / addColumn / 2 wide, with unlimited height.
        // For example, 730 wide with addColumn 3 gives 121. Before setAvailableSize the limit is
        // 0.
        view.measure(MeasureSpec.makeMeasureSpec(this.availableWidth / addColumn / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = view.getMeasuredHeight();
        Log.d(LOG_TAG, "height: " + height);
        entries.add(new ViewEntry(view, height));
        super.addView(view);
    }

    /**
     * Takes the other layout's entries if they fit in the space two columns have left. For
     * example, maxColumnHeight 400 with 500 already used leaves room for 300. Only the entry list
     * grows; arrange moves the views in later.
     */
    public boolean mergeLayout(TuningFormLayout port) {
        if (port.totalHeight() <= this.maxColumnHeight * 2 - this.totalHeight()) {
            this.entries.addAll(port.entries);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Columns go through super.addView, so they are neither measured nor recorded as entries.
     * Weight 0.5 gives two columns half the width each.
     */
    private void addColumn() {
        ViewGroup group = new LinearLayout(this.context);
        group.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
        ((LinearLayout)group).setOrientation(VERTICAL);
        super.addView(group);
        arrange = group;
        columnCount++;
    }

    public void arrange() {
        if (!arranged) {
            if (availableHeight > 0 && availableHeight != lastHeight) {
                lastHeight = availableHeight;
                int padding = getPaddingTop() + getPaddingBottom();
                int columnHeight = 0;
                // Clears the children but keeps the entries, so every recorded row is placed
                // again.
                removeAllViews();
                addColumn();
                for (ViewEntry entry : entries) {
                    int totalHeight = columnHeight + entry.height;
                    int maxHeight = availableHeight - padding;
                    // Overflow opens the second column; after that, rows stay in the last column
                    // and scrolling is flagged. A first row taller than maxHeight already moves to
                    // the second column, leaving the first empty.
                    if (totalHeight > maxHeight) {
                        if (columnCount < 2) {
                            addColumn();
                            columnHeight = 0;
                        } else {
                            needsScroll = true;
                        }
                    }
                    // A row that still has a parent, such as one taken over by mergeLayout, is
                    // detached first, because adding a view that has a parent throws
                    // IllegalStateException.
                    ViewGroup parent = (ViewGroup) entry.view.getParent();
                    if (parent != null) {
                        parent.removeView(entry.view);
                    }
                    entry.view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    arrange.addView(entry.view);
                    columnHeight += entry.height;
                }
            }
            // An empty second column keeps a lone column at half width.
            if (columnCount < 2 && !needsScroll) {
                addColumn();
            }
            this.arranged = true;
            if (needsScroll) {
                ScrollView inner = new ScrollView(getContext());
                LinearLayout contain = new LinearLayout(getContext());
                inner.addView(contain);
                contain.setOrientation(HORIZONTAL);
                contain.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                inner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    // Always takes index 0, because removing a child shifts the rest down; the
                    // count was read before the loop.
                    View col = getChildAt(0);
                    removeView(col);
                    contain.addView(col);
                }
                inner.setOverScrollMode(OVER_SCROLL_NEVER);
                inner.setVerticalFadingEdgeEnabled(true);
                inner.setScrollbarFadingEnabled(false);
                super.addView(inner);
            }
        }
    }

    public void setAvailableSize(int width, int height) {
        availableWidth = width;
        availableHeight = height;
        int padding = getPaddingTop() + getPaddingBottom();
        maxColumnHeight = height - padding;
        int minwidth = (int)getContext().getResources().getDimension(R.dimen.tuning_form_minimum_column_width);
        // For example, 730 wide with a 240 minimum gives 3. A result of 0 is raised to 1. A single
        // column lifts both height limits to Integer.MAX_VALUE and turns on scrolling, which also
        // stops arrange from adding the empty second column.
        addColumn = availableWidth / minwidth;
        if (addColumn == 0) {
            addColumn = 1;
        }
        if (addColumn == 1) {
            needsScroll = true;
            maxColumnHeight = Integer.MAX_VALUE;
            availableHeight = Integer.MAX_VALUE;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    private static class ViewEntry {
        View view;
        int height;

        ViewEntry(View view, int height) {
            this.view = view;
            this.height = height;
        }
    }

    @SuppressLint("NewApi")
    public TuningFormLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    @SuppressLint("NewApi")
    public TuningFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(HORIZONTAL);
    }
}
