package com.elleren.ui;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialogs; BackgroundExecutor queues and shows them.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * A modal dialog holds back the dialogs queued after it until BackgroundExecutor is reset or
     * shown again.
     */
    public boolean isModal() {
        return false;
    }
}
