/*
 * Linear layout that reports visibility changes to one listener: setVisibility maps the new value
 * to onShown, onHidden or onGone, then applies it.
 */
package com.elleren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class LinearLayoutWithVisibilityListener extends LinearLayout
{
    public interface VisibilityListener
    {
        void onShown();

        void onGone();

        void onHidden();
    }

    private VisibilityListener listener;

    public LinearLayoutWithVisibilityListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LinearLayoutWithVisibilityListener(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setListener(VisibilityListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Fires only when a listener is set and the value actually changes. Because this runs
        // before super, getVisibility inside the callback still returns the old value.
        if(listener != null && getVisibility() != visibility)
        {
            switch(visibility)
            {
                case VISIBLE:
                {
                    listener.onShown();
                    break;
                }
                case INVISIBLE:
                {
                    listener.onHidden();
                    break;
                }
                // The last case needs no break; a value other than the three constants calls
                // nothing.
                case GONE:
                {
                    listener.onGone();
                }
            }
        }

        super.setVisibility(visibility);
    }
}
