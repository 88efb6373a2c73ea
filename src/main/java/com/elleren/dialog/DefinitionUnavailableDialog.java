/*
 * Shows an alert saying a named definition is unavailable, with the name filled into the message;
 * only the single OK button closes it.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class DefinitionUnavailableDialog extends BaseDialogFragment {
    /**
     * Kept in a field, not the arguments bundle, so the value survives activity recreation only
     * because onCreate retains the fragment instance.
     */
    private String definitionName;

    public static DefinitionUnavailableDialog newInstance(String definitionName) {
        DefinitionUnavailableDialog fragment = new DefinitionUnavailableDialog();
        fragment.definitionName = definitionName;
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = String.format(
			getResources().getString(R.string.definition_unavailable_message),
			definitionName);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.definition_unavailable_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, EmptyClickListener.INSTANCE);		
		AlertDialog dialog = builder.create();
		// With both cancel paths off, neither back nor an outside tap closes the alert;
		// AlertDialog dismisses itself after the OK listener returns.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
}
