package com.elleren.dashboard.adapter;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elleren.widget.ColorPickerDialog;

/**
 * Opens the colour picker for the page background; the picked colour goes to the settings
 * fragment, which shows it and sets it on the page.
 */
public final class ColourBlockClickListener implements View.OnClickListener {

    public final BackgroundSettingsFragment fragment;

    public final FragmentActivity activity;

    public ColourBlockClickListener(BackgroundSettingsFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final BackgroundSettingsFragment f_ = fragment;
        ColorPickerDialog colorPicker = new ColorPickerDialog(activity);
        colorPicker.setListener((colour) -> {f_.setBackgroundColour(colour);});
        colorPicker.show();
    }
}
