package com.elleren.command.action;

import android.util.Log;

import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

/**
 * A page read command, used do read the contents of the page.
 *
 */
public class ReadPageCommand extends PageCommand {

    /** The tag used for logging purposes. */
    private static final String TAG = ReadPageCommand.class.getName();

    /** The length of the page's data in bytes. */
    private final int pageSize;

    /** The page number being worked with. */
    private final int pageNumber;

    /**
     * Instantiates a new read page command for the specified controller and page number.
     * 
     * @param ecuDefinition The controller (definition) to be worked with.
     * @param pageNumber The page number to read.
     */
    public ReadPageCommand(Controller ecuDefinition, int pageNumber) {

        super(ecuDefinition);

        this.pageNumber = pageNumber;
        // The page size is taken from the live copy of the ECU's page (the previous pages), which
        // is also where responses are copied; the project's tune stays in the RTM pages.
        this.pageSize = ecuDefinition.getPreviousPages()[pageNumber].length;
    }

    /**
     * Build the read page command, in blocks.
     *
     * @return the byte [ ]
     */
    @Override
    public byte[] buildCommand() {


        // Each call builds the request for the current block only. For example, with pageSize 300
        // and blocking factor 128, offsets are 0, 128 and 256 with sizes 128, 128 and 44.
        byte[] command = ecuDefinition.getPages()[pageNumber].getReadWholeCommand().buildPayload(
                ecuDefinition.getRtmPages()[pageNumber], getBlockSize(pageSize), ecuDefinition.getPages()[pageNumber],
                getOffset(), ecuDefinition);

        DebugLog.debug("Page read command: " + StringUtils.toHexString(command) + " blockSize " + getBlockSize(pageSize) + " offset "
                + getOffset());

        return command;
    }

    /**
     * Response length.
     *
     * @return the response length
     */
    @Override
    public int getResponseLength() {

        // The expected reply is exactly one block, the same size used in buildCommand.
        return getBlockSize(pageSize);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#onResponse(byte[])
     */
    @Override
    public void onResponse(byte[] response) {

        // Flag as to rebuild readings on any page change
        ecuDefinition.markRebuildRequired();

        DebugLog.debug("Page read valid response " + StringUtils.toHexString(response));

        // This guard keeps the copy inside the page buffer. The response must hold at least the
        // block size in bytes.
        if (pageSize >= (getOffset() + getBlockSize(pageSize))) {

            Log.d(TAG, "Read page using offset " + getOffset() + " size " + getBlockSize(pageSize));

            // Copy data from the response into the page data with block size
            System.arraycopy(response, 0, ecuDefinition.getPreviousPages()[pageNumber], getOffset(), getBlockSize(pageSize));

        }
    }

    /**
     * Iterate the state, if possible.
     */
    @Override
    public boolean hasMoreBlocks() {

        boolean retval = false;

        // offset advances before the test. With 300 bytes and a factor of 128 this gives 128 and
        // 256, which are true, then 384, which is false.
        offset++;

        // With a blocking factor of 0 the whole page is one block, so this is always false.
        if (ecuDefinition.getBlockingFactor() > 0) {
            if (getOffset() < pageSize) {
                DebugLog.debug("Page read state iterateState true ");
                retval = true;
            }
        }

        if (!retval) {
            DebugLog.debug("Page read state iterateState false ");
        }

        return retval;
    }

    /**
     * Get the current block offset.
     *
     * @return The block offset
     */
    public int getOffset() {

        // Converts the block index into a byte offset.
        return offset * ecuDefinition.getBlockingFactor();
    }

    /**
     * Get the number of bytes to be transferred as part of the block.
     *
     * @param length the length
     * @return the block size
     */
    public int getBlockSize(int length) {

        int blockSize = length;

        if (ecuDefinition.getBlockingFactor() > 0) {

            blockSize = ecuDefinition.getBlockingFactor();

            if ((length - getOffset()) < ecuDefinition.getBlockingFactor()) {
                // The last block is shortened to the bytes left, for example 300 - 256 = 44.
                blockSize = length - getOffset();
            }
        }

        return blockSize;
    }
}
