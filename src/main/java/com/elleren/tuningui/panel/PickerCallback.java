/*
 * Callback handed to the required fuel dialog, holding the fuel panel that opened it.
 */
package com.elleren.tuningui.panel;

import com.elleren.tuningui.dialog.RequiredFuelDialog;

public final class PickerCallback implements RequiredFuelDialog.Callback {
    public final ReqFuelPanel owner;

    public PickerCallback(ReqFuelPanel owner) {
        this.owner = owner;
    }
}
