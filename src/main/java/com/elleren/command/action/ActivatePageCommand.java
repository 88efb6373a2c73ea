package com.elleren.command.action;

import android.util.Log;

import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.log.DebugLog;
import com.elleren.protocol.CommandSender;
import com.elleren.util.StringUtils;

/**
 * Builds the command that activates a page on the controller.
 *
 */

public class ActivatePageCommand extends PageCommand {

    /** The tag used for logging purposes. */
    private static final String TAG = ActivatePageCommand.class.getName();

    /** The page number being worked with. */
    private final int pageNumber;

    /**
     * Instantiates a new activate page command.
     * 
     * @param ecuDefinition The controller to be used
     * @param pageNumber The page number to activate.
     */
    public ActivatePageCommand(Controller ecuDefinition, int pageNumber) {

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

        // A response length of 0 means no reply bytes are expected after activation.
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

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#buildCommand()
     */
    @Override
    public byte[] buildCommand() {

        Controller ecuDefinition = this.ecuDefinition;
        int pageNumber = this.pageNumber;
        byte[] command = null;

        // command stays null when the page's activate command is not supported or pageNumber
        // equals CommandSender.unsetValue.
        if (pageNumber != CommandSender.unsetValue && ecuDefinition.getPages()[pageNumber].getActivateCommand().isSupported()) {

            Page page = ecuDefinition.getPages()[pageNumber];
            // No data buffer or data length is passed; the page and its size are given to the
            // format's buildPayload.
            command = page.getActivateCommand().buildPayload(null, 0, page, page.getSize(), ecuDefinition);
        }

        Log.d(TAG, "-> command bytes: " + StringUtils.toHexString(command)); //$NON-NLS-1$
        DebugLog.debug("Page activate command: " + StringUtils.toHexString(command));

        // This may return null, and callers must handle that case.
        return command;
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
