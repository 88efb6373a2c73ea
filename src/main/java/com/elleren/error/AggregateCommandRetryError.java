package com.elleren.error;

import java.util.List;

/**
 * A command ran out of retries after the protocol errors it met on the way.
 */
public class AggregateCommandRetryError extends ApplicationException {

    public AggregateCommandRetryError(List<NewProtocolError> errors) {
        super("Command retries exhausted after " + errors.size() + " protocol errors");
    }
}
