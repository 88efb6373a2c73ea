/*
 * Adds a trend-line colour to the shared component data and builds a HistogramGauge from the model
 * and the context.
 */
package com.elleren.dashboard.persistence;

import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.button.HistogramGauge;
import com.elleren.ecu.provider.ComponentContext;

public class HistogramComponentModel extends ComponentModelBase {
	private int trendLineColour;

	public HistogramComponentModel() {
	}

	@Override
	public GaugeBase getComponent(ComponentContext context) throws DashboardException {
		return new HistogramGauge(this, context);
	}

	public int getTrendLineColour() {
		return trendLineColour;
	}

	public void setTrendLineColour(int trendLineColour) {
		this.trendLineColour = trendLineColour;
	}

	public HistogramComponentModel(HistogramComponentModel copy) {
		super(copy);
		// The colour is a plain int, copied by value, while the base constructor offsets the
		// copy's position.
		trendLineColour = copy.trendLineColour;
	}
}
