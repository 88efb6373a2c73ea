package com.elleren.error;

/**
 * The controller answered a framed (new protocol) request with an error status byte.
 */
public class NewProtocolError extends ApplicationException {

    private final int status;

    public NewProtocolError(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
