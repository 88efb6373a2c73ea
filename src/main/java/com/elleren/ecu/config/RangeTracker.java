/*
 * Records the extremes of a stream of floats. The field named min holds the largest value seen and
 * max holds the smallest, and the getters swap them back.
 */
package com.elleren.ecu.config;

public class RangeTracker {
    private float max;
    private float min;

    public float getMax() {
        return min;
    }

    public float getMin() {
        return max;
    }

    /**
     * After reset and before the first update, getMax returns -Float.MAX_VALUE and getMin returns
     * Float.MAX_VALUE.
     */
    public void reset() {
        max = Float.MAX_VALUE;
        min = -Float.MAX_VALUE;
    }

    public void update(float f) {
        if (f > min) {
            min = f;
        }
        if (f < max) {
            max = f;
        }
    }
}
