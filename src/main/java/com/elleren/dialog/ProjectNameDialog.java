/*
 * Asks for a project name in an editable field prefilled with the proposed name. It hands that
 * field and the fragment to EditTextOkListener for the OK button.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class ProjectNameDialog extends BaseDialogFragment {
    /**
     * The proposed name goes into the arguments bundle, so it is restored if the framework
     * recreates the fragment.
     */
    public static ProjectNameDialog newInstance(String proposedName) {
        ProjectNameDialog fragment = new ProjectNameDialog();
        Bundle args = new Bundle();
        args.putString(KEY_PROPOSED_NAME, proposedName);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private static final String KEY_PROPOSED_NAME = "KEY_PROPOSED_NAME"; //$NON-NLS-1$
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		ViewGroup content = (ViewGroup) layoutInflater.inflate(R.layout.dialog_new_firmware, null);
		final EditText name = (EditText) content.findViewById(R.id.name);
		// getCharSequence reads the String that newInstance stored, since String implements
		// CharSequence.
		name.setText(getArguments().getCharSequence(KEY_PROPOSED_NAME));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_firmware_dialog_title);
		builder.setMessage(R.string.new_firmware_dialog_message);
		builder.setPositiveButton(R.string.ok, new EditTextOkListener(this, name));		
		builder.setView(content);
		AlertDialog dialog = builder.create();
		// Only outside touches are blocked; setCancelable is not called here, so the back button
		// can still close the dialog without OK.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
