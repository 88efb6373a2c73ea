/*
 * Unchecked application error carrying a cause; ErrorHandler logs it but shows no dialog.
 */
package com.elleren.error;

public class ReadAllPagesError extends ApplicationException {

    public ReadAllPagesError(String message, Throwable cause) {
        super(message, cause);
    }
}
