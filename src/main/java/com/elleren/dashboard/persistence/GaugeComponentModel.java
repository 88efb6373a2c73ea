/*
 * Holds the value range and the warning and danger bands of a circular gauge, and builds a
 * CircularGauge from them with the component context.
 */
package com.elleren.dashboard.persistence;

import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.button.CircularGauge;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.ecu.provider.ComponentContext;

public class GaugeComponentModel extends ComponentModelBase {
	/**
	 * Boxed so that a bound never set stays null and can be told apart from zero; the getters
	 * return null in that case.
	 */
	private Float lowerLimit;
	private Float higerLimit;
	private Float dangerLo;
	private Float dangerHi;
	private Float warnLo;
	private Float warnHi;

	public GaugeComponentModel() {
	}

	public Float getDangerHi() {
		return dangerHi;
	}

	public Float getDangerLo() {
		return dangerLo;
	}

	public Float getHigerLimit() {
		return higerLimit;
	}

	public Float getLowerLimit() {
		return lowerLimit;
	}

	public Float getWarnHi() {
		return warnHi;
	}

	public Float getWarnLo() {
		return warnLo;
	}

	/**
	 * The setters take primitive floats, so once set a bound cannot be put back to null through
	 * them.
	 */
	public void setDangerHi(float dangerHi) {
		this.dangerHi = dangerHi;
	}

	public void setDangerLo(float dangerLo) {
		this.dangerLo = dangerLo;
	}

	public void setHigerLimit(float higerLimit) {
		this.higerLimit = higerLimit;
	}

	public void setLowerLimit(float lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public void setWarnHi(float warnHi) {
		this.warnHi = warnHi;
	}

	public void setWarnLo(float warnLo) {
		this.warnLo = warnLo;
	}

	@Override
	public GaugeBase getComponent(ComponentContext context) throws DashboardException {
		return new CircularGauge(this, context);
	}

	public GaugeComponentModel(GaugeComponentModel copy) {
		super(copy);
		// Float values are immutable, so sharing them with the original is enough for an
		// independent copy.
		lowerLimit = copy.lowerLimit;
		higerLimit = copy.higerLimit;
		dangerLo = copy.dangerLo;
		dangerHi = copy.dangerHi;
		warnLo = copy.warnLo;
		warnHi = copy.warnHi;
	}
}
