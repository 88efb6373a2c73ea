package com.elleren.tuningui.view;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elleren.dialog3.MemberListener;

/**
 * Keeps the slider, its value text and its label enabled or disabled together as the member's
 * active state changes.
 */
public final class SliderValueEnabler implements MemberListener {
    public final SeekBar seekBar;
    public final TextView valueText;
    public final TextView labelText;

    @Override
    public final void onChanged(boolean active) {
        SeekBar anon = this.seekBar;
        TextView anon1 = this.valueText;
        TextView anon2 = this.labelText;
        anon.setEnabled(active);
        anon1.setEnabled(active);
        anon2.setEnabled(active);
    }

    public SliderValueEnabler(SeekBar seekBar, TextView valueText, TextView labelText) {
        this.seekBar = seekBar;
        this.valueText = valueText;
        this.labelText = labelText;
    }
}
