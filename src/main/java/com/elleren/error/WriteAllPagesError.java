/*
 * Unchecked application error carrying a cause; ErrorHandler logs it but shows no dialog.
 */
package com.elleren.error;

public class WriteAllPagesError extends ApplicationException {

    public WriteAllPagesError(String message, Throwable cause) {
        super(message, cause);
    }
}
