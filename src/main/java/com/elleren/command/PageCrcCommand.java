/*
 * Asks the controller for a checksum of one page and compares it with a CRC32 computed over the
 * locally held copy of that page, exposing the outcome through isCrcValid. The action builds its
 * request from the page's test-command template and expects a four-byte reply. It clears the
 * result whenever it is reset, so each run starts as not valid.
 */
package com.elleren.command;

import android.util.Log;

import com.elleren.command.action.PageCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

import java.util.zip.CRC32;

public class PageCrcCommand extends ControllerCommand {

    private static final String TAG = "com.elleren.o.k";
    private final int page;
    private boolean crcValid = false;

    public PageCrcCommand(CommandListener listener, final Controller controller, final int page) {
        super(listener, controller);
        this.page = page;
        addAction(new PageCommand(controller) {
            @Override
            public byte[] buildCommand() {
                final Controller ecuDefinition = this.ecuDefinition;
                final Page currentPage = ecuDefinition.getPages()[PageCrcCommand.this.page];
                // Page numbers index straight into getPages, so page must be within that array's
                // bounds.
                final byte[] buffer = currentPage.getTestCommand().buildPayload(null, 0, currentPage, 0, ecuDefinition);

                Log.d(TAG, "page crc command -> " + StringUtils.toHexString(buffer));
                return buffer;
            }

            @Override
            public void onResponse(byte[] response) {
                DebugLog.debug("Page crc valid response " + StringUtils.toHexString(response));

                final CRC32 crc = new CRC32();
                // CRC32 of the ECU's part of the locally held page data, compared below with the
                // value the ECU reports.
                crc.update(ecuDefinition.getRtmPages()[page], 0, ecuDefinition.getPages()[page].getSize());

                // The first four reply bytes are joined big-endian and masked to stay unsigned.
                // For example, 0x12 0x34 0x56 0x78 gives 0x12345678, matching the non-negative
                // value CRC32 returns.
                final long readCrc =
                        (((long) response[0] & 0xFFL) << 24) |
                                (((long) response[1] & 0xFFL) << 16) |
                                (((long) response[2] & 0xFFL) << 8) |
                                (((long) response[3] & 0xFFL));

                if (crc.getValue() == readCrc) {
                    DebugLog.debug("CRC match! page " + page + "  " + readCrc);
                    crcValid = true;
                } else {
                    DebugLog.debug("CRC mismatch page " + page + " read " + readCrc + " have " + crc.getValue());
                }
            }

            // Overridden so a restart or new run forgets an earlier match.
            @Override
            public void reset() {
                crcValid = false;
            }

            @Override
            public int getResponseLength() {
                return 4;
            }
        });
    }

    public boolean isCrcValid() {
        return crcValid;
    }
}
