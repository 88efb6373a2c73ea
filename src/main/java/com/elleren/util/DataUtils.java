/*
 * Decodes and encodes integers of the element's data type in byte buffers with the chosen byte
 * order, and runs helpers over lists of labels. It also looks up controller variables under a
 * plain key or a suffixed key. The read methods return values widened to int or long. The write
 * methods store only the low bytes that the type or size covers.
 */
package com.elleren.util;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.RangedChannel;

import java.util.Iterator;
import java.util.List;

public class DataUtils {

    /**
     * The offset is used as given, with no stride or clamping, and any type without a case returns
     * 0.
     */
    public static int readValue(final byte[] data, final boolean bigEndian, final int offset, final DataElement.DataType dataType) {
        switch (dataType) {
            case U08:
                return (int) data[offset] & 0x000000FF;
            case U16:
                // Example: bytes 0x12, 0x34 give 0x1234 (4660) big-endian and 0x3412
                // little-endian.
                int value = bigEndian ? (((int) data[offset + 1] & 0x000000FF) | (((int) data[offset] & 0x000000FF) << 8)) : ((((int) data[offset] & 0x000000FF) | (((int) data[offset + 1] & 0x000000FF) << 8)));
                return value;
            case S16:
                // The high byte is not masked, so its sign carries. Big-endian 0xFF, 0xFE gives
                // -2.
                value = bigEndian ? (((int) data[offset + 1] & 0x000000FF) | (((int) data[offset]) << 8)) : ((((int) data[offset] & 0x000000FF) | (((int) data[offset + 1]) << 8)));
                return value;
            case S08:
                // The byte is sign-extended when widened to int, so 0xFE returns -2.
                return (int) data[offset] & 0xFFFFFFFF;
            default:
                return 0;
        }
    }

    /**
     * Counts the entries other than "INVALID" among the first length items, then subtracts bits.
     * Example: length 4 over [A, INVALID, B, C, D] with bits 1 counts A, B, C and returns 2. A
     * negative length never reaches zero, so every item is counted.
     */
    public static int countValidItems(int length, List<String> items, int bits) {

        int validItemCount = 0;

        Iterator textLabelIterator = items.iterator();
        while (textLabelIterator.hasNext() && length != 0) {
            String textLabel = (String) textLabelIterator.next();
            length--;
            if (!textLabel.equals("INVALID")) {
                validItemCount++;
            }
        }

        validItemCount -= bits;

        return validItemCount;
    }

    /**
     * Uses "divider" if that variable exists, otherwise "divider" plus the suffix. The result is
     * null if neither is found, and a variable of another type fails the cast.
     */
    public static RangedChannel getDivider(final Controller config, final String divider) {
        String alternateKey = "divider";
        if (config.findVariable(alternateKey) == null) {
            alternateKey = "divider" + divider;
        }
        return (RangedChannel) config.findVariable(alternateKey);
    }

    public static BitFieldValue getAlternate(final Controller config, final String alternate) {
        String alternateKey = "alternate";
        if (config.findVariable(alternateKey) == null) {
            alternateKey = "alternate" + alternate;
        }
        return (BitFieldValue) config.findVariable(alternateKey);
    }

    /**
     * Returns the position of the first equal item plus offset, or -1 when there is none. Example:
     * "B" in [A, B] with offset 10 gives 11.
     */
    public static int findIndexWithOffset(String itemToSearch, final List<String> validItems, int offset) {
        int index = 0;
        boolean found = false;
        for (String validItem : validItems) {
            if (validItem.equals(itemToSearch)) {
                found = true;
                break;
            }
            index++;
        }
        if (found) {
            return index + offset;
        }
        return -1;
    }

    public static BitFieldValue getNCylinders(final Controller config, final String nCylinders) {
        String alternateKey = "nCylinders";
        if (config.findVariable(alternateKey) == null) {
            alternateKey = "nCylinders" + nCylinders;
        }
        return (BitFieldValue) config.findVariable(alternateKey);
    }

    public static long readLongValue(int arrayIndex, final byte[] data, final DataElement.DataType dataType, int offset, final boolean bigEndian) {

        // The array index steps by the type's size. Example: offset 100, index 3 and size 2 read
        // from 106.
        offset += arrayIndex * dataType.getSize();
        // only single-byte reads are clamped to the end of the buffer
        int clampedOffset = Math.min(offset, data.length - 1);
        switch (dataType) {
            case U08:
                return data[clampedOffset] & 0xFF;
            case U16:
                int value = bigEndian ? ((data[offset + 1] & 0xFF) | ((data[offset] & 0xFF) << 8)) : ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
                return value;
            case S16:
                value = bigEndian ? (((data[offset + 1] & 0xFF) | (data[offset]) << 8)) : ((data[offset] & 0xFF) | (data[offset + 1] << 8));
                return value;
            case S08:
                return data[clampedOffset];
            case S32:
            case U32:
                // Both 32-bit types are assembled in an int, and U32 is then read unsigned. For
                // example, big-endian bytes 0x01,0x02,0x03,0x04 give 0x01020304.
                value = bigEndian ? ((data[offset + 3] & 0xFF) | ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24)) : (((data[offset + 3] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF));
                return dataType == DataElement.DataType.U32 ? value & 0xFFFFFFFFL : value;
            default:
                return 0;
        }
    }

    /**
     * Writes the low size bytes of value. Example: 0x1234 with size 2 writes 0x12, 0x34 big-endian
     * and 0x34, 0x12 little-endian.
     */
    public static void writeInt(int value, final byte[] data, int offset, int size, final Controller config) {
        if (config.isBigEndian()) {
            for (int count = 0; count < size; ++count) {
                data[offset + count] = (byte) (value >>> (size - 1 - count) * 8);
            }
        } else {
            for (int count = 0; count < size; ++count) {
                data[offset + count] = (byte) (value >>> count * 8);
            }
        }
    }

    /**
     * Writes into the buffer for the given page at the same stride as readLongValue. Types without
     * a case leave the buffer unchanged. Example: U16 0x0102 big-endian writes 0x01, 0x02.
     */
    public static void writeLongValue(int arrayIndex, long longValue, final byte[][] data, final DataElement.DataType dataType, final int page, int offset, final boolean bigEndian) {
        offset += arrayIndex * dataType.getSize();
        switch (dataType) {
            case U08:
                data[page][offset] = (byte) longValue;
                break;
            case U16:
            case S16:
                if (bigEndian) {
                    data[page][offset + 1] = (byte) longValue;
                    data[page][offset] = (byte) (longValue >> 8);
                } else {
                    data[page][offset] = (byte) longValue;
                    data[page][offset + 1] = (byte) (longValue >> 8);
                }
                break;
            case S08:
                data[page][offset] = (byte) longValue;
                break;
            case S32:
            case U32:
                if (bigEndian) {
                    data[page][offset + 3] = (byte) (longValue >> 0);
                    data[page][offset + 2] = (byte) (longValue >> 8);
                    data[page][offset + 1] = (byte) (longValue >> 16);
                    data[page][offset + 0] = (byte) (longValue >> 24);
                } else {
                    data[page][offset + 3] = (byte) (longValue >> 24);
                    data[page][offset + 2] = (byte) (longValue >> 16);
                    data[page][offset + 1] = (byte) (longValue >> 8);
                    data[page][offset + 0] = (byte) (longValue >> 0);
                }
                break;
        }
    }

}
