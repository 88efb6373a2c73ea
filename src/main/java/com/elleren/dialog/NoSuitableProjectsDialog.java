/*
 * Informational dialog with a fixed title and message saying that no project matches the
 * signature; back and outside touches cannot cancel it, so it closes only through OK.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class NoSuitableProjectsDialog extends BaseDialogFragment {
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_suitable_projects);
        builder.setMessage(R.string.no_projects_matching_signature);
        builder.setPositiveButton(R.string.ok, IgnoreClickListener.INSTANCE);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
