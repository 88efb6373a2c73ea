/*
 * Receives the path picked in the file picker and shows it in the text view.
 */
package com.elleren.dashboard.button;

import android.widget.TextView;

import com.elleren.activity.FilePickerFragment;
import com.elleren.dashboard.persistence.ButtonComponentModel;

public final class ButtonFilePathSelector implements FilePickerFragment.FileSelectedListener {

    public final TextView textView;

    public final ButtonComponentModel model;

    public ButtonFilePathSelector(TextView textView, ButtonComponentModel model) {
        this.textView = textView;
        this.model = model;
    }

    @Override
    public final void onFileSelected(String path) {
        final TextView v_ = textView;
        final ButtonComponentModel m_ = model;
        v_.setText(path);
        // The path goes into the model at once, unlike colour and action, which wait for
        // applyEditorValues.
        m_.setFilePath(path);
    }
}
