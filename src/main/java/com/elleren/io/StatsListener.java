package com.elleren.io;

/**
 * Receives poll rate statistics from an EcuPoller.
 */
public interface StatsListener {
    /**
     * Pushes the current state to the status display.
     */
    void refreshEngine();
}
