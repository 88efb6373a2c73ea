package com.elleren.command.action;

import com.elleren.ecu.Controller;

/**
 * A page command base class, used by all related page operations.
 *
 */
public abstract class PageCommand {

    /** The controller used. */
    protected Controller ecuDefinition;

    /**
     * The index of the current block.
     */
    protected int offset;

    /**
     * Instantiates a new page command.
     *
     * @param ecuDefinition the controller being worked with
     */
    public PageCommand(Controller ecuDefinition) {

        this.ecuDefinition = ecuDefinition;
    }

    /**
     * Reset the block index.
     */
    public void reset() {

        // offset is a block index, not a byte offset; resetting it lets the command be sent again
        // from the first block.
        offset = 0;
    }

    /**
     * Process the response to the page command.
     * 
     * @param response The data received as response.
     */
    public abstract void onResponse(byte[] response);

    /**
     * Returns the block count; zero by default.
     *
     * @return the block count
     */
    public int getBlockCount() {

        // Subclasses that don't override this report no block count.
        return 0;
    }

    /**
     * Return the response length expected for the current command.
     * 
     * @return The length to be expect in response.
     */
    public abstract int getResponseLength();

    /**
     * Build the command bytes.
     * 
     * @return The byte array for the command
     */
    public abstract byte[] buildCommand();

    /**
     * Advances to the next command block. Returns false by default.
     * 
     * @return True if more commands are to be executed, false otherwise.
     */
    public boolean hasMoreBlocks() {

        // By default a command is a single block. Overrides advance offset as a side effect, so
        // they must be called once per block.
        return false;
    }
}
