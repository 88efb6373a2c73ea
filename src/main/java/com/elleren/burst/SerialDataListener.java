/*
 * Passes each chunk from the USB serial library's read callback straight to
 * UsbSerialConnection.bufferData.
 */
package com.elleren.burst;

import com.felhr.usbserial.UsbSerialInterface;

public final class SerialDataListener implements UsbSerialInterface.UsbReadCallback {
    public final UsbSerialConnection connection;

    public SerialDataListener(UsbSerialConnection serialConnection) {
        connection = serialConnection;
    }

    @Override
    public final void onReceivedData(byte[] data) {
        connection.bufferData(data);
    }
}
