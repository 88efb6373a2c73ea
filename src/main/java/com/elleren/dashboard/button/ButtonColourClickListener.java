/*
 * Click handler for the button editor's colour swatch: opens a ColorPickerDialog and passes the
 * picked colour, with the swatch view, to ButtonComponentEditor.applyColour.
 */
package com.elleren.dashboard.button;

import android.content.Context;
import android.view.View;

import com.elleren.widget.ColorPickerDialog;

public final class ButtonColourClickListener implements View.OnClickListener {

    public final Context context;

    public final ButtonComponentEditor editor;

    public final View view;

    public ButtonColourClickListener(ButtonComponentEditor editor, Context context, View view) {
        this.editor = editor;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        final ButtonComponentEditor e_ = editor;
        final Context c_ = context;
        final View v_ = view;
        // getClass() is called only for its null check, throwing NullPointerException before the
        // dialog opens if editor is null.
        e_.getClass();
        ColorPickerDialog colorPicker = new ColorPickerDialog(c_);
        colorPicker.setListener((color) -> {e_.applyColour(v_, color);});
        colorPicker.show();
    }
}
