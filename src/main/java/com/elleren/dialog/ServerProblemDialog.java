/*
 * Non-cancelable retry/abort prompt for a definition server problem. It reports the choice through
 * the RetryAbortCallback given to newInstance.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class ServerProblemDialog extends BaseDialogFragment {
    /**
     * Stored in a field, not the arguments bundle, and kept across activity recreation only by
     * setRetainInstance(true) in onCreate.
     */
    private RetryAbortCallback callback;

    public static ServerProblemDialog newInstance(RetryAbortCallback callback) {
        ServerProblemDialog fragment = new ServerProblemDialog();
        fragment.callback = callback;
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.definition_server_problem_title);
		builder.setMessage(R.string.definition_server_problem_message);
		// The null check and the reset let the callback fire at most once across both buttons;
		// when the field is null, a press only closes the dialog.
		builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            if (callback != null) {
                callback.onRetry();
                callback = null;
            }
        });
		builder.setNegativeButton(R.string.abort, (dialog, which) -> {
            if (callback != null) {
                callback.onAbort();
                callback = null;
            }
        });
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}

    /**
     * Implemented by whoever shows the dialog; it receives the user's single choice.
     */
    public interface RetryAbortCallback {
        void onRetry();

        void onAbort();
    }
}
