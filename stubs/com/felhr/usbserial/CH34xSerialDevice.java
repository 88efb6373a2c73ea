// Stand-in for com.felhr.usbserial.CH34xSerialDevice of the felhr UsbSerial library (not served): a WCH CH34x
// port. Data moves over the bulk endpoints; the chip's own vendor requests for the line settings are
// not part of this stand-in, so the settings are only kept.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CH34xSerialDevice extends UsbSerialDevice {

    public CH34xSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }

    @Override
    protected void applySettings() {
    }
}
