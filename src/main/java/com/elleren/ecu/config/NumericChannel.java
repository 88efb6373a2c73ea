/*
 * Base for channels decoded by setFromBytes at the byte position held in the offset field.
 * getOffset is different: it returns the value translation, not that byte position.
 */
package com.elleren.ecu.config;

public abstract class NumericChannel extends DataElement {
    public int offset;
    public DataType type;

    NumericChannel(String el) {
        super(el);
    }

    public abstract float getMaximum();

    public abstract float getMinimum();

    public abstract float getOffset();

    public abstract float getScale();

    public abstract void setFromBytes(byte[] bytes);
}
