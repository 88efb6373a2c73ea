package com.elleren.progress;

/**
 * Marker type for the monitors handed out by {@link TaskProgress#createChildMonitor()}.
 */
public interface ProgressMonitor {

}
