/*
 * Answers the server-problem dialog. Retry resets progress to 0 and reruns requestDefinition with
 * the saved signature, monitor and listener, choosing a requester again. Abort tells the listener
 * the definition is unavailable.
 */
package com.elleren.session;

import com.elleren.dialog.ServerProblemDialog;
import com.elleren.progress.TaskProgress;

class ServerUnavailableCallback implements ServerProblemDialog.RetryAbortCallback {

    final DefinitionManager.DefinitionCallback callback;

    ServerUnavailableCallback(DefinitionManager.DefinitionCallback callback) {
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
