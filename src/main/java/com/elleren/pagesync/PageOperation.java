package com.elleren.pagesync;

import com.elleren.ecu.Controller;

/**
 * The base class used by all Page management routines (read/write).
 *
 */
public abstract class PageOperation {

    /** The controller used. */
    protected Controller ecuDefinition;

    /** The listener for notifications. */
    protected PageOperationListener listener;

    /**
     * Instantiates a new page operation.
     *
     * @param listener the listener
     * @param ecuDefinition the controller
     */
    public PageOperation(PageOperationListener listener, Controller ecuDefinition) {

        // Both are stored as given; subclasses report every outcome through listener, so the
        // per-page operations can chain into the all-pages operations.
        this.listener = listener;
        this.ecuDefinition = ecuDefinition;
    }
}
