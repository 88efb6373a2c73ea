/*
 * Sends the controller's version-info text as a raw request and keeps the reply as text, with a
 * fixed old-style timeout regardless of protocol.
 */
package com.elleren.command;

import com.elleren.ElleRenApplication;
import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;
import com.elleren.protocolmsg.MessageRequest;

public class ConfigTextCommand extends ControllerCommand {

    public ConfigTextCommand(CommandListener listener, Controller controller) {
        super(listener, controller);
        addAction(new PageCommand(controller) {

            @Override
            public byte[] buildCommand() {
                return ecuDefinition.getVersionInfo().getBytes();
            }

            @Override
            public void onResponse(byte[] response) {
                // The reply goes to the main ECU of the current project, which need not be the
                // controller passed in.
                ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().setLastResponse(new String(response));
            }

            @Override
            public int getResponseLength() {
                return -1;
            }
        });
    }

    @Override
    public MessageRequest getTimeout() {
        return MessageRequest.forOldWithTimeout(1000);
    }
}
