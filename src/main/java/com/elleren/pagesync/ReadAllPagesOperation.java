package com.elleren.pagesync;

import com.elleren.ecu.Controller;
import com.elleren.error.ReadAllPagesError;
import com.elleren.log.DebugLog;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;

/**
 * An operation implementation that is responsible for reading all pages
 * from the controller.
 *
 */
public class ReadAllPagesOperation extends PageOperation implements
        PageOperationListener {

    /** The progress listener. */
    private final ProgressMonitor progressListener;

    /** The page index currently being read. */
    private int pageIndex = 0;

    /**
     * Instantiates a new page read operation.
     *
     * @param listener the listener
     * @param ecuDefinition the controller
     * @param progressListener the progress listener
     */
    public ReadAllPagesOperation(PageOperationListener listener, Controller ecuDefinition, ProgressMonitor progressListener) {

        super(listener, ecuDefinition);

        this.progressListener = progressListener;
        // getPages() is read here, so ecuDefinition must be non-null when this is constructed.
        DebugLog.debug(ecuDefinition.getPages().length + " pages to read");

    }

    /**
     * This method is fired when an operation for the current page index fails.
     *
     * @param e the error
     * @see com.elleren.pagesync.PageOperationListener#onError(java.lang.Exception)
     */
    @Override
    public void onError(Exception e) {

        // pageIndex still names the failing page, because it only advances on success. No further
        // pages are read after an error.
        ReadAllPagesError exception = new ReadAllPagesError("Error reading page " + pageIndex, e);
        listener.onError(exception);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elleren.pagesync.PageOperationListener#onSuccess()
     */
    @Override
    public void onSuccess() {

        DebugLog.debug("successfully synced page " + pageIndex);

        // This increments before the progress update, so the percentage counts completed pages.
        // For example, 3 of 4 pages gives 3 * 100 / 4 = 75, and integer division makes 1 of 3 give
        // 33.
        pageIndex++;

        // Update the progress indicator
        //
        ((TaskProgress) progressListener).setPercentDone(pageIndex * 100 / ecuDefinition.getPages().length);

        if (pageIndex < ecuDefinition.getPages().length) {

            // Proceed to next page to read
            DebugLog.debug("length  " + ecuDefinition.getPages().length);
            // Each page gets a fresh ReadPageOperation with this as its listener, so reads run
            // strictly one after another, driven by onSuccess.
            new ReadPageOperation(this, ecuDefinition, pageIndex).start();

        } else {

            // We're done!
            ((TaskProgress) progressListener).done();
            // The progress monitor is marked done before the outer listener hears of success.
            listener.onSuccess();
        }
    }

    /**
     * Commence the operation.
     */
    public void start() {

        new ReadPageOperation(this, ecuDefinition, pageIndex).start();
    }
}
