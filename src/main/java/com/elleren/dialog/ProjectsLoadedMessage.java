/*
 * Builds a plain dialog with a title, a message and one OK button handled by
 * SilentClickListener.INSTANCE.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

/**
 * Tells the user, once, that the demonstration project has been created and loaded.
 */
public class ProjectsLoadedMessage extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.projects_loaded_title);
        builder.setMessage(R.string.projects_loaded_message);
        builder.setPositiveButton(R.string.ok, SilentClickListener.INSTANCE);
        return builder.create();
    }
}
