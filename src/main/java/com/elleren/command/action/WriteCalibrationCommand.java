package com.elleren.command.action;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.ValueBase;
import com.elleren.protocol.CommandSender;

/** Used for Calibration data writing. */
public class WriteCalibrationCommand extends PageCommand {

    /** The page number being worked with. */
    private final int pageNumber;
    /** The calibration table being used. */
    private final ValueBase calibrationTable;

    /**
     * Instantiates a new write calibration command, using the controller,
     * the specified value base and page number.
     * 
     * @param ecuDefinition the ecu definition
     * @param calibrationTable the calibration table
     * @param pageNumber the page number
     */
    public WriteCalibrationCommand(Controller ecuDefinition, ValueBase calibrationTable, int pageNumber) {

        super(ecuDefinition);

        this.calibrationTable = calibrationTable;
        this.pageNumber = pageNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#getResponseLength()
     */
    @Override
    public int getResponseLength() {

        // A response length of 0 means no reply bytes are expected.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#onResponse(byte[])
     */
    @Override
    public void onResponse(byte[] response) {

        // No response required
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elleren.command.action.PageCommand#buildCommand()
     */
    @Override
    public byte[] buildCommand() {

        // The whole payload comes from CommandSender.readPayload. Since hasMoreBlocks is not
        // overridden, this is always a single block.
        return CommandSender.readPayload(ecuDefinition, calibrationTable, pageNumber);
    }

}
