package com.elleren.command.action;

import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.log.DebugLog;

/**
 * Builds the command that burns a page on the controller.
 *
 */
public class BurnPageCommand extends PageCommand {

    /** The page number being worked with. */
    private final int pageNumber;

    /**
     * Instantiates a new burn page command.
     * 
     * @param ecuDefinition The controller to be used.
     * @param pageNumber The page number to apply burn to.
     */
    public BurnPageCommand(Controller ecuDefinition, int pageNumber) {
        super(ecuDefinition);

        this.pageNumber = pageNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#getResponseLength()
     */
    @Override
    public int getResponseLength() {

        // A response length of 0 means no reply bytes are expected after a burn.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#onResponse(byte[])
     */
    @Override
    public void onResponse(byte[] response) {
        // No response needs to be processed
    }

    /**
     * Build the burn command for the page.
     * 
     * @return The byte array for the command
     */
    @Override
    public byte[] buildCommand() {

        DebugLog.debug("Burn page " + pageNumber);

        Controller ecuDefinition = this.ecuDefinition;
        int pageNumber = this.pageNumber;
        Page page = ecuDefinition.getPages()[pageNumber];

        // The burn carries no data: a null buffer, zero length and zero offset.
        return page.getBurnCommand().buildPayload(null, 0, page,
                0, ecuDefinition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#getBlockCount()
     */
    @Override
    public int getBlockCount() {

        // The block count comes from the controller, not from this page.
        return ecuDefinition.getPageActivationDelay();
    }

}
