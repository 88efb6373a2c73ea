/*
 * Sends one page to the controller in three steps (page switch, write and burn), restarting from
 * the page switch if any reply is invalid.
 */
package com.elleren.command;

import com.elleren.command.action.ActivatePageCommand;
import com.elleren.command.action.WritePageCommand;
import com.elleren.ecu.Controller;

public class PageSyncCommand extends ControllerCommand {

    public PageSyncCommand(CommandListener listener, Controller controller, int page) {
        super(listener, controller);
        addAction(new ActivatePageCommand(controller, page));
        addAction(new WritePageCommand(controller, page));
        addAction(new com.elleren.command.action.BurnPageCommand(controller, page));
    }
}
