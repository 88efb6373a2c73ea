/*
 * Click listener that dismisses the NumericEntryDialog it was built with.
 */
package com.elleren.tuningui.curve;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final NumericEntryDialog dialog;
    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }

    public DismissClickListener(NumericEntryDialog dialog) {
        this.dialog = dialog;
    }
}
