/*
 * Click listener that forwards a click on some view to a spinner, opening the spinner only while
 * it is enabled, so a disabled spinner ignores it.
 */
package com.elleren.tuningui.panel;

import android.view.View;
import android.widget.Spinner;

public final class SpinnerClickListener implements View.OnClickListener {
    public final Spinner spinner;

    @Override
    public final void onClick(View unused) {
        Spinner spinner = this.spinner;
        if (spinner.isEnabled()) {
            spinner.performClick();
        }

    }

    public SpinnerClickListener(Spinner spinner) {
        this.spinner = spinner;
    }
}
