package com.elleren.error;

/**
 * The controller reported that its tune configuration is invalid (status 3); the message is the
 * controller's own text.
 */
public class TuneConfigurationError extends ApplicationException {

    public TuneConfigurationError(String message) {
        super(message);
    }
}
