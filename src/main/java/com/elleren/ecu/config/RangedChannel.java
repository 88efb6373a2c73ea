/*
 * Converts between a raw number in the controller's page buffers and a physical value, using value
 * = (raw + translation) * scale. Both factors are expressions evaluated against the controller on
 * every call. getValue reads the rtm pages, getCurrentValue reads the previous pages, and isSynced
 * compares the two. Writes go through setValueInternal, which can clamp to bounds given as
 * expressions, caps at the scaled data-type maximum, converts back to a rounded raw number and
 * notifies listeners. Page reading, writing and formatting come from ValueBase.
 */
package com.elleren.ecu.config;

import com.elleren.ecu.Controller;
import com.elleren.expression.ConstantFloatExpression;
import com.elleren.expression.FloatExpression;

public class RangedChannel extends ValueBase {
    FloatExpression translation;
    FloatExpression scale;
    private FloatExpression maximum;
    private FloatExpression minimum;
    private final RangeTracker tracker = new RangeTracker();

    public RangedChannel(Controller ecu, String name, String scalestr, String offsetstr, int page, String dataType, int offset) {
        super(ecu, name, page, dataType, offset);
        // Infinite defaults make clamping have no effect until setRange installs bounds.
        minimum = new ConstantFloatExpression(Float.NEGATIVE_INFINITY);
        maximum = new ConstantFloatExpression(Float.POSITIVE_INFINITY);
        scale = FloatExpression.parse(scalestr, ecu);
        translation = FloatExpression.parse(offsetstr, ecu);
    }

    // largest raw value of the data type, chosen by its ordinal, scaled
    private float scaledTypeMax() {
        // Ordinal 0 gives (255 + translation) * scale; with scale 0.1 and translation 0 that is
        // 25.5.
        switch (dataType.ordinal()) {
            case 0:
                return (255.0f + translation.evaluate()) * scale.evaluate();
            case 4:
                return (32767.0f + translation.evaluate()) * scale.evaluate();
            case 5:
                return (2.14748365E9f + translation.evaluate()) * scale.evaluate();
            case 3:
                return (127.0f + translation.evaluate()) * scale.evaluate();
            case 1:
                return (65535.0f + translation.evaluate()) * scale.evaluate();
            case 2:
                return (4.294967295E9f + translation.evaluate()) * scale.evaluate();
            default:
                return (0.0f + translation.evaluate()) * scale.evaluate();
        }
    }

    @Override
    public boolean isSynced() {
        // True when readFirst yields the same result for the previous pages and for the rtm pages.
        return readFirst(ecu.getPreviousPages()) == readFirst(ecu.getRtmPages());
    }

    @Override
    public int getOffset(int i) {
        return offset;
    }

    public float getMaximum() {
        return maximum.evaluate();
    }

    public float getMinimum() {
        return minimum.evaluate();
    }

    public float getScale() {
        return scale.evaluate();
    }

    public float getCurrentValue() {
        return valueFrom(ecu.getPreviousPages());
    }

    public String format(float value) {
        return format.format((double) value);
    }

    public String formatCurrent() {
        return format.format((double) getValue());
    }

    public float valueFrom(byte[][] lPages) {
        return (readValue(0, lPages) + translation.evaluate()) * scale.evaluate();
    }

    @Override
    public float getValue() {
        return valueFrom(ecu.getRtmPages());
    }

    @Override
    public float getMin() {
        return (tracker.getMin() + translation.evaluate()) * scale.evaluate();
    }

    @Override
    public float getMax() {
        return (tracker.getMax() + translation.evaluate()) * scale.evaluate();
    }

    public void setRange(String min, String max) {
        minimum = FloatExpression.parse(min, ecu);
        maximum = FloatExpression.parse(max, ecu);
    }

    public void setValue(int idx, float val) {
        setValueInternal(idx, val, ecu.getRtmPages(), true);
    }

    protected void setValueInternal(int idx, float val, byte[][] byteRet, boolean clamp) {
        if (clamp) {
            if (val < minimum.evaluate()) {
                val = minimum.evaluate();
            }
            if (val > maximum.evaluate()) {
                val = maximum.evaluate();
            }
        }
        // With ordinal 0, scale 0.1 and translation 0, a request of 30 is capped to 25.5 and then
        // stored as raw 255.
        float scaledval = val > scaledTypeMax() ? scaledTypeMax() : val;
        // Inverse of valueFrom: raw = round(val / scale - translation).
        writeValue(idx, Math.round((scaledval / scale.evaluate()) - translation.evaluate()), byteRet);
        notifyListeners();
    }

    public void setValueUnclamped(int pos, float val) {
        setValueInternal(pos, val, ecu.getRtmPages(), false);
    }

    public int getDigits() {
        // Counts the integer digits of the larger absolute bound; with the default infinite bounds
        // the cast yields Integer.MAX_VALUE, which has 10 digits.
        int digits = Integer.toString((int) Math.max(Math.abs(minimum.evaluate()), Math.abs(maximum.evaluate()))).length();
        // Decimals add their count plus one for the point: bounds -40 to 150 with 1 decimal give 3
        // + 2 = 5.
        return digits + (this.decimals > 0 ? this.decimals + 1 : 0);
    }

    @Override
    public float getValueAt(int offs, int idx) {
        return 0.0f;
    }
}
