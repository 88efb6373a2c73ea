package com.elleren.pagesync;

import com.elleren.ElleRenApplication;
import com.elleren.command.CommandListener;
import com.elleren.command.PageCrcCommand;
import com.elleren.command.PageRequestCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.error.AggregateCommandRetryError;
import com.elleren.log.DebugLog;

/**
 * The Class ReadPageOperation is responsible for reading the contents of a single page.
 *
 */
public class ReadPageOperation extends PageOperation implements CommandListener {

    /** The ReadPageHelper is a state machine, so define the possible states. */
    private enum ReadState {

        /** Reading the CRC of the page. */
        CRC,

        /** Reading the entire page. */
        READ
    }

    /** The crc operation. */
    private final PageCrcCommand crcOperation;

    /** The current state of the read operation. */
    private ReadState state;

    /** The page number. */
    private final int pageNumber;


    /**
     * Instantiates the ReadPageHelper, which reads one page.
     * 
     * @param listener the listener to be notified with regards to execution results
     * @param ecuDefinition the controller being used.
     * @param pageNumber the page number to work with
     */
    ReadPageOperation(PageOperationListener listener, Controller ecuDefinition, int pageNumber) {

        super(listener, ecuDefinition);

        this.pageNumber = pageNumber;

        // The CRC command is kept in a field so onComplete can ask the same instance for
        // isCrcValid().
        crcOperation = new PageCrcCommand(this, ecuDefinition, pageNumber);
        state = ReadState.CRC;
    }

    /**
     * Run the processing for reading a single page.
     *
     * The page CRC is checked first where supported, before issuing a full page read.
     */
    private void issueCommand() {

        if (ecuDefinition != null) {

            // First try the CRC read
            //
            if (state == ReadState.CRC) {

                // pageNumber must be a valid index into getPages().
                Page page = ecuDefinition.getPages()[pageNumber];

                if (page != null) {

                    if (page.hasTestCommand()) {

                        DebugLog.debug("ReadPageHelper - add CRC command to queue for page  " + pageNumber);
                        // The full read is deferred; it is only issued from onComplete if the CRC
                        // does not match.
                        ElleRenApplication.postToHandler(crcOperation);
                        return;

                    } else {

                        DebugLog.debug("ReadPageHelper - crc not supported so going to read page   " + pageNumber);

                        // No return here, so the READ block below runs in this same call.
                        state = ReadState.READ;
                    }
                } else {
                    DebugLog.debug("page is null in ReadPageHelper");
                }
            }

            // Perform a full page read
            //
            if (state == ReadState.READ) {

                DebugLog.debug("ReadPageHelper - issue readPage() for page " + pageNumber);
                ElleRenApplication.postToHandler(new PageRequestCommand(this, ecuDefinition, pageNumber));
            }
        } else {
            DebugLog.debug("mECUDefinition is null in ReadPageHelper");
        }
    }

    /**
     * Start the operation.
     */
    public void start() {

        issueCommand();
    }

    /**
     * Fired when the operation for the page failed after the number of retries specified.
     *
     * @param e the command retry exhaustion exception
     */
    @Override
    public void onRetriesExhausted(AggregateCommandRetryError e) {

        DebugLog.debug("ReadPageHelper - onCommandFail for page " + pageNumber);
        // Retry exhaustion of either the CRC or the read command is passed on unchanged; the
        // caller adds the page context.
        listener.onError(e);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elleren.command.CommandListener#onComplete()
     */
    @Override
    public void onComplete() {

        if (state == ReadState.CRC) {

            if (crcOperation.isCrcValid()) {

                DebugLog.debug("CRC match, so copying offline to live for page " + pageNumber);

                // On a CRC match the full read is skipped. The copy and the rebuild flag are set
                // before onSuccess, so the next page or the final listener sees them.
                ecuDefinition.copyRtmToPrevious(pageNumber);
                ecuDefinition.markRebuildRequired();

                listener.onSuccess();

            } else {

                DebugLog.debug("CRC mismatch, so doing full read for page " + pageNumber);

                // The state must change before issueCommand, otherwise it would post the CRC
                // command again.
                state = ReadState.READ;

                issueCommand();
            }

        } else {

            DebugLog.debug("ReadPageHelper - onCommandSuccess for state READ for page " + pageNumber);
            // In READ state this completion belongs to PageRequestCommand, so the page is
            // finished.
            listener.onSuccess();
        }
    }
}
