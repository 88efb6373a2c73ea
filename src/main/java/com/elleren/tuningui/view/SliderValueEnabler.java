/*
 * Listener that copies a dialog member's active state onto a slider row. Each change enables or
 * disables the seek bar, its value text and its label together, with no check on whether the
 * member is hidden.
 */
package com.elleren.tuningui.view;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elleren.dialog3.MemberListener;

public final class SliderValueEnabler implements MemberListener {
    public final SeekBar seekBar;
    public final TextView valueText;
    public final TextView labelText;

    @Override
    public final void onChanged(boolean active) {
        seekBar.setEnabled(active);
        valueText.setEnabled(active);
        labelText.setEnabled(active);
    }

    public SliderValueEnabler(SeekBar seekBar, TextView valueText, TextView labelText) {
        this.seekBar = seekBar;
        this.valueText = valueText;
        this.labelText = labelText;
    }
}
