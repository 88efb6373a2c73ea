/*
 * Click listener that builds a new required fuel dialog on each click, sets a PickerCallback for
 * the owning fuel panel as its listener, then shows it.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.dialog.RequiredFuelDialog;

public final class ShowPickerClickListener implements View.OnClickListener {
    public final ReqFuelPanel owner;
    public final Context context;

    @Override
    public final void onClick(View v) {
        ReqFuelPanel owner = this.owner;
        Context context = this.context;

        // A fresh dialog per click means no dialog state carries over between openings.
        RequiredFuelDialog picker = new RequiredFuelDialog(context);
        picker.setListener(new PickerCallback(owner));
        picker.show();
    }

    public ShowPickerClickListener(ReqFuelPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }
}
