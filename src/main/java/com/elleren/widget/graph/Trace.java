/*
 * Holds one plotted channel's drawing state: its path, latest value, byte offset and size, and the
 * min/max range last read from the surface's data source. refreshRange polls that range for the
 * trace's index and returns true when either bound has changed.
 */
package com.elleren.widget.graph;

import android.graphics.Path;

class Trace {
    private final GraphSurfaceView surface;
    private final String label;
    private final int index;
    private final int offset;
    private final Path path;
    private final boolean floatFlag;
    private final int size;
    private float value = 0;

    private float lastMin = 0;
    private float lastMax = 0;

    Trace(GraphSurfaceView surface, int index, String label, int offset, int size, String flags) {
        this.surface = surface;
        this.index = index;
        this.offset = offset;
        this.size = size;
        this.path = new Path();
        // The flags are appended to the displayed label, and an f anywhere in them marks the trace
        // as float.
        this.label = label + " " + flags;
        this.floatFlag = flags.contains("f");
    }

    public int getOffset() {
        return offset;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public float getValue() {
        return value;
    }

    public float getLastMax() {
        return lastMax;
    }

    public float getLastMin() {
        return lastMin;
    }

    public Path getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public boolean isFloat() {
        return floatFlag;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Each bound is fetched again after the comparison; since both start at 0, the first call
     * returns true unless the source reports 0 for both.
     */
    boolean refreshRange() {
        boolean modified = false;
        if (lastMin != surface.dataSource.getMin(index)) {
            lastMin = surface.dataSource.getMin(index);
            modified = true;
        }
        if (lastMax != surface.dataSource.getMax(index)) {
            lastMax = surface.dataSource.getMax(index);
            modified = true;
        }

        return modified;
    }
}
