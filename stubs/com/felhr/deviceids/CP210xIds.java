// Stand-in for com.felhr.deviceids.CP210xIds of the felhr UsbSerial library (not served): the Silicon
// Labs CP210x vendor/product ids this stand-in knows.
package com.felhr.deviceids;

public class CP210xIds {
    private static final long[] IDS = {
            Ids.id(0x10C4, 0xEA60), Ids.id(0x10C4, 0xEA61), Ids.id(0x10C4, 0xEA70), Ids.id(0x10C4, 0xEA71),
            Ids.id(0x10C4, 0xEA80)
    };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
