/*
 * Unchecked application error carrying a cause; ErrorHandler logs it but shows no dialog.
 */
package com.elleren.error;

public class TuneSyncError extends ApplicationException {

    public TuneSyncError(String message, Throwable cause) {
        super(message, cause);
    }
}
