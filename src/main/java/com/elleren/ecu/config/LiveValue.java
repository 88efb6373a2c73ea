/*
 * Channel whose value is a compiled expression evaluated on refresh, caching the latest result and
 * its observed minimum and maximum.
 */
package com.elleren.ecu.config;

import com.elleren.ecu.Controller;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.ExpressionEvaluator;

import java.util.List;

public class LiveValue extends DataElement {

	private final ExpressionEvaluator source;
	private final RangeTracker stats = new RangeTracker();
	private float value;

	public LiveValue(Controller ecu, String key, String expression, int index) {
		super(key);
		// The expression is compiled against this element, which is passed as the third argument.
		this.source = new ExpressionBuilder().compile(expression, ecu, this);
		setIndex(index);
		stats.reset();
	}
	
    @Override
	public float getMin() {
		return stats.getMin();
	}
	
    @Override
	public float getMax() {
		return stats.getMax();
	}
	
    @Override
	public synchronized float getValue() {
		return value;
	}
	
    @Override
    public float getValueAt(int row, int col) {
        return getValue();
    }

	/**
	 * Re-evaluates under the lock. On a change it stores the value, notifies observers, updates
	 * min/max and returns this element's listeners so the caller can refresh them; on no change it
	 * returns null. Observers run while the lock is held.
	 */
	public List<LiveValue> refresh() {
		List<LiveValue> updated = null;

		synchronized (this) {
			final float newValue = source.evaluateFloat();
			if (value != newValue) {
				value = newValue;
				notifyObservers();
				stats.update(value);
				updated = getListeners();
			}
		}
		
		return updated;
	}

}
