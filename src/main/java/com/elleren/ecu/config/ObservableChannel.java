/*
 * Holds a double value pushed in by setValue and passes each change to weakly held LiveValue
 * gauges and to observers. A RangeTracker records the smallest and largest values seen since
 * construction. Weak references let gauges be garbage collected without unregistering. Collected
 * ones are dropped during the next setValue.
 */
package com.elleren.ecu.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservableChannel extends DataElement {
    private double value;
    private final RangeTracker tracker = new RangeTracker();
    protected List<WeakReference<LiveValue>> weakListeners = new ArrayList<>();

    public ObservableChannel(String elem) {
        super(elem);
        tracker.reset();
    }

    /**
     * Registration is by identity, so adding the same gauge twice keeps only one reference.
     */
    @Override
    public void addListener(LiveValue lv) {
        for (WeakReference<LiveValue> ref : weakListeners) {
            if (ref != null && ref.get() == lv) {
                return;
            }
        }
        weakListeners.add(new WeakReference<>(lv));
    }

    @Override
    public float getMin() {
        return tracker.getMin();
    }

    @Override
    public float getMax() {
        return tracker.getMax();
    }

    @Override
    public float getValue() {
        return (float) value;
    }

    @Override
    public float getValueAt(int pos, int subscript) {
        return (float) value;
    }

    public double getDoubleValue() {
        return value;
    }

    public void setValue(double newVal) {
        value = newVal;
        // refresh live listeners and drop those that were collected
        Iterator<WeakReference<LiveValue>> iterator = weakListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<LiveValue> ref = iterator.next();
            LiveValue gauge = ref != null ? ref.get() : null;
            if (gauge == null) {
                iterator.remove();
            } else {
                gauge.refresh();
            }
        }
        // Observers run before the tracker updates, so during notification getMin and getMax still
        // reflect the earlier values.
        notifyObservers();
        tracker.update((float) value);
    }
}
