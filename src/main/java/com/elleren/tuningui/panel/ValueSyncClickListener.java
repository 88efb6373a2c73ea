/*
 * Click listener that asks its binder's tuning UI to request the value of the source member's
 * target, looking the target up at click time.
 */
package com.elleren.tuningui.panel;

import android.view.View;

import com.elleren.dialog3.CloseButtonMember;

public final class ValueSyncClickListener implements View.OnClickListener {
    public final TuningFieldBinder parent;
    public final CloseButtonMember source;

    @Override
    public final void onClick(View view) {
        TuningFieldBinder parent = this.parent;
        CloseButtonMember source = this.source;
        parent.tuningUi.sendValueRequest(source.getTarget());
    }

    public ValueSyncClickListener(TuningFieldBinder parent, CloseButtonMember source) {
        this.parent = parent;
        this.source = source;
    }
}
