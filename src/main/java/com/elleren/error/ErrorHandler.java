package com.elleren.error;

import com.elleren.dialog.ErrorDetailDialog;
import com.elleren.event.ErrorEvent;
import com.elleren.event.EventBus;
import com.elleren.log.DebugLog;
import com.elleren.ui.BackgroundExecutor;

/**
 * Routes application errors to the user: a configuration error goes out as an ErrorEvent, go-online
 * and tune-load errors are shown in an ErrorDetailDialog; every error is logged.
 */
public enum ErrorHandler {
    INSTANCE;

    public void report(ApplicationException e) {
        DebugLog.error("ErrorHandler", e);
        if (e instanceof TuneConfigurationError) {
            EventBus.INSTANCE.post(new ErrorEvent(this, (TuneConfigurationError) e));
        } else if (e instanceof GoOnlineError) {
            BackgroundExecutor.post(ErrorDetailDialog.ofGoOnlineError((GoOnlineError) e));
        } else if (e instanceof TuneLoadError) {
            BackgroundExecutor.post(ErrorDetailDialog.ofTuneLoadError((TuneLoadError) e));
        }
    }

    public void handleError(ApplicationException e) {
        report(e);
    }
}
