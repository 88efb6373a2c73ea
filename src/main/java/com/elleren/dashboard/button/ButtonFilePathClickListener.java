/*
 * Click handler for the button editor's file path field: opens a FilePickerFragment rooted at the
 * current project's tunes directory and titled "Select tune file", with a ButtonFilePathSelector
 * that puts the chosen path into both the text view and the model.
 */
package com.elleren.dashboard.button;

import android.view.View;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.activity.FilePickerFragment;
import com.elleren.dashboard.persistence.ButtonComponentModel;
import com.elleren.project.persisted.Project;
import com.elleren.ui.BackgroundExecutor;

public final class ButtonFilePathClickListener implements View.OnClickListener {

    public final TextView textView;

    public final ButtonComponentModel model;

    public ButtonFilePathClickListener(TextView textView, ButtonComponentModel model) {
        this.textView = textView;
        this.model = model;
    }

    @Override
    public final void onClick(View v) {
        final TextView v_ = textView;
        final ButtonComponentModel m_ = model;

        // The project is looked up on each click, so the base directory follows whichever project
        // is current at that moment.
        Project _currentProject = ElleRenApplication.getCurrentProject();
        FilePickerFragment.FilePickerOptions options = new FilePickerFragment.FilePickerOptions();
        options.setBaseDir(_currentProject.getTunesDirectory().getAbsolutePath());
        options.setTitle("Select tune file");

        BackgroundExecutor.post(FilePickerFragment.newInstance(options, new ButtonFilePathSelector(v_, m_)));
    }
}
