/*
 * Non-cancelable retry/abort prompt for a network problem. It reports the user's choice through
 * the NetworkRetryCallback passed to newInstance.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

public class NetworkProblemDialog extends BaseDialogFragment {
    /**
     * Kept only in this field, not in the arguments bundle; setRetainInstance(true) keeps the
     * fragment object, and with it this reference, across activity recreation.
     */
    private NetworkRetryCallback callback;

    public static NetworkProblemDialog newInstance(NetworkRetryCallback callback) {
        NetworkProblemDialog fragment = new NetworkProblemDialog();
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
        builder.setMessage(R.string.network_problem_message);
        // Each button calls one callback method and then drops the reference, so the dialog no
        // longer holds the caller.
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            callback.onRetry();
            callback = null;
        });
        builder.setNegativeButton(R.string.abort, (dialog, which) -> {
            callback.onAbort();
            callback = null;
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Implemented by whoever shows the dialog; each button press runs exactly one of these
     * methods.
     */
    public interface NetworkRetryCallback {
        void onRetry();

        void onAbort();
    }
}
