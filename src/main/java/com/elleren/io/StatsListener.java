package com.elleren.io;

/**
 * Receives poll rate statistics from an EcuPoller.
 */
public interface StatsListener {}
