// Stand-in for com.felhr.usbserial.CP2102SerialDevice of the felhr UsbSerial library (not served): a Silicon Labs CP210x
// port. Data moves over the bulk endpoints; the chip's own vendor requests for the line settings are
// not part of this stand-in, so the settings are only kept.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CP2102SerialDevice extends UsbSerialDevice {

    public CP2102SerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }

    @Override
    protected void applySettings() {
    }
}
