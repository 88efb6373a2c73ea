/*
 * Unchecked application error, with or without a cause; ErrorHandler shows it in an
 * ErrorDetailDialog.
 */
package com.elleren.error;

public class TuneLoadError extends ApplicationException {

    public TuneLoadError(String message) {
        super(message);
    }

    public TuneLoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
