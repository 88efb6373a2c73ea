// Stand-in for com.tjerkw.slideexpandable.library.SlideExpandableListAdapter of the
// ActionSlideExpandableListView library (not served): wraps a list adapter; in each row the view with
// the toggle id opens or closes the view with the expandable id (shown or gone, no animation), and
// opening one row closes the row opened before.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final int toggleButtonId;
    private final int expandableViewId;
    private int openPosition = -1;
    private View openView;
    private int animationDuration;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        this.wrapped = wrapped;
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    /**
     * Stored but never read here, since rows show and hide at once; the library animates opening
     * and closing over this duration.
     */
    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View expandable = row.findViewById(expandableViewId);
        View toggle = row.findViewById(toggleButtonId);
        if (openView == expandable && position != openPosition) {
            openView = null;
        }
        expandable.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        if (position == openPosition) {
            openView = expandable;
        }
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandable.getVisibility() == View.VISIBLE) {
                    expandable.setVisibility(View.GONE);
                    openPosition = -1;
                    openView = null;
                } else {
                    if (openView != null) {
                        openView.setVisibility(View.GONE);
                    }
                    expandable.setVisibility(View.VISIBLE);
                    openPosition = position;
                    openView = expandable;
                }
            }
        });
        return row;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }
}
