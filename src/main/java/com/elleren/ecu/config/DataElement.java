/*
 * Base for named values that can be ordered and watched. It maps type names to fixed-width data
 * types and parses bit-range strings into a start, an end and a mask. It keeps two kinds of
 * subscribers: strongly held LiveValue listeners, refreshed by notifyListeners, and weakly held
 * ChangeListener observers, called by notifyObservers. Subclasses supply getValue and may override
 * the size, range and cell accessors, which return 0 here.
 */
package com.elleren.ecu.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DataElement extends Trackable {

    /**
     * Sort position used by IndexComparator; 0 until setIndex is called.
     */
    private int index;

	public final String name;
	public enum DataType {
		U08 { public int getSize() { return 1; } },
		U16 { public int getSize() { return 2; } },
		U32 { public int getSize() { return 4; } },
		S08 { public int getSize() { return 1; } },
		S16 { public int getSize() { return 2; } },
		S32 { public int getSize() { return 4; } };

		public abstract int getSize();
	};

	/**
	 * Held strongly, so a LiveValue added here stays reachable as long as this element is.
	 */
	private final ArrayList<LiveValue> listeners = new ArrayList<LiveValue>();
	/**
	 * Created on the first addObserver call; weak references let observers be collected without a
	 * call to removeObserver.
	 */
	private ArrayList<WeakReference<ChangeListener>> observers = null;

	static class BitRange {
		int startBit;
		int endBit;
		int mask;
	}

    private static final Pattern RANGE_PATTERN = Pattern.compile("\\[(\\d+):(\\d+)]|\\[(\\d+):(\\d+)\\+(\\d+)]");

	/**
	 * Takes the same two forms as the bit-field builder, but the "+base" part is parsed and
	 * discarded; with no match every field stays 0. Example: "[2:3]" gives mask (2<<3) - (1<<2) =
	 * 16 - 4 = 12.
	 */
	static BitRange parseBitRange(String bits) {
		final Matcher matcher = RANGE_PATTERN.matcher(bits);
		BitRange bitRange = new BitRange();
		if (matcher.find()) {
			if (matcher.start(1) != -1) {
				bitRange.startBit = Integer.parseInt(matcher.group(1));
				bitRange.endBit = Integer.parseInt(matcher.group(2));
			} else {
				bitRange.startBit = Integer.parseInt(matcher.group(3));
				bitRange.endBit = Integer.parseInt(matcher.group(4));
				// group 5 is +0 in [0:1+0]
				Integer.parseInt(matcher.group(5));
			}
			bitRange.mask = (2 << bitRange.endBit) - (1 << bitRange.startBit);
		}
		return bitRange;
	}

	/**
	 * Case-insensitive, and accepts both the one-digit and two-digit 8-bit names; any unrecognised
	 * name falls back to U08, while a null type throws from equalsIgnoreCase.
	 */
	static DataType parseDataType(String type) {
		final DataType defaultType = DataType.U08;
		if (type.equalsIgnoreCase("U8")) {
			return defaultType;
		} else if (type.equalsIgnoreCase("U08")) {
			return defaultType;
		} else if (type.equalsIgnoreCase("U16")) {
			return DataType.U16;
		} else if (type.equalsIgnoreCase("U32")) {
			return DataType.U32;
		} else if (type.equalsIgnoreCase("S8")) {
			return DataType.S08;
		} else if (type.equalsIgnoreCase("S08")) {
			return DataType.S08;
		} else if (type.equalsIgnoreCase("S16")) {
			return DataType.S16;
		} else if (type.equalsIgnoreCase("S32")) {
			return DataType.S32;
		}
		return defaultType;
	}
	
	public DataElement(String key) {
		this.name = key;
	}
	
	public void addListener(LiveValue liveValue) {
		// Duplicates by equals are ignored; trimToSize keeps the backing array at the list's
		// length.
		if (!listeners.contains(liveValue)) {
			this.listeners.add(liveValue);
			this.listeners.trimToSize();
		}
	}
	
	public void addObserver(ChangeListener observer) {
		if (observers == null)
			observers = new ArrayList<WeakReference<ChangeListener>>(3);
		
		// The same observer can be added twice, and onChanged then runs once per entry.
		observers.add(new WeakReference<ChangeListener>(observer));
		
		// Drop observers that have been garbage collected
		final Iterator<WeakReference<ChangeListener>> observerIterator = observers.iterator();
		while (observerIterator.hasNext()) {
			if (observerIterator.next().get() == null)
				observerIterator.remove();
		}
	}
	
    public List<LiveValue> getListeners() {
        return listeners;
    }

    public int getSize() {
        return 0;
    }

    public abstract float getValue();

    public float getMin() {
        return 0;
	}
	
    public float getMax() {
        return 0;
    }
	
    public float getValueAt(int row, int col) {
        return 0;
    }
	
    /**
     * Skips cleared references but does not remove them; they are pruned only in addObserver and
     * removeObserver.
     */
    void notifyObservers() {
        if (observers != null)
            for (WeakReference<ChangeListener> observer : observers) {
                final ChangeListener changeListener = observer.get();
                if (changeListener != null)
                    changeListener.onChanged();
            }
    }
	
    public void removeObserver(ChangeListener observer) {
        if (observers != null) {
            Iterator<WeakReference<ChangeListener>> iterator = observers.iterator();
            while (iterator.hasNext()) {
                WeakReference<ChangeListener> element = iterator.next();
                // Compares by identity and removes every entry for this observer.
                if (element.get() == observer)
                    iterator.remove();
            }
		}
	}

    public void setIndex(int index) {
        this.index = index;
    }

	public int getIndex() {
		return index;
	}

	/**
	 * Calls refresh on each LiveValue and ignores the lists it returns.
	 */
	void notifyListeners() {
		if (listeners == null || listeners.size() <= 0)
			return;
		
		for (LiveValue listener : listeners) {
			listener.refresh();
		}
	}
}
