/*
 * Runs a single burn action for one page of the controller, logging the page and controller name
 * first.
 */
package com.elleren.command;

import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;

public class BurnPageCommand extends ControllerCommand {

    public BurnPageCommand(CommandListener listener, Controller controller, int pageNumber) {
        super(listener, controller);
        DebugLog.debug("Burning page: " + pageNumber + " on controller: " + controller.getName());
        // Fully qualified because the action class has the same simple name as this command.
        addAction(new com.elleren.command.action.BurnPageCommand(controller, pageNumber));
    }
}
