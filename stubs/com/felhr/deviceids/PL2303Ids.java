// Stand-in for com.felhr.deviceids.PL2303Ids of the felhr UsbSerial library (not served): the
// Prolific PL2303 vendor/product ids this stand-in knows.
package com.felhr.deviceids;

public class PL2303Ids {
    private static final long[] IDS = {
            Ids.id(0x067B, 0x2303), Ids.id(0x067B, 0x04BB), Ids.id(0x067B, 0xAAA2), Ids.id(0x067B, 0x23A3),
            Ids.id(0x067B, 0x23C3), Ids.id(0x067B, 0x23D3)
    };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
