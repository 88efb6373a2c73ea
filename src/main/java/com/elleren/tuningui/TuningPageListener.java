package com.elleren.tuningui;

/**
 * Registered with TuningActivity. Every listener gets each burn, undo and refresh together.
 */
public interface TuningPageListener {
	/**
	 * Burn the changes to the ECU
	 */
	void burn();

	/**
	 * Refresh the view, reloading data from the data source
	 */
	void refresh();

	/**
	 * Revert to the version of the data at the last refresh
	 */
	void undo();

	/**
	 * The page has changed and the new page is visible to the user
	 */
	void onSelectionChanged();
}
