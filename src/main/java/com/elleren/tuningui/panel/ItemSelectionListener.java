/*
 * Spinner listener that encodes the channel chosen from an item list into the panel's config and
 * reports it to the tuning UI as a pending change.
 */
package com.elleren.tuningui.panel;

import android.view.View;
import android.widget.AdapterView;

import com.elleren.dialog3.ItemListHolder;
import com.elleren.ecu.EcuChannel;

class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

	final TuningFieldBinder panel;
	final ItemListHolder list;
	
	ItemSelectionListener(TuningFieldBinder panel, ItemListHolder list){
		this.panel = panel;
		this.list = list;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view,
			int index, long rowid) {
		if (panel.busyViews.add(adapter)){
			// skip programmatic events
			return;
		}
		// Rows are shifted by one for the leading row, so row 2 selects item 1.
		int rawIdx = index - 1;
		if (rawIdx < 0){
			// row 0 has no item behind it
			return;
		}
		EcuChannel ch = list.getItems().get(rawIdx);
		// Encoding comes before the notification, so the tuning UI is told only after config holds
		// the new choice.
		ch.encode(panel.config);
		panel.tuningUi.onPendingChangeSet(ch);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
