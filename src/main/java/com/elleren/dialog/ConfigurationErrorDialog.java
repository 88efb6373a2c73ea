/*
 * Shows a non-cancellable error dialog whose text fills a resource template with the caller's
 * "message" argument; only its OK button closes it.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class ConfigurationErrorDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.configuration_error);
        Resources res = getResources();
        String message = getArguments().getString("message");
        // The "message" argument is put into the configuration_error_explaination template with
        // String.format, so the caller must set the arguments before showing the dialog; a missing
        // key yields null.
        builder.setMessage(String.format(res.getString(R.string.configuration_error_explaination), message));
        builder.setPositiveButton(R.string.ok, EmptyClickListener2.INSTANCE);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

}
