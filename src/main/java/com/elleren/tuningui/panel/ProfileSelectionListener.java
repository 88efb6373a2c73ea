/*
 * Spinner listener that applies a preset: each named value of the chosen child is written into the
 * matching config variable, the write is reported, and that variable's page is flagged as changed.
 */
package com.elleren.tuningui.panel;

import android.view.View;
import android.widget.AdapterView;

import com.elleren.dialog3.ListItem;
import com.elleren.ecu.ScalarMap;
import com.elleren.ecu.config.RangedChannel;

import java.util.Map;

class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
	final TuningFieldBinder panel;
	final ListItem presetSource;
	
	ProfileSelectionListener (TuningFieldBinder panel, ListItem presetSource){
		this.panel = panel;
		this.presetSource = presetSource;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (panel.busyViews.add(parent)){
			// skip programmatic events
			return;
		}
		// The position indexes the children directly, with no placeholder row.
		ScalarMap selectedProfile = presetSource.getChildren().get(position);
		for(Map.Entry<String, Float> entry: selectedProfile.getValues().entrySet()){
			String variableName = entry.getKey();
			RangedChannel channel = (RangedChannel)panel.config.findVariable(variableName);
			// Names missing from the config are skipped; a variable that is found must be a
			// RangedChannel for the cast.
			if (channel == null){
				continue;
			}
			// Only index 0 of each channel is written.
			channel.setValue(0, entry.getValue());
			panel.tuningUi.onValueWritten(channel);
			panel.tuningUi.onPageChangedAndNotify(channel.getPage());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
