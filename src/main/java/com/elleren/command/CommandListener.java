package com.elleren.command;

import com.elleren.error.AggregateCommandRetryError;

/**
 * Main-thread callbacks for a command's success or its exhausted retries.
 */
public interface CommandListener {

    void onRetriesExhausted(AggregateCommandRetryError error);

    void onComplete();
}
