/*
 * Abstract DataElement whose positional reads through getValueAt return 0 for every position
 * unless a subclass overrides it.
 */
package com.elleren.ecu.config;

public abstract class BaseChannel extends DataElement {
    BaseChannel(String el) {
        super(el);
    }

    @Override
    public float getValueAt(int pos, int subscript) {
        return 0.0f;
    }
}
