/*
 * Non-cancellable dialog that shows an ApplicationException, a GoOnlineError or a TuneLoadError,
 * as its own message followed by the message of each cause. The error comes from the factory
 * methods, not from fragment arguments, and the retained instance keeps it.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.error.ApplicationException;
import com.elleren.error.GoOnlineError;
import com.elleren.error.TuneLoadError;
import com.elleren.ui.BaseDialogFragment;

public class ErrorDetailDialog extends BaseDialogFragment {

    /**
     * Held in a field rather than the argument bundle; setRetainInstance(true) in onCreate is what
     * keeps it across configuration changes.
     */
    ApplicationException error;
    
    public static ErrorDetailDialog ofGoOnlineError(GoOnlineError error) {
        ErrorDetailDialog result = new ErrorDetailDialog();
        result.error = error;
        return result;
    }

    public static ErrorDetailDialog ofTuneLoadError(TuneLoadError error) {
        ErrorDetailDialog result = new ErrorDetailDialog();
        result.error = error;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setCancelable(false);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tune_error);
        builder.setMessage(buildMessageWithCauses());
        builder.setPositiveButton(R.string.ok, DismissClickListener.INSTANCE);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Walks the cause chain from the outer error, appending each message plus a space; for a
     * TuneLoadError "A" caused by an exception "B" the result is "A B ". A null message is
     * appended as "null".
     */
    private String buildMessageWithCauses() {
        StringBuilder sb = new StringBuilder();
        Throwable curr = error;
        while (curr != null) {
            sb.append(curr.getMessage()).append(" ");
            curr = curr.getCause();
        }
        return sb.toString();
    }
    
}
