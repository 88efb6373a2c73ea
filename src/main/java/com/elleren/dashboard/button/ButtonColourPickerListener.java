/*
 * Click handler that opens a ColorPickerDialog and passes the picked colour, with the stored view,
 * to the HistogramGauge's setTrendColour.
 */
package com.elleren.dashboard.button;

import android.content.Context;
import android.view.View;

import com.elleren.widget.ColorPickerDialog;

public final class ButtonColourPickerListener implements View.OnClickListener {

    public final Context context;

    public final HistogramGauge editor;

    public final View view;

    public ButtonColourPickerListener(HistogramGauge editor, Context context, View view) {
        this.editor = editor;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        final HistogramGauge e_ = editor;
        final Context c_ = context;
        final View v_ = view;
        // getClass() is called only for its null check, throwing NullPointerException before the
        // dialog opens if editor is null.
        e_.getClass();
        ColorPickerDialog colorPicker = new ColorPickerDialog(c_);
        colorPicker.setListener((colour) -> {e_.setTrendColour(v_, colour);});
        colorPicker.show();
    }
}
