// Stand-in for com.felhr.usbserial.FTDISerialDevice of the felhr UsbSerial library (not served): a FTDI
// port. Data moves over the bulk endpoints; the chip's own vendor requests for the line settings are
// not part of this stand-in, so the settings are only kept.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class FTDISerialDevice extends UsbSerialDevice {

    public FTDISerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }

    @Override
    protected int statusBytesPerPacket() {
        // Each FTDI bulk IN packet starts with two modem/line status bytes.
        return 2;
    }

    @Override
    protected void applySettings() {
    }
}
