/*
 * Supplies a fixed palette to a grid: each position is a colour from one table, shown as a square
 * swatch whose background is that colour and whose view id and item id are the colour value too.
 */
package com.elleren.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * The cells of the colour picker's grid: one swatch per colour, each swatch's view id being its
 * colour, as ColorPickerDialog reports the tapped cell's id.
 */
public class ColorAdapter extends BaseAdapter
{
    /**
     * Twenty colours; the count here sets getCount and the positions the grid can ask for.
     */
    private static final int[] COLOURS = {
        Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK,
        0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00,
        0xFF00FF80, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF,
        0xFFFF00FF, 0xFFFF0080, 0xFF800000, 0xFF008000, 0xFF000080
    };

    private final Context context;

    public ColorAdapter(final Context context)
    {
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return COLOURS.length;
    }

    @Override
    public Object getItem(final int position)
    {
        return COLOURS[position];
    }

    @Override
    public long getItemId(final int position)
    {
        // The colour int widened to long is negative for opaque colours, e.g. Color.BLACK gives
        // -16777216.
        return COLOURS[position];
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent)
    {
        if (view == null)
        {
            view = new View(context);
            // 48 dp in pixels: at density 2.0 the swatch is 96 px; recycled views keep the size
            // set here.
            final int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        view.setBackgroundColor(COLOURS[position]);
        // Set on each bind, so a recycled view's id always matches the colour now shown.
        view.setId(COLOURS[position]);
        return view;
    }
}
