/*
 * Writes raw bytes into one page of the controller at a given offset and stores the reply as text
 * on the current project's main ECU.
 */
package com.elleren.command;

import com.elleren.ElleRenApplication;
import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;

public class WriteBlockCommand extends ControllerCommand {

    private byte[] payload;

    public WriteBlockCommand(CommandListener listener, Controller controller, int page, int offset, byte[] data) {
        super(listener, controller);
        payload = new byte[]{'w', 0x00, (byte) page, 0x0, 0x0, 0x0, 0x0};
        // Offset and data length are two big-endian bytes each; for example, 5 data bytes give
        // 0x00 0x05.
        payload[3] = (byte) (offset / 256);
        payload[4] = (byte) (offset % 256);
        payload[5] = (byte) (data.length / 256);
        payload[6] = (byte) (data.length % 256);
        final byte[] combined = new byte[payload.length + data.length];
        System.arraycopy(payload, 0, combined, 0, payload.length);
        // The data follows the seven header bytes, so an 8-byte write sends a 15-byte message.
        System.arraycopy(data, 0, combined, 7, data.length);
        payload = combined;

        addAction(new PageCommand(controller) {
            @Override
            public byte[] buildCommand() {
                return payload;
            }

            @Override
            public void onResponse(byte[] response) {
                ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().setLastResponse(new String(response));
            }

            @Override
            public int getResponseLength() {
                return -1;
            }
        });
    }
}
