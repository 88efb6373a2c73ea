/*
 * Reads and writes an enumerated setting held in a bit range of one controller value, mapping the
 * raw field to a list of labels. A Builder sets the bit range, an optional base value and the
 * labels, and build() pads or trims the label list so it has one entry per possible field value.
 * readIndex pulls the field out of page data and adds the base value. setLabelValue finds a
 * label's position and writes it back into the same bits without touching the others, then
 * notifies listeners. isSynced compares the index read from the current and the previous page
 * sets.
 */
package com.elleren.ecu.config;

import com.elleren.ecu.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitFieldValue extends ValueBase {
	private int lowBit;
	private int highBit;

    private ArrayList<String> labels;
    private int baseValue;

	private BitFieldValue(Controller ecu, String key, int page, String type, int offset) {
		super(ecu, key, page, type, offset);
	}

    /**
     * Extracts bits lowBit..highBit of the first element and returns that field plus baseValue.
     * Example: lowBit 2 and highBit 3 give a mask of 16 - 4 = 12, so raw 11 gives 11 & 12 = 8,
     * which shifted right by 2 is index 2. The labels must already be filled by build() so that
     * every possible index has an entry.
     */
    private long readIndex(byte data[][]) {
        long value = readValue(0, data);
        // 2 << highBit is 2^(highBit+1), so subtracting 1 << lowBit leaves ones in exactly bits
        // lowBit..highBit.
        long mask = 2 << highBit;
        long index = (value & (mask - (1 << lowBit))) >> lowBit;
        String label = labels.get((int) index);
        // Fall back to the first valid label when the stored index is INVALID
        if(label.equalsIgnoreCase("INVALID")) {
            // If every label is INVALID the loop finds nothing and the raw index is kept.
            for(int q = 0; q < labels.size(); q++) {
                label = labels.get(q);
                if(!label.equalsIgnoreCase("INVALID")) {
                    index = q;
                    break;
                }
            }
        }
        // The base value shifts the reported number, e.g. with "[0:1+1]" a raw field of 0 is
        // reported as 1.
        return index + baseValue;
    }

	@Override
	public long getRoundedValue() {
		return readIndex(ecu.getRtmPages());
	}

	public int getBaseValue() {
		return baseValue;
	}

    /**
     * Takes a value in reported, base-shifted terms like those from readIndex, and returns
     * "INVALID" instead of throwing for anything outside the label list.
     */
    public String getLabelFor(int index) {
        index -= baseValue;
        if (index < 0 || index >= labels.size()) {
            return "INVALID";
        }

        return labels.get(index);
    }

	public List<String> getLabels() {
		return labels;
	}

    /**
     * Matching ignores case and stops at the first hit. An unknown label writes nothing, but
     * listeners are still notified. count is the number of values the field can hold, e.g. 4 for
     * bits [2:3], and build() makes labels exactly that long.
     */
    public void setLabelValue(String label) {
        byte lValues[][] = ecu.getRtmPages();


        int count = (int) Math.round(Math.pow(2, highBit + 1 - lowBit));
        for (int q = 0; q < count; q++) {
            if (  // INVALID selects the first valid label
                   (label.equalsIgnoreCase("INVALID") && !labels.get(q).equalsIgnoreCase("INVALID"))
                || (!label.equalsIgnoreCase("INVALID") && labels.get(q).equalsIgnoreCase(label))
                )
            {
                long oldValue = readValue(0, lValues);
                long mask = 2 << highBit;
                // Clears only this field's bits so that neighbouring bits in the same element keep
                // their values before q is shifted in.
                oldValue &= ~(mask - (1 << lowBit));
                // Stores q, the raw position, not q + baseValue.
                writeValue(0, (q << lowBit) | oldValue, lValues);
                break;
            }
        }

        notifyListeners();
    }

	/**
	 * Call parseRange before build(), because fillLabels sizes the list from the bit range;
	 * without it both bits stay 0 and the field has two values.
	 */
	public static class Builder {
		/**
		 * Accepts "[low:high]" or "[low:high+base]"; find() takes the first such bracket anywhere
		 * in the string.
		 */
		static private final Pattern RANGE_PATTERN = Pattern
				.compile("\\[(\\d+):(\\d+)]|\\[(\\d+):(\\d+)\\+(\\d+)]");

		final private BitFieldValue target;

		public Builder(Controller ecu, String key, int page, String type, int offset) {
			this.target = new BitFieldValue(ecu, key, page, type, offset);
		}

		public BitFieldValue build() {
			fillLabels(target);
			return target;
		}

		public Builder parseRange(String bits) {
			Matcher matcher = RANGE_PATTERN.matcher(bits);
			// With no match, the bits and the base keep their default of zero.
			if (matcher.find()) {
				// start(1) is -1 when the first alternative did not match, which tells the two
				// forms apart.
				if (matcher.start(1) != -1) {
					target.lowBit = Integer.parseInt(matcher.group(1));
					target.highBit = Integer.parseInt(matcher.group(2));
                    target.baseValue = 0;
                } else {
					target.lowBit = Integer.parseInt(matcher.group(3));
					target.highBit = Integer.parseInt(matcher.group(4));
					target.baseValue = Integer.parseInt(matcher.group(5)); //group 5 is +0 in [0:1+0]
                }
			}
			return this;
		}

		public Builder setLabels(String[] labels) {
			target.labels = new ArrayList<String>(Arrays.asList(labels));
			return this;
		}
	}

	/**
	 * Produces exactly 2^(high-low+1) entries. Given labels are kept, with any casing of INVALID
	 * turned into upper case. Missing entries become their reported number, and given labels
	 * beyond the count are dropped. Example: "[0:1+5]" with labels {"Off","On"} gives Off, On, 7,
	 * 8.
	 */
	private static void fillLabels(BitFieldValue target) {
		ArrayList<String> realLabels = new ArrayList<String>();
		int count = (int) Math.round(Math.pow(2, target.highBit + 1 - target.lowBit));

		for (int q = 0; q < count; q++)
		{
			if(target.labels != null && target.labels.size() > q)
			{
				if(target.labels.get(q).equalsIgnoreCase("INVALID"))
				{
                    realLabels.add("INVALID");
                }
				else
					realLabels.add(target.labels.get(q));
			}
			else
			{
				realLabels.add(Integer.toString(target.baseValue + q));
			}
		}
		target.labels = realLabels;
    }

	@Override
	public float getValue() {
		return readIndex(ecu.getRtmPages());
	}

    @Override
    public float getValueAt(int x, int y) {
        return 0;
    }

	/**
	 * Both sides go through readIndex, so an INVALID raw index on either side is read as the first
	 * valid label.
	 */
	@Override
    public boolean isSynced() {
        return (float) getRoundedValue() == readIndex(ecu.getPreviousPages());
	}

	@Override
	public int getOffset(int index) {
		return offset;
	}
}
