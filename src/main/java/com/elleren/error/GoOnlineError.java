/*
 * Unchecked application error with a cause; ErrorHandler shows it in a dialog.
 */
package com.elleren.error;

public class GoOnlineError extends ApplicationException {

    public GoOnlineError(String message, Throwable cause) {
        super(message, cause);
    }
}
