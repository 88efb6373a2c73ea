/*
 * Seek bar listener that maps the bar's progress, as a percentage, onto a channel's
 * minimum-to-maximum range, writes the result into index 0 and shows it formatted. Dragging
 * updates value and text on each step; only releasing the bar reports the write to the tuning UI.
 */
package com.elleren.tuningui.panel;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elleren.ecu.config.RangedChannel;
import com.elleren.util.ColorGradient;

class SeekBarValueListener implements SeekBar.OnSeekBarChangeListener {

	final TuningFieldBinder panel;
	final RangedChannel value;
	final TextView display;
	
	SeekBarValueListener(TuningFieldBinder panel, RangedChannel value, TextView display){
		this.panel = panel;
		this.value = value;
		this.display = display;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is read from the bar and fromUser is not checked, so changes made in code also
		// write the channel.
		int percentValue = seekBar.getProgress();
		float newValue = ColorGradient.scaleFromPercent(percentValue,
				value.getMinimum(), value.getMaximum());
		value.setValue(0, newValue);
		display.setText(value.formatCurrent());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int percentValue = seekBar.getProgress();
		float newValue = ColorGradient.scaleFromPercent(percentValue,
				value.getMinimum(), value.getMaximum());
		value.setValue(0, newValue);
		display.setText(value.formatCurrent());
		// Reporting only here tells the tuning UI once per drag rather than once per step.
		panel.tuningUi.onValueWritten(value);
	}
}
