/*
 * Decodes one bit field from a raw controller data block. The constructor turns a bit range into a
 * start bit and a mask. setFromBytes reads the field's word at its offset in the controller's byte
 * order, then masks and shifts it. When the decoded number changes, observers are notified and the
 * listeners are queued on the controller. The getters report the value unscaled, from zero up to
 * the field's largest value.
 */
package com.elleren.ecu.config;

import com.elleren.ecu.Controller;
import com.elleren.util.DataUtils;

public class BitChannel extends NumericChannel {
    private int value;
    private final int startBit;
    private final int mask;
    private final Controller context;

    public BitChannel(Controller ecu, String name, String type, int offset, String bits, int order) {
        super(name);
        DataElement.BitRange bitRange = DataElement.parseBitRange(bits);
        startBit = bitRange.startBit;
        mask = bitRange.mask;
        context = ecu;
        this.type = DataElement.parseDataType(type);
        this.offset = offset;
        setIndex(order);
    }

    @Override
    public int getSize() {
        return type.getSize();
    }

    @Override
    public float getValue() {
        return (float) value;
    }

    @Override
    public float getValueAt(int pos, int idx) {
        return (float) value;
    }

    @Override
    public float getMaximum() {
        // Largest value the field can hold: mask 0x1C with start bit 2 gives 0x1C >> 2 = 7.
        return (float) (mask >> startBit);
    }

    @Override
    public void setFromBytes(byte[] bytes) {
        // Example: raw 0xB6 masked by 0x1C is 0x14, and shifting right by 2 gives 5.
        int v = (DataUtils.readValue(bytes, context.isBigEndian(), offset, type) & mask) >> startBit;
        // Unchanged values skip notification, so listeners only hear of real changes.
        if (v != value) {
            synchronized (this) {
                value = v;
            }
            notifyObservers();
            context.addPendingUpdates(getListeners());
        }
    }

    @Override
    public float getMinimum() {
        return 0.0f;
    }

    @Override
    public float getScale() {
        return 1.0f;
    }

    @Override
    public float getOffset() {
        return 0.0f;
    }
}
