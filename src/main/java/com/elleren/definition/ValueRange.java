package com.elleren.definition;

/**
 * The limits of a reference table's values (tableLimits = key, min, max, default).
 */
public class ValueRange {
    /** No limits: every value is kept. */
    public static final ValueRange DEFAULT = new ValueRange("", -Float.MAX_VALUE, Float.MAX_VALUE, 0f);

    private final String key;
    private final float min;
    private final float max;
    private final float defaultValue;

    public ValueRange(String key, float min, float max, float defaultValue) {
        this.key = key;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getDefaultValue() {
        return defaultValue;
    }
}
