// Stand-in for com.felhr.deviceids.CH34xIds of the felhr UsbSerial library (not served): the WCH
// CH34x vendor/product ids this stand-in knows.
package com.felhr.deviceids;

public class CH34xIds {
    private static final long[] IDS = {
            Ids.id(0x1A86, 0x7523), Ids.id(0x1A86, 0x7522), Ids.id(0x1A86, 0x5523), Ids.id(0x4348, 0x5523)
    };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return Ids.contains(IDS, vendorId, productId);
    }
}
