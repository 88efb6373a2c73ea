/*
 * Decodes a numeric value from a controller data block at a fixed offset, keeps the raw integer
 * and exposes it as (raw + translation) * scale. Scale and translation are expressions evaluated
 * on each call. setFromBytes stores the raw number under the object lock, queues listeners on the
 * controller, notifies observers and feeds the raw number to a RangeTracker. getMin and getMax
 * scale the tracker's extremes the same way. getMaximum and getMinimum give the data type's
 * representable range, and toRaw inverts the scaling.
 */
package com.elleren.ecu.config;

import com.elleren.expression.StringExpression;
import com.elleren.ecu.Controller;
import com.elleren.expression.FloatExpression;
import com.elleren.util.DataUtils;

public class ScaledChannel extends NumericChannel {
    private int rawValue;
    private final RangeTracker tracker = new RangeTracker();
    protected final Controller context;
    /**
     * The data type is read from dataType, and the inherited type field is not assigned here.
     */
    public DataType dataType;
    private final FloatExpression scale;
    private final FloatExpression translation;

    public ScaledChannel(Controller ecu, String name, String type, int offset, String units, String scale, String translate, int order) {
        super(name);
        context = ecu;
        dataType = DataElement.parseDataType(type);
        this.offset = offset;
        // The units expression is parsed against the controller, but no result is stored.
        StringExpression.parse(units, ecu);
        setIndex(order);
        // Needed so that the first update sets both extremes; see RangeTracker.
        tracker.reset();
        this.scale = FloatExpression.parse(scale, ecu);
        translation = FloatExpression.parse(translate, ecu);
    }

    @Override
    public int getSize() {
        return dataType.getSize();
    }

    @Override
    public float getMin() {
        return (tracker.getMin() + translation.evaluate()) * this.scale.evaluate();
    }

    @Override
    public float getMax() {
        return (tracker.getMax() + translation.evaluate()) * this.scale.evaluate();
    }

    @Override
    public synchronized float getValue() {
        return ((float) rawValue + translation.evaluate()) * this.scale.evaluate();
    }

    @Override
    public synchronized float getValueAt(int pos, int idx) {
        return getValue();
    }

    @Override
    public float getMaximum() {
        float addScale;
        // largest raw value of the data type, chosen by its ordinal
        switch (dataType.ordinal()) {
            case 0:
                addScale = 255.0f;
                break;
            case 3:
                addScale = 127.0f;
                break;
            case 1:
                addScale = 65535.0f;
                break;
            case 2:
                addScale = 4.294967295E9f;
                break;
            case 4:
                addScale = 32767.0f;
                break;
            case 5:
                addScale = 2.14748365E9f;
                break;
            default:
                addScale = 0.0f;
                break;
        }
        return (addScale + translation.evaluate()) * this.scale.evaluate();
    }

    @Override
    public float getMinimum() {
        float addScale;
        // Only ordinals 3, 4 and 5 have a negative lowest raw value; in the same example ordinal 0
        // gives (0 - 10) * 0.5 = -5.
        switch (dataType.ordinal()) {
            case 3:
                addScale = -128.0f;
                break;
            case 4:
                addScale = -32768.0f;
                break;
            case 5:
                addScale = -2.14748365E9f;
                break;
            default:
                addScale = 0.0f;
                break;
        }
        return (addScale + translation.evaluate()) * this.scale.evaluate();
    }

    @Override
    public float getScale() {
        return this.scale.evaluate();
    }

    @Override
    public float getOffset() {
        return translation.evaluate();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void setFromBytes(byte[] bytes) {
        // Unlike BitChannel, every call notifies, even when the raw value is unchanged.
        synchronized (this) {
            rawValue = DataUtils.readValue(bytes, context.isBigEndian(), offset, dataType);
        }
        context.addPendingUpdates(getListeners());
        notifyObservers();
        tracker.update((float) rawValue);
    }

    public float toRaw(float val) {
        // A value of 122.5 with scale 0.5 and translation -10 gives 122.5 / 0.5 + 10 = 255.
        return (val / this.scale.evaluate()) - translation.evaluate();
    }

    /**
     * Decodes at any offset without touching rawValue, the tracker or the listeners.
     */
    public float valueAt(byte[] bytes, int i) {
        return (DataUtils.readValue(bytes, context.isBigEndian(), i, dataType) + translation.evaluate()) * this.scale.evaluate();
    }
}
