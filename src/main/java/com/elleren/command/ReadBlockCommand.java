/*
 * Requests a byte range of one page with a fixed seven-byte header and stores the reply as text on
 * the current project's main ECU.
 */
package com.elleren.command;

import com.elleren.ElleRenApplication;
import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;

public class ReadBlockCommand extends ControllerCommand {

    private final byte[] header;
    private final int length;

    public ReadBlockCommand(CommandListener listener, Controller controller, int page, int offset, int length) {
        super(listener, controller);
        header = new byte[]{'r', 0x00, (byte) page, 0x0, 0x0, 0x0, 0x0};
        // Offset and length are written as two big-endian bytes each, so 300 becomes 0x01 then
        // 0x2C; both must fit in 0 to 65535.
        header[3] = (byte) (offset / 256);
        header[4] = (byte) (offset % 256);
        header[5] = (byte) (length / 256);
        header[6] = (byte) (length % 256);
        this.length = length;

        addAction(new PageCommand(controller) {
            @Override
            public byte[] buildCommand() {
                return header;
            }

            @Override
            public int getResponseLength() {
                // The expected reply length equals the requested length.
                return ReadBlockCommand.this.length;
            }

            @Override
            public void onResponse(byte[] response) {
                ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().setLastResponse(new String(response));
            }
        });
    }
}
