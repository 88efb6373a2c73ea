/*
 * Spinner listener that turns a user's row choice into the active key of the source's ECU table,
 * using the key order of the source's option map.
 */
package com.elleren.tuningui.panel;

import android.view.View;
import android.widget.AdapterView;

import com.elleren.dialog3.EcuRefItem;

import java.util.ArrayList;

class ComboSelectionListener implements AdapterView.OnItemSelectedListener {
	final TuningFieldBinder panel;
	final EcuRefItem keyedSource;
	
	ComboSelectionListener (TuningFieldBinder panel, EcuRefItem keyedSource){
		this.panel = panel;
		this.keyedSource = keyedSource;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view,
			int index, long rowid) {
		// When add reports the adapter as new, the event is taken as the one fired by setup and
		// dropped; later events pass.
		if (panel.busyViews.add(adapter)){
			// skip programmatic events
			return;
		}
		// The map's iteration order must match the spinner's row order for the index mapping
		// below.
		ArrayList<String> keys = new ArrayList<String>(keyedSource.getOptions().keySet());
		if (keys.size() != 1 && index == 0){
			// row 0 is the placeholder, with no key behind it
			return;
		}
		// With several keys row 0 is a placeholder, so row 3 maps to keys.get(2); a single key has
		// no placeholder and row 0 maps to it.
		String key = keys.size() == 1? keys.get(index) : keys.get(index-1);
		keyedSource.getEcuTable().setActiveKey(key);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
