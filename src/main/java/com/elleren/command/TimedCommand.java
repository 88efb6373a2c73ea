/*
 * Writes a reference table for one channel to the controller as a single action.
 */
package com.elleren.command;

import com.elleren.command.action.WriteReferenceTableCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.EcuChannel;

public class TimedCommand extends ControllerCommand {

    public TimedCommand(CommandListener listener, Controller controller, EcuChannel channel) {
        super(listener, controller);
        addAction(new WriteReferenceTableCommand(controller, channel));
    }

    /**
     * A fixed 1000 replaces the action's block count that the base class returns.
     */
    @Override
    public int getDelay() {
        return 1000;
    }
}
