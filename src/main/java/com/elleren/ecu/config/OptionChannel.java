/*
 * Maps a bit field, bits firstBit through lastBit of an int value, onto a list of option labels.
 * The field has 2^(lastBit+1-firstBit) entries, and any entry without a label falls back to the
 * number base plus its index. setValue looks a choice up in that same list and writes its index
 * into the field, leaving the other bits untouched.
 */
package com.elleren.ecu.config;

import java.util.ArrayList;
import java.util.List;

public class OptionChannel extends BaseChannel {
    private int base;
    private int firstBit;
    private String[] labels;
    private int lastBit;
    private int value;

    public OptionChannel(String elem) {
        super(elem);
    }

    @Override
    public float getValue() {
        return (float) Math.round(value);
    }

    public int getBase() {
        return base;
    }

    public List<String> getLabels() {
        // Bits 2 to 3 give 2^2 = 4 entries; with no labels and base 1 the list is "1" to "4".
        int size = (int) Math.round(Math.pow(2.0d, (double) ((lastBit + 1) - firstBit)));
        ArrayList<String> l = new ArrayList<String>();
        int i = 0;
        while (i < size) {
            if (labels == null || labels.length <= i) {
                l.add(Integer.toString(base + i));
            } else if (!labels[i].equalsIgnoreCase("INVALID")) {
                l.add(labels[i]);
            } else {
                l.add("INVALID");
            }
            i++;
        }
        return l;
    }

    public void setLastBit(int value) {
        lastBit = value;
    }

    public void setFirstBit(int bit) {
        firstBit = bit;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setValue(String v) {
        int size = (int) Math.round(Math.pow(2.0d, (double) ((lastBit + 1) - firstBit)));
        // If no entry matches, the value stays as it is and no listener is notified.
        for (int i = 0; i < size; i++) {
            if (labels == null || labels.length <= i) {
                if (Integer.toString(base + i).equals(v)) {
                    // Mask is (2<<lastBit)-(1<<firstBit): bits 2 to 3 give 16-4 = 12, so value 15
                    // with index 1 becomes (15 & ~12) | 4 = 7.
                    value = (value & (~((2 << lastBit) - (1 << firstBit)))) | (i << firstBit);
                    notifyListeners();
                    return;
                }
            } else if (labels[i].equalsIgnoreCase(v)) {
                value = (value & (~((2 << lastBit) - (1 << firstBit)))) | (i << firstBit);
                notifyListeners();
                return;
            }
        }
    }
}
