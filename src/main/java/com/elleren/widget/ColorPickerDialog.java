/*
 * Dialog showing a grid of colours supplied by ColorAdapter; a tap reports a value to the optional
 * listener and then closes the dialog.
 */
package com.elleren.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.GridView;

import com.elleren.R;

public class ColorPickerDialog extends Dialog
{
    public ColorPickerDialog(final Context context)
    {
        super(context);
        setTitle("Choose colour");
    }

    public interface ColorSelectedListener
    {
        void onColorSelected(int id);
    }

    private ColorSelectedListener listener;

    public void setListener(ColorSelectedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_picker);

        GridView gridView = findViewById(R.id.gridViewColors);
        gridView.setAdapter(new ColorAdapter(getContext()));
        // The value passed on is the tapped cell view's id, not its grid position. The dialog
        // closes on any tap, even when no listener is set.
        gridView.setOnItemClickListener((adapter, v, position, id) ->
        {
            if(listener != null)
                listener.onColorSelected(v.getId());

            dismiss();
        });
    }
}
