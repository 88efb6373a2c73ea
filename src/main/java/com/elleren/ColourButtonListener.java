/*
 * Opens a colour picker for one graph series when its button is clicked. The picked colour goes
 * back to the owning GraphSettings, which saves it and redraws the series list.
 */
package com.elleren;

import android.view.View;

import com.elleren.widget.ColorPickerDialog;

public final class ColourButtonListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        final ColorPickerDialog dialog = new ColorPickerDialog(this.owner);
        // The lambda captures this listener's seriesId, so each button updates only its own
        // series.
        dialog.setListener(colour -> this.owner.setSeriesColour(this.seriesId, colour));
        dialog.show();
    }

    public ColourButtonListener(GraphSettings owner, int seriesId) {
        this.owner = owner;
        this.seriesId = seriesId;
    }

    public final GraphSettings owner;
    public final int seriesId;
}
