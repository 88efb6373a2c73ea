package com.elleren.pagesync;

import com.elleren.ElleRenApplication;
import com.elleren.command.PageCrcCommand;
import com.elleren.command.PageSyncCommand;
import com.elleren.ecu.Controller;
import com.elleren.error.AggregateCommandRetryError;
import com.elleren.command.CommandListener;
import com.elleren.log.DebugLog;

/**
 * Used to write a single page, checking the page CRC first where supported.
 * 
 *
 */
public class WritePageOperation extends PageOperation implements
        CommandListener {

    /** The possible states of the write operation. */
    private enum WriteState {

        /** CRC state: the CRC of the page is checked. */
        CRC,

        /** Write state: the page is written to the device. */
        WRITE
    }

    /** The CRC calculation command to be used as part of the operation's life-cycle. */
    private final PageCrcCommand crcOperation;

    /** The write state of the page. */
    WriteState state;

    /** The page number being worked with. */
    private final int pageNumber;


    /**
     * Instantiates a new page write operation for a specific page.
     * 
     * @param listener the listener to be notified of the results
     * @param ecuDefinition the controller being worked with
     * @param pageNumber the page number to write
     */
    public WritePageOperation(PageOperationListener listener, Controller ecuDefinition, int pageNumber) {

        super(listener, ecuDefinition);

        this.pageNumber = pageNumber;

        // The CRC command is created up front so onComplete can read isCrcValid() from the same
        // instance.
        crcOperation = new PageCrcCommand(this, ecuDefinition, pageNumber);
        state = WriteState.CRC;

    }

    /** Issue the next command. */
    private void issueCommand() {

        if (this.state == WriteState.CRC) {
            // Unlike the read path there is no null check here, so ecuDefinition and the page
            // entry must be non-null.
            if (ecuDefinition.getPages()[pageNumber].hasTestCommand()) {
                // State stays CRC, so the WRITE block below is skipped; the write waits for
                // onComplete.
                ElleRenApplication.postToHandler(crcOperation);

            } else {
                DebugLog.debug("SyncPageOperation - crc not supported so going to write page   " + pageNumber);
                // No return here, so the WRITE block below runs in this same call.
                state = WriteState.WRITE;
            }
        }

        if (state == WriteState.WRITE) {
            DebugLog.debug(WritePageOperation.class.getName() + " - issue page write for   " + pageNumber);
            ElleRenApplication.postToHandler(new PageSyncCommand(this, ecuDefinition, pageNumber));
        }
    }

    /**
     * Start the operation.
     */
    public void start() {

        issueCommand();
    }

    /**
     * Fired when retries were exhausted.
     *
     * @param e the command retry exhaustion exception
     * @see com.elleren.command.CommandListener#onRetriesExhausted(com.elleren.error.AggregateCommandRetryError)
     */
    @Override
    public void onRetriesExhausted(AggregateCommandRetryError e) {

        // Failures of either the CRC or the write command are passed on unchanged.
        listener.onError(e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.CommandListener#onComplete()
     */
    @Override
    public void onComplete() {

        if (state == WriteState.CRC) {

            if (crcOperation.isCrcValid()) {

                DebugLog.debug("CRC match, so copying offline to live for page " + pageNumber);

                // On a CRC match no write is sent. The copy and the rebuild flag are set before
                // success is reported.
                ecuDefinition.copyRtmToPrevious(pageNumber);
                ecuDefinition.markRebuildRequired();

                listener.onSuccess();

            } else {

                DebugLog.debug("CRC mismatch, so doing full write for page " + pageNumber);

                // The state must change first, or issueCommand would post the CRC command again.
                state = WriteState.WRITE;

                issueCommand();
            }

        } else {
            // In WRITE state this completion belongs to PageSyncCommand, so the page is done.
            listener.onSuccess();
        }
    }
}
