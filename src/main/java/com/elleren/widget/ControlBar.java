/*
 * Horizontal bar whose only child is the controlbar layout, inflated once in the constructor.
 */
package com.elleren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elleren.R;

public class ControlBar extends LinearLayout
{
    private LayoutInflater inflater;

    public ControlBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent leaves the root's layout_ attributes unapplied, so addView
        // gives it default parameters.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.controlbar, null);
        addView(root);

        LinearLayout actions = root.findViewById(R.id.actionbar_actions);
    }
}
