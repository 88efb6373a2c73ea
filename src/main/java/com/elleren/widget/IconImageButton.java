/*
 * Image button that resizes its drawable to the padded content area after every layout pass.
 */
package com.elleren.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

@SuppressLint("AppCompatCustomView")
public class IconImageButton extends ImageButton
{
    public IconImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        Drawable d = getDrawable();
        // The bounds are the view size minus padding; for example, a 100×60 button with 10 px
        // padding on every side gives bounds 0, 0, 80, 40.
        if(d != null)
            d.setBounds(0, 0, right - left - getPaddingLeft() - getPaddingRight(), bottom - top - getPaddingTop() - getPaddingBottom());
    }
}
