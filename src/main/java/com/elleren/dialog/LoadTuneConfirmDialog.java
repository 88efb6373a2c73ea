/*
 * Confirmation dialog for loading a tune: the message depends on the online flag, Cancel does
 * nothing, and OK loads the tune through the manager held by the listener.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elleren.R;
import com.elleren.session.ServerRequestArgs;
import com.elleren.ui.BaseDialogFragment;

/**
 * Asks the user to confirm loading a tune.
 */

public class LoadTuneConfirmDialog extends BaseDialogFragment {

    public interface LoadTuneListener {}
        
    /**
     * Both fields are set only by newInstance and are not in the arguments;
     * setRetainInstance(true) in onCreate keeps them across configuration changes.
     */
    private LoadTuneListener listener;
    private boolean online;

    public static LoadTuneConfirmDialog newInstance(boolean online, LoadTuneListener listener) {
        final LoadTuneConfirmDialog dialog = new LoadTuneConfirmDialog();
        dialog.listener = listener;
        dialog.online = online;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.load_tune_confirmation_title);
        if (online) {
            builder.setMessage(R.string.load_tune_confirmation_online);
        } else {
            builder.setMessage(R.string.load_tune_confirmation_offline);
        }

        builder.setPositiveButton(R.string.ok, this::onConfirm);
        builder.setNegativeButton(R.string.cancel, NoopClickListener.INSTANCE);

        return builder.create();
    }

    /**
     * Casts the listener to ServerRequestArgs, so newInstance must be given one; the tune is then
     * loaded by its manager with its signature and the fixed name "main".
     */
    public void onConfirm(DialogInterface dialog, int button) {
        final ServerRequestArgs serverRequestArgs = (ServerRequestArgs) listener;
        serverRequestArgs.manager.loadTune(serverRequestArgs.signature, "main");
    }
}
