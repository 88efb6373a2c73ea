package com.elleren.command.action;

import com.elleren.command.BurstReadCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.EcuChannel;
import com.elleren.ecu.ReferenceTable;
import com.elleren.log.DebugLog;
import com.elleren.notification.NotificationManager2;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;
import com.elleren.protocol.CommandFormat;
import com.elleren.util.StringUtils;

/** Implements the task of writing data to the controller, using the specified table. */
public class WriteReferenceTableCommand extends PageCommand {

    /** The tag used for logging purposes. */
    private static final String TAG = WriteReferenceTableCommand.class.getName();

    /** The reference table entity being managed. */
    private final ReferenceTable table;

    /** The data to write to the reference table. */
    private final byte[] data;

    /** The length of the data to transfer. */
    private final int dataLength;

    /** The blocking factor (number of bytes/block). */
    private final int blockingFactor;

    /** The progress listener. */
    private final ProgressMonitor progressListener;

    /**
     * Instantiates a new write reference table command.
     *
     * @param ecuDefinition the ecu definition
     * @param channel the channel
     */
    public WriteReferenceTableCommand(Controller ecuDefinition, EcuChannel channel) {

        super(ecuDefinition);

        this.table = channel.getDefinition();

        DebugLog.debug(TAG, "Reference Table " + channel.getDefinition().getName());
        DebugLog.debug(TAG, "Writing Calibration data " + channel.getName());

        
        // The block size is the table's getPageCount() value; 0 or less sends everything in one
        // block.
        this.blockingFactor = channel.getDefinition().getPageCount();

        // The data is encoded once, here. Later changes to the channel are not picked up by this
        // command.
        this.data = channel.encode(ecuDefinition);

        DebugLog.debug(TAG, "Going to write " + data.length + " bytes of data");

        DebugLog.debug(TAG, "TableBlockingFactor: " + blockingFactor);
        DebugLog.debug(TAG, "InterByteWriteDelay: " + ecuDefinition.getInterWriteDelay());
        DebugLog.debug(TAG, "WriteBlocks: " + ecuDefinition.getWriteBlocks());
        DebugLog.debug(TAG, "tsWriteBlocks: " + ecuDefinition.getTsWriteBlocks());

        dataLength = data.length;

        // The task begins at construction and is finished in hasMoreBlocks when no blocks remain.
        progressListener = NotificationManager2.INSTANCE.getProgressMonitor();
        ((TaskProgress) progressListener).beginTask("Writing data blocks");
    }

    /**
     * Get the offset.
     */
    private int getOffset() {
        return offset * this.blockingFactor;
    }

    /*
     * (non-Javadoc)
     * @see com.elleren.command.action.PageCommand#buildCommand()
     */
    @Override
    public byte[] buildCommand() {
        
        // Reset the burst state
        BurstReadCommand.resetBurst();

        DebugLog.debug("write reference table " + table.getName());

        CommandFormat format = table.getWriteCommand();

        int blockingFactor;

        // The local blockingFactor is the byte count for this block. For example, with dataLength
        // 1000 and a factor of 256, blocks are 256, 256, 256 and 232.
        if (this.blockingFactor > 0) {
            // Calculate the remaining bytes to transfer
            blockingFactor = Math.min(dataLength - getOffset(), this.blockingFactor);

        } else {
            blockingFactor = dataLength;
        }

        // This is a byte offset; this.offset stays the block index used for the task name.
        int offset = getOffset();
        byte[] command = format.buildPayloadFromTarget(data, blockingFactor, table, offset, ecuDefinition);

        DebugLog.debug(TAG, "-> command bytes: " + StringUtils.toHexString(command)); //$NON-NLS-1$

        ((TaskProgress) progressListener).updateTaskName("Writing Block " + (this.offset + 1));
        ((TaskProgress) progressListener).setPercentDone((offset * 100) / dataLength);

        return command;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#getResponseLength()
     */
    @Override
    public int getResponseLength() {

        // Reset the burst state
        BurstReadCommand.resetBurst();

        // A response length of 0 means no reply bytes are expected per block.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.elleren.command.action.PageCommand#onResponse(byte[])
     */
    @Override
    public void onResponse(byte[] response) {

        // Reset the burst state
        BurstReadCommand.resetBurst();

        DebugLog.debug("Write reference table valid response " + StringUtils.toHexString(response));
    }

    /**
     * Proceed to the next state, if any available.
     * <p>
     * If there is no block left to transfer to the device, the progress is marked as done.
     * 
     * @return true, if successful
     */
    @Override
    public boolean hasMoreBlocks() {
        
        // Reset the burst state
        BurstReadCommand.resetBurst();
        
        // This advances before the test. In the 1000-byte example the fourth increment gives
        // offset 1024, which is not below 1000, so the transfer ends.
        offset++;
        
        boolean retval = false;
        if ((blockingFactor > 0) && (getOffset() < dataLength)) {
            retval = true;
        }

        // Perform the required clean-up if proceeding to the next state is not possible
        if (!retval) {
            // done() runs only once the last block has been passed.
            if (progressListener != null) {
                ((TaskProgress) progressListener).done();
            }
        }
        return retval;
    }
}
