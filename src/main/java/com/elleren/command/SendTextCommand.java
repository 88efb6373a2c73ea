/*
 * Sends a user-supplied command template to the controller, parsed through CommandFormat and
 * expanded for the controller. The expected reply length is zero and the reply handler does
 * nothing.
 */
package com.elleren.command;

import android.util.Log;

import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;
import com.elleren.protocol.CommandFormat;
import com.elleren.util.StringUtils;

public class SendTextCommand extends ControllerCommand {

    private static final String TAG = "com.elleren.o.d";

    private final String text;

    public SendTextCommand(CommandListener listener, Controller controller, String text) {
        super(listener, controller);
        this.text = text;
        addAction(new PageCommand(controller) {
            @Override
            public byte[] buildCommand() {
                final CommandFormat format = new CommandFormat();
                // The literal text \$tsCanId is replaced by the escape text \x00 before parsing;
                // String.replace matches literally, not as a pattern.
                format.parseTemplate(SendTextCommand.this.text.replace("\\$tsCanId", "\\x00"));
                final byte[] buffer = format.buildPayload(null, 0, null, 0, ecuDefinition);

                Log.d(TAG, "-> " + StringUtils.toHexString(buffer));
                return buffer;
            }

            @Override
            public int getResponseLength() {
                return 0;
            }

            @Override
            public void onResponse(byte[] response) {
            }
        });
    }
}
