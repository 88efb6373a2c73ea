/*
 * List view that keeps its checked row in sight: when that row is scrolled out at the top or
 * bottom, a separately measured copy of it is drawn pinned to that edge over the list.
 * setItemChecked gets the copy from the adapter, onSizeChanged re-measures it, and dispatchDraw
 * paints it after the normal children.
 */
package com.elleren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StickySelectedItemListView extends ListView
{
    private int selectedPosition = ListView.INVALID_POSITION;
    private View selectedView = null;

    public StickySelectedItemListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StickySelectedItemListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // Also true when the checked row is the first or last visible position, so a partly
        // cut-off edge row is covered by the full copy.
        if(selectedView != null && (getFirstVisiblePosition() >= selectedPosition || getLastVisiblePosition() <= selectedPosition))
        {
            int height = selectedView.getHeight();
            // Content height is estimated as child count times the copy's height, and pinning
            // happens only when that exceeds the view; for example, 6 rows of 80 px in a 400 px
            // list.
            int length = getChildCount() * height;

            if(length > getHeight())
            {
                canvas.save();
                // The copy is pinned to the bottom when the checked row is at or below the last
                // visible one, and to the top otherwise.
                int offset = getLastVisiblePosition() <= selectedPosition ? getHeight() - selectedView.getHeight() : 0;
                canvas.translate(getPaddingLeft(), offset);
                canvas.clipRect(0, 0, getWidth(), selectedView.getHeight());
                selectedView.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if(selectedView != null)
        {
            selectedView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(999, MeasureSpec.AT_MOST));
            selectedView.layout(getLeft() + getPaddingLeft(), 0, getRight() - getPaddingRight(), selectedView.getMeasuredHeight());
        }
    }

    @Override
    public void setItemChecked(int position, boolean value)
    {
        super.setItemChecked(position, value);
        if(value)
        {
            this.selectedPosition = position;
            // The previous copy is passed as the convert view so the adapter can reuse it.
            this.selectedView = getAdapter().getView(position, selectedView, this);

            // getWidth may still be 0 before the first layout; onSizeChanged re-measures the copy
            // at the real width.
            int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(999, MeasureSpec.AT_MOST);
            selectedView.measure(width, height);

            selectedView.layout(getLeft() + getPaddingLeft(), 0, getRight() - getPaddingRight(), selectedView.getMeasuredHeight());
        }
        else
        {
            // -1 matches ListView.INVALID_POSITION, the initial value.
            selectedPosition = -1;
            selectedView = null;
        }
    }
}
