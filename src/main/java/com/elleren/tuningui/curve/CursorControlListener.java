/*
 * Routes the four arrow events of a CursorControlView to the owning TableEditorFragment. Each
 * event moves the selection by one step, passed to moveSelection as a column and row delta, then
 * invalidates the table view so it redraws the new selection.
 */
package com.elleren.tuningui.curve;

import com.elleren.tuningui.view.CursorControlView;

class CursorControlListener
        implements CursorControlView.CursorListener {
    final TableEditorFragment owner;

    CursorControlListener(TableEditorFragment editor) {
        this.owner = editor;
    }

    @Override
    public void onLeft() {
        owner.moveSelection(-1, 0);
        owner.tableView.invalidate();
    }

    @Override
    public void onRight() {
        owner.moveSelection(1, 0);
        owner.tableView.invalidate();
    }

    @Override
    public void onUp() {
        // Up passes +1 on the second argument and down passes -1, the reverse of screen y order.
        owner.moveSelection(0, 1);
        owner.tableView.invalidate();
    }

    @Override
    public void onDown() {
        owner.moveSelection(0, -1);
        owner.tableView.invalidate();
    }
}
