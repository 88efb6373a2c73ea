/*
 * Adds no data of its own; it builds an IndicatorGauge from the shared component data and copies
 * only through the base constructor.
 */
package com.elleren.dashboard.persistence;

import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.button.IndicatorGauge;
import com.elleren.ecu.provider.ComponentContext;

public class IndicatorComponentModel extends ComponentModelBase {
	public IndicatorComponentModel() {
	}

	@Override
	public GaugeBase getComponent(ComponentContext context) {
		return new IndicatorGauge(this, context);
	}

	public IndicatorComponentModel(IndicatorComponentModel copy) {
		super(copy);
	}
}
