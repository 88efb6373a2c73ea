// Stand-in for com.felhr.usbserial.PL2303SerialDevice of the felhr UsbSerial library (not served): a Prolific PL2303
// port. Data moves over the bulk endpoints; the chip's own vendor requests for the line settings are
// not part of this stand-in, so the settings are only kept.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class PL2303SerialDevice extends UsbSerialDevice {

    public PL2303SerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }

    @Override
    protected void applySettings() {
    }
}
