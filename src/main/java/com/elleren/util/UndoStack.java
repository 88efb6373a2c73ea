/*
 * Records earlier values of map cells and restores them last-in-first-out. pushArrayValue saves
 * the variable's name, row, column and current value. undo pops the newest entry, looks the name
 * up in the controller definition captured when the stack is built, and writes the value back
 * according to the variable's type.
 */
package com.elleren.util;

import android.util.Log;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.protocol.CommandSender;

import java.util.Stack;

public class UndoStack {

    private final Stack<UndoEntry> entries = new Stack<>();
    /**
     * Fetched once per stack instance, so undo resolves names against this definition.
     */
    private final Controller config = ElleRenApplication.getEcuDefinition();

    /**
     * Logs every entry name from oldest to newest after each push and pop.
     */
    private void dumpStack() {
        Log.d("UndoStack", "Dump");
        for (UndoEntry undoEntry : entries) {
            Log.d("UndoStack", undoEntry.getName());
        }
    }

    /**
     * Reads the cell's current value, so it must run before the cell changes for undo to restore
     * the earlier value.
     */
    public void pushArrayValue(final MapValue mapValue, int index0, int index1) {
        final UndoEntry undoEntry = new UndoEntry();
        undoEntry.setName(mapValue.name);
        float value = mapValue.getValueAt(index0, index1);
        undoEntry.setRow(index0);
        undoEntry.setColumn(index1);
        undoEntry.setValue(value);
        entries.add(undoEntry);
        Log.d("UndoStack", "Adding array constant at index " + index0 + "," + index1 + " with value " + value);
        dumpStack();
    }

    /**
     * Callers should check this before undo, because Stack.pop throws EmptyStackException when
     * empty.
     */
    public boolean isEmpty() {
        return entries.empty();
    }

    public ValueBase undo() {
        final UndoEntry undoEntry = entries.pop();
        dumpStack();
        final ValueBase dataValue = config.findVariable(undoEntry.getName());
        if (dataValue instanceof BitFieldValue) {
            ((BitFieldValue) dataValue).setLabelValue(null);
            Log.d("UndoStack", "Reverting bits constant " + dataValue.name + " to " + null);
        } else if (dataValue instanceof MapValue) {
            final MapValue mapValue = (MapValue) dataValue;
            final int index0 = undoEntry.getRow();
            final int index1 = undoEntry.getColumn();
            // The cell is restored with setValueSilently, and then passed to
            // CommandSender.postRequest with its flat index from indexOf.
            mapValue.setValueSilently(index0, index1, undoEntry.getValue());
            CommandSender.postRequest(config, mapValue, mapValue.indexOf(index0, index1));
            Log.d("UndoStack", "Reverting array constant " + dataValue.name + " at index " + index0 + "," + index1 + " to " + undoEntry.getValue());
        } else if (dataValue instanceof RangedChannel) {
            ((RangedChannel) dataValue).setValue(0, undoEntry.getValue());
            Log.d("UndoStack", "Reverting scalar constant " + dataValue.name + " to " + undoEntry.getValue());
        }
        // A variable of none of the three types is returned unchanged.
        return dataValue;
    }

    /**
     * Holds one undo step. Row and column matter only for map variables.
     */
    private static class UndoEntry {

        private int row;
        private int column;
        private float value;
        private String name;

        String getName() {
            return name;
        }

        int getRow() {
            return row;
        }

        int getColumn() {
            return column;
        }

        float getValue() {
            return value;
        }

        void setName(String name) {
            this.name = name;
        }

        void setRow(int row) {
            this.row = row;
        }

        void setColumn(int column) {
            this.column = column;
        }

        void setValue(float value) {
            this.value = value;
        }
    }
}
