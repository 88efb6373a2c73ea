/*
 * Reads the controller's realtime block in one request and stores the reply on the controller. A
 * static counter shared by all instances turns serial traffic logging off after a number of reads,
 * and resetBurst turns it back on.
 */
package com.elleren.command;

import com.elleren.command.action.PageCommand;
import com.elleren.burst.SerialConnection;
import com.elleren.ecu.Controller;

public class BurstReadCommand extends ControllerCommand {

    private static long burstCount;
    private byte[] data;
    private int size;

    public BurstReadCommand(CommandListener listener, Controller controller) {
        super(listener, controller);

        addAction(new PageCommand(controller) {

            {
                // The instance initializer fills the outer command's fields once, so every retry
                // resends the same prebuilt payload and expects the same length.
                data = controller.getCommandFormat().buildPayload(null, controller.getRtmSize(), null, 0, controller);
                size = ecuDefinition.getRtmSize();
            }

            @Override
            public byte[] buildCommand() {
                return data;
            }

            @Override
            public int getResponseLength() {
                return size;
            }

            @Override
            public void onResponse(byte[] response) {
                controller.setRtmBytes(response);

                // serial traffic logging is switched off once 20 burst reads have been done
                if (burstCount++ == 20L) {
                    SerialConnection.setDebugLogging(false);
                }
            }
        });
    }

    public static void resetBurst() {
        burstCount = 0L;
        // switch traffic logging on again; it is switched off after 20 burst reads (above)
        SerialConnection.setDebugLogging(true);
    }

    @Override
    protected int getMaxRetries() {
        return 20;
    }
}
