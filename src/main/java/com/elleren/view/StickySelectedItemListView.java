/*
 * A ListView that, once an item is checked, keeps its own copy of that item's view. When the item
 * scrolls to or past the top or bottom edge, the copy is painted pinned to that edge.
 * setItemChecked obtains and lays out the copy from the adapter, onSizeChanged lays it out again
 * for the new width, and dispatchDraw paints it over the children after they are drawn. Unchecking
 * the item clears the copy.
 */
package com.elleren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StickySelectedItemListView extends ListView {

	private int stickyPosition = -1;
	private View stickyView = null;

	public StickySelectedItemListView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public StickySelectedItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickySelectedItemListView(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// The copy shows at the top when the first visible position is at or past the checked one,
		// and at the bottom when the last visible position is at or before it. A checked item
		// sitting exactly at either edge counts too.
		if ((stickyView != null)
				&& ((getFirstVisiblePosition() >= stickyPosition) || (getLastVisiblePosition() <= stickyPosition))) {
			
			// It is only drawn when the children, assumed to be as tall as the pinned view, would
			// exceed the list's height.
			if (stickyView.getHeight()*getChildCount()>getHeight()) {

				canvas.save();
	
				int offsetY = 0;
	
				if (getLastVisiblePosition() <= stickyPosition)
					offsetY = getHeight() - stickyView.getHeight();
	
				canvas.translate(getPaddingLeft(), offsetY);
	
				canvas.clipRect(0, 0, getWidth(), stickyView.getHeight());
	
				stickyView.draw(canvas);
	
				canvas.restore();
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (stickyView != null) {
			stickyView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(999, MeasureSpec.AT_MOST));
			stickyView.layout(getLeft() + getPaddingLeft(), 0, getRight()
					- getPaddingRight(), stickyView.getMeasuredHeight());
		}
	}

	@Override
	public void setItemChecked(int position, boolean value) {
		super.setItemChecked(position, value);

		if (value) {
			stickyPosition = position;
			// The previous pinned view is passed as convertView so the adapter can reuse it.
			// Before layout getWidth() is 0, which is why onSizeChanged measures the view again.
			stickyView = getAdapter().getView(position, stickyView, this);
			int widthMeasure = MeasureSpec.makeMeasureSpec(getWidth(),
					MeasureSpec.EXACTLY);
			int heightMeasure = MeasureSpec.makeMeasureSpec(999,
					MeasureSpec.AT_MOST);

			stickyView.measure(widthMeasure, heightMeasure);
			stickyView.layout(getLeft() + getPaddingLeft(), 0, getRight()
					- getPaddingRight(), stickyView.getMeasuredHeight());

		} else {
			stickyPosition = -1;
			stickyView = null;
		}

	}

}
