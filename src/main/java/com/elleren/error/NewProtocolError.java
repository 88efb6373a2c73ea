package com.elleren.error;

/**
 * The controller answered a framed (new protocol) request with an error status byte.
 */
public class NewProtocolError extends ApplicationException {

    public NewProtocolError(int status, String message) {
        super(message);
    }
}
