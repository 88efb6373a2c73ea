package com.elleren.error;

/**
 * Base of the app's own errors. Unchecked, so it can be passed to listeners and reported without
 * every caller declaring it.
 */
public class ApplicationException extends RuntimeException {

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
