/*
 * A named map of floats by key. putValue overwrites a repeated key, and getValues returns the live
 * map, not a copy.
 */
package com.elleren.ecu;

import java.util.HashMap;

public class ScalarMap {
    public ScalarMap(String name) {
        this.name = name;
    }

    public void putValue(String key, float value) {
        values.put(key, value);
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Float> getValues() {
        return values;
    }

    private final HashMap<String, Float> values = new HashMap<>();
    private String name;
}
