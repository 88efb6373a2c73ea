package com.elleren.pagesync;

import com.elleren.ecu.Controller;
import com.elleren.error.WriteAllPagesError;
import com.elleren.log.DebugLog;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;

/**
 * This is the page-level operation used to write data to
 * all pages.
 *
 */
public class WriteAllPagesOperation extends PageOperation implements
        PageOperationListener {

    /** The progress listener. */
    private final ProgressMonitor progressListener;

    /** The page index currently being worked with. */
    private int pageIndex = 0;

    /**
     * Instantiates a new page write operation.
     *
     * @param listener the listener to be notified of the result
     * @param ecuDefinition the controller being worked with
     * @param progressListener the progress listener to be notified of progress
     */
    public WriteAllPagesOperation(PageOperationListener listener,
            Controller ecuDefinition, ProgressMonitor progressListener) {

        super(listener, ecuDefinition);

        this.progressListener = progressListener;
        DebugLog.debug(ecuDefinition.getPages().length + " pages to read");

    }

    /**
     * Trigger the specific write operation.
     */
    private void writeCurrentPage() {

        // Pages that are not writable are read instead
        if (!ecuDefinition.getPages()[pageIndex].needsBurn()) {
            // Pages whose needsBurn() is false go through ReadPageOperation instead of
            // WritePageOperation. Both report to this object, so the chain continues either way.
            DebugLog.debug("page " + pageIndex
                    + " is not writable (e.g. RAM page) so preparing to read it, not write");
            new ReadPageOperation(this, ecuDefinition, pageIndex).start();

        } else {
            // Go ahead with the write to device
            DebugLog.debug("preparing to write page " + pageIndex);
            new WritePageOperation(this, ecuDefinition, pageIndex).start();
        }
    }

    /**
     * Fired when the operation for a specific page fails.
     *
     * @param e the exception thrown
     * @see com.elleren.pagesync.PageOperationListener#onError(java.lang.Exception)
     */
    @Override
    public void onError(Exception e) {

        // pageIndex is the page that failed, whether it was being written or read. No later pages
        // are processed.
        WriteAllPagesError exception = new WriteAllPagesError("Error writing page " + pageIndex, e);
        listener.onError(exception);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elleren.pagesync.PageOperationListener#onSuccess()
     */
    @Override
    public void onSuccess() {

        DebugLog.debug("successfully transferred page " + pageIndex);

        // This advances before the progress update. For example, after page 1 of 5 completes,
        // pageIndex is 2 and progress is 2 * 100 / 5 = 40.
        pageIndex++;

        // Update the progress indicator
        //
        ((TaskProgress) progressListener).setPercentDone(pageIndex * 100 / ecuDefinition.getPages().length);

        if (pageIndex < ecuDefinition.getPages().length) {

            // Do next page's write
            DebugLog.debug("length  " + ecuDefinition.getPages().length);
            // writeCurrentPage picks up the already incremented pageIndex.
            writeCurrentPage();

        } else {

            // We're done!
            ((TaskProgress) progressListener).done();
            listener.onSuccess();
        }
    }

    /**
     * Commence the operation.
     */
    public void start() {

        // The chain always starts at page 0; each later page is started from onSuccess.
        writeCurrentPage();
    }
}
