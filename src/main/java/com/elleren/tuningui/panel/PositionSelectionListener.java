/*
 * Spinner listener tied to a dropdown member; after dropping the first event for each adapter it
 * queries the selected position and writes nothing to the ECU or to the panel.
 */
package com.elleren.tuningui.panel;

import android.view.View;
import android.widget.AdapterView;

import com.elleren.dialog3.DropdownMember;

class PositionSelectionListener implements AdapterView.OnItemSelectedListener {
	final TuningFieldBinder panel;
	final DropdownMember adapterSource;

	PositionSelectionListener(TuningFieldBinder panel, DropdownMember source) {
		this.panel = panel;
		this.adapterSource = source;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view,
			int index, long rowid) {
		if (panel.busyViews.add(adapter)){
			// skip programmatic events
			return;
		}
		adapter.getSelectedItemPosition();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
