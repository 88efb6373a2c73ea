/*
 * Handles the OK button of ProjectNameDialog by creating a project named after the text in the
 * given EditText.
 */
package com.elleren.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elleren.ElleRenApplication;
import com.elleren.ui.BackgroundExecutor;

public final class EditTextOkListener implements DialogInterface.OnClickListener {
    public final ProjectNameDialog fragment;
    public final EditText input;

    public EditTextOkListener(ProjectNameDialog fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        fragment.getFragmentManager();
        // The dialog's fragment manager is handed to BackgroundExecutor before the project is
        // created; the text is passed exactly as typed, with no trimming or empty check.
        BackgroundExecutor.setFragmentManager(fragment.getFragmentManager());
        ElleRenApplication.getProjectManager().createProjectWithName(input.getText().toString());
    }
}
