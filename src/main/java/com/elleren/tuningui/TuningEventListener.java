package com.elleren.tuningui;

import com.elleren.ecu.EcuChannel;
import com.elleren.ecu.KeyValue;
import com.elleren.ecu.config.ValueBase;
import com.elleren.tuningui.panel.TuningFieldBinder;

/**
 * Callbacks from tuning panels to their host, which turns them into dialogs and ECU commands.
 */
public interface TuningEventListener {
	/**
	 * Show the numeric widget to allow the user to edit the field
	 * 
	 * @param voltsTableBinder
	 * @param title
	 * @param initialValue
	 */
	void showNumericEntry(TuningFieldBinder voltsTableBinder, String title,
			String initialValue);

	/**
	 * Callback when the page changes
	 * 
	 * @param i
	 *            0-based index of the page
	 */
	void onPageSelected(int i);

	/**
	 * The result comes back through onCalibrate, applied to this binder.
	 */
	void showTpsEntry(TuningFieldBinder tpsAnalogTableBinder, String adcField);

	void sendValueRequest(KeyValue initialValue);

	void onValueWritten(ValueBase changedValue);

	/**
	 * The change is held and sent at the next burn or page change, not at once.
	 */
	void onPendingChangeSet(EcuChannel wbAfrChannel);

	/**
	 * The given page became the current page; listeners are told
	 * 
	 * @param position
	 *            current page
	 */
	void onPageChangedAndNotify(int position);

	void showCaltrigDialog(TuningFieldBinder deftrigMainTableBinder,
			String deftrigDescription, String deftrigGraphData);

	/**
	 * Show an error to indicate that number of squirts is invalid
	 * 
	 * @param errorMessage
	 */
	void showInvalidSquirtsError(String errorMessage);
}
