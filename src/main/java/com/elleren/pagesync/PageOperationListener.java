package com.elleren.pagesync;

/**
 * Listener interface for the results {@link PageOperation} implementations
 * (e.g. {@link WriteAllPagesOperation}.
 *
 */
public interface PageOperationListener {

    /**
     * Fired when all pages were executed successfully.
     */
    void onSuccess();

    /**
     * Fired when one of the pages failed.
     *
     * @param e the error
     */
    void onError(Exception e);
}
