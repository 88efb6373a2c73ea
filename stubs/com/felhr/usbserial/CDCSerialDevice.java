// Stand-in for com.felhr.usbserial.CDCSerialDevice of the felhr UsbSerial library (not served): a
// USB CDC ACM port; the line settings go out as the standard CDC SET_LINE_CODING request.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }

    @Override
    protected void applySettings() {
        if (dataInterface == null) {
            return;
        }
        byte stop = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, 0, lineCoding,
                lineCoding.length, USB_TIMEOUT);
        connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE, 0x03, 0, null, 0,
                USB_TIMEOUT);
    }
}
