// Part of the stand-in for the felhr UsbSerial library (not served): vendor/product id lookup shared
// by the id tables.
package com.felhr.deviceids;

final class Ids {
    private Ids() {
    }

    static long id(int vendorId, int productId) {
        return ((long) vendorId << 16) | (productId & 0xFFFF);
    }

    static boolean contains(long[] ids, int vendorId, int productId) {
        long wanted = id(vendorId, productId);
        for (long id : ids) {
            if (id == wanted) {
                return true;
            }
        }
        return false;
    }
}
