package com.elleren.tuningui.panel;

/**
 * Marker interface.
 */
public interface TuningMarker {

}
