/*
 * Answers the no-internet dialog. Retry resets progress to 0 and reruns requestDefinition with the
 * saved signature, monitor and listener, which picks a requester afresh. Abort reports the
 * definition unavailable.
 */
package com.elleren.session;

import com.elleren.dialog.NetworkProblemDialog;
import com.elleren.progress.TaskProgress;

class NoInternetCallback implements NetworkProblemDialog.NetworkRetryCallback {

    final DefinitionManager.DefinitionCallback callback;

    NoInternetCallback(DefinitionManager.DefinitionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRetry() {
        ((TaskProgress) callback.logger).setPercentDone(0);
        DefinitionManager.INSTANCE.requestDefinition(callback.signature, callback.logger, callback.listener);
    }

    @Override
    public void onAbort() {
        callback.listener.unavailable();
    }
}
