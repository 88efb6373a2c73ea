package com.elleren.command.action;

import android.util.Log;

import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;
import com.elleren.protocol.CommandSender;
import com.elleren.util.StringUtils;

/**
 * Page write command, used to send a page's data to the controller in blocks
 * (block size is steered by ecuDefinition.getBlockingFactor()).
 *
 */
public class WritePageCommand extends PageCommand {

    /** The tag used for logging purposes. */
    private static final String TAG = WritePageCommand.class.getName();

    /** The page size to be sent to the controller (number of bytes). */
    private final int pageSize;

    /** The page number being worked with. */
    private final int pageNumber;

    /**
     * Instantiates a new page write command, writing from the in-memory page,
     * and using the specified page number.
     * 
     * @param ecuDefinition The controller to be worked with.
     * @param pageNumber The page number to write
     */
    public WritePageCommand(Controller ecuDefinition, int pageNumber) {

        super(ecuDefinition);

        this.pageNumber = pageNumber;
        // The ECU's page size, from the definition; only that much of the in-memory page is sent.
        this.pageSize = ecuDefinition.getPages()[pageNumber].getSize();

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#getResponseLength()
     */
    @Override
    public int getResponseLength() {

        // A response length of 0 means no reply is read, although onResponse logs whatever it is
        // given.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#onResponse(byte[])
     */
    @Override
    public void onResponse(byte[] response) {

        DebugLog.debug("Write page valid response " + StringUtils.toHexString(response));

        Log.d(TAG, "<- write page chunk response: " + StringUtils.toHexString(response));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#buildCommand()
     */
    @Override
    public byte[] buildCommand() {

        DebugLog.debug("write page " + pageNumber);

        // The byte offset is captured once and used for both the size check and the encoding.
        int blockOffset = getOffset();

        // Determine the number of bytes to send in this block
        int blockSize = pageSize;

        if (ecuDefinition.getBlockingFactor() > 0) {

            blockSize = ecuDefinition.getBlockingFactor();

            if ((pageSize - getOffset()) < ecuDefinition.getBlockingFactor()) {

                // The last block is shortened to the bytes remaining. For example, pageSize 300
                // with a factor of 128 sends 128, 128 and 44.
                blockSize = pageSize - getOffset();
            }
        }

        byte[] command = CommandSender.encodeBlock(ecuDefinition, pageNumber, blockOffset,
                blockSize);

        Log.d(TAG, "-> command bytes: " + StringUtils.toHexString(command)); //$NON-NLS-1$

        return command;
    }

    /**
     * Iterate the state.
     *
     * @return true, if successful
     */
    @Override
    public boolean hasMoreBlocks() {

        boolean retval = false;

        // offset advances before the test, so this must be called once per sent block. With a
        // blocking factor of 0 the page is always sent in one block.
        offset++;

        if (ecuDefinition.getBlockingFactor() > 0) {
            if (getOffset() < pageSize) {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Gets the offset.
     *
     * @return the offset
     */
    public int getOffset() {

        // Converts the block index into a byte offset.
        return offset * ecuDefinition.getBlockingFactor();
    }
}
