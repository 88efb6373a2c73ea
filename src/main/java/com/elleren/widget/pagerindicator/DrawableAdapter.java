package com.elleren.widget.pagerindicator;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The indicator casts its pager's adapter to this type, so pager adapters must implement it.
 */
public interface DrawableAdapter {

    /**
     * Create a drawable item for the virtual page indicator.
     *
     * @param position The position to create a drawable for.
     * @param context The app context.
     *
     * @return The drawable.
     */
    Drawable createDrawable(int position, Context context);

    /**
     * Gets the number of items for the viewpager.
     *
     * @return The number of items.
     */
    int getCount();
}
