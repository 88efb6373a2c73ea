/*
 * Switches the controller to one page and then reads it; an invalid reply to either step restarts
 * from the page switch.
 */
package com.elleren.command;

import com.elleren.command.action.ActivatePageCommand;
import com.elleren.command.action.ReadPageCommand;
import com.elleren.ecu.Controller;

public class PageRequestCommand extends ControllerCommand {

    public PageRequestCommand(CommandListener listener, Controller controller, int page) {
        super(listener, controller);
        addAction(new ActivatePageCommand(controller, page));
        addAction(new ReadPageCommand(controller, page));
    }
}
