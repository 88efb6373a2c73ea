/*
 * Holds a fixed name and a mutable string value, which is null until setValue is called; the
 * constructor's int argument is not stored.
 */
package com.elleren.ecu.config;

public class TextPair extends Trackable {
    private String value;
    private String name;

    public TextPair(String n, int l) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String newVal) {
        value = newVal;
    }
}
