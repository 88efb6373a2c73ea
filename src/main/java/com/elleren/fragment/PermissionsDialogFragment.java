/*
 * Shows a non-cancelable notice about required permissions whose only button, OK, exits the app
 * through ExitOnClickListener, so back and outside taps cannot close it.
 */
package com.elleren.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elleren.R;

public class PermissionsDialogFragment extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.permissions_information).setPositiveButton(R.string.ok, ExitOnClickListener.INSTANCE);
        return builder.create();
    }
}
