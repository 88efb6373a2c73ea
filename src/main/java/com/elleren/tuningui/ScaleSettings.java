package com.elleren.tuningui;

import java.util.ArrayList;

/**
 * Singleton holding the scale and step settings of the tuning table
 * 
 */
public enum ScaleSettings {

	// Singleton
	INSTANCE;

	/**
	 * Both indexes select from five-entry lists, so valid values are 0 to 4. No setter checks the
	 * range.
	 */
	private int multiplierIndex;

	private int stepIndex;

	private boolean stepMode;

	/**
	 * Apply the selected multiplier to scale the input value
	 * 
	 * @param fieldName
	 * @param value
	 * @return
	 */
	public double scaleValue(String fieldName, double value) {
		// Picks one entry of scaleSteps; fieldName is unused. With multiplierIndex 2 and value
		// 1.5, the result is 15.0.
		ArrayList<Double> scaleValues = scaleSteps(value);
		return scaleValues.get(multiplierIndex);
	}

	/**
	 * @return the multiplierIndex
	 */
	public int getMultiplierIndex() {
		return multiplierIndex;
	}

	/**
	 * @return The range of zoom steps to present to the user.
	 */
	public ArrayList<Integer> getMultiplierSteps() {
		ArrayList<Integer> scaleValues = new ArrayList<Integer>();

		scaleValues.add(1);
		scaleValues.add(5);
		scaleValues.add(10);
		scaleValues.add(20);
		scaleValues.add(50);

		return scaleValues;
	}

	/**
	 * @param field
	 *            Unused
	 * @return
	 */
	public float getStepFactor(String field) {
		// The multiplier steps read as percentages. A stepIndex of 3 gives 20 / 100 = 0.2.
		return getMultiplierSteps().get(stepIndex) / 100f;
	}

	/**
	 * @return the stepIndex
	 */
	public int getStepIndex() {
		return stepIndex;
	}

	/**
	 * @return the stepMode
	 */
	public boolean isStepMode() {
		return stepMode;
	}

	/**
	 * Offer a set of values which represent the value range above the input
	 * value which the user may wish to present
	 * 
	 * @param value
	 *            the base of the range
	 * @return a list of steps representing the range
	 */
	public ArrayList<Double> scaleSteps(double value) {
		ArrayList<Double> scaleValues = new ArrayList<Double>();

		scaleValues.add(value);
		scaleValues.add(value * 5);
		scaleValues.add(value * 10);
		scaleValues.add(value * 20);
		scaleValues.add(value * 50);

		return scaleValues;
	}

	/**
	 * @param dataField
	 *            Unused
	 * @param multiplierIndex
	 *            the multiplierIndex to set
	 */
	public void setMultiplierIndex(String dataField, int multiplierIndex) {
		// Choosing a multiplier turns step mode off, and choosing a step turns it on. The last
		// setter called decides the mode.
		this.multiplierIndex = multiplierIndex;
		this.stepMode = false;
	}

	/**
	 * @param dataField
	 *            Unused
	 * @param stepIndex
	 *            the stepIndex to set
	 */
	public void setStepIndex(String dataField, int stepIndex) {
		this.stepIndex = stepIndex;
		this.stepMode = true;
	}
}
