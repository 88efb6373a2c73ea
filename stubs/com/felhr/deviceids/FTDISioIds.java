// Stand-in for com.felhr.deviceids.FTDISioIds of the felhr UsbSerial library (not served): the FTDI
// vendor/product ids this stand-in knows.
package com.felhr.deviceids;

import android.hardware.usb.UsbDevice;

public class FTDISioIds {
    /**
     * Holds far fewer ids than the library's FTDI table, so other real FTDI devices read as
     * unsupported.
     */
    private static final long[] IDS = {
            Ids.id(0x0403, 0x6001), Ids.id(0x0403, 0x6006), Ids.id(0x0403, 0x6010), Ids.id(0x0403, 0x6011),
            Ids.id(0x0403, 0x6012), Ids.id(0x0403, 0x6014), Ids.id(0x0403, 0x6015), Ids.id(0x0403, 0x6017),
            Ids.id(0x0403, 0xFAC1), Ids.id(0x0403, 0xFAC2), Ids.id(0x0403, 0xFAC3), Ids.id(0x0403, 0xFAC4),
            Ids.id(0x0403, 0xFAC5), Ids.id(0x0403, 0xFAC6), Ids.id(0x08AC, 0x1025), Ids.id(0x15D6, 0x0001)
    };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }

    public static boolean isDeviceSupported(UsbDevice device) {
        return isDeviceSupported(device.getVendorId(), device.getProductId());
    }
}
