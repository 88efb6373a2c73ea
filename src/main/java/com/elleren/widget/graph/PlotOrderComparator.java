/*
 * Orders GraphSurfaceView cursor points by ascending position, through one shared instance.
 */
package com.elleren.widget.graph;

import java.util.Comparator;

public final class PlotOrderComparator implements Comparator {
    public static final PlotOrderComparator INSTANCE = new PlotOrderComparator();

    private PlotOrderComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // Raw Comparator: any argument that is not a CursorPoint throws ClassCastException.
        GraphSurfaceView.CursorPoint cursorPoint1 = (GraphSurfaceView.CursorPoint) first;
        GraphSurfaceView.CursorPoint cursorPoint2 = (GraphSurfaceView.CursorPoint) second;
        // Positions are compared directly so fractional differences are kept.
        return Double.compare(cursorPoint1.position, cursorPoint2.position);
    }
}
