package com.elleren.error;

import java.util.ArrayList;
import java.util.List;

/**
 * A command ran out of retries; holds the protocol errors met on the way.
 */
public class AggregateCommandRetryError extends ApplicationException {

    private final List<NewProtocolError> errors;

    public AggregateCommandRetryError(List<NewProtocolError> errors) {
        super("Command retries exhausted after " + errors.size() + " protocol errors");
        this.errors = new ArrayList<>(errors);
    }

    public List<NewProtocolError> getErrors() {
        return errors;
    }
}
