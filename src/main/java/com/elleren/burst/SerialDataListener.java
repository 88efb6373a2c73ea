package com.elleren.burst;

public final class SerialDataListener {
    public final UsbSerialConnection connection;

    public SerialDataListener(UsbSerialConnection serialConnection) {
        connection = serialConnection;
    }

    /**
     * Passes data straight to connection.bufferData; nothing is checked or copied here.
     */
    public final void send(byte[] data) {
        connection.bufferData(data);
    }
}
