/*
 * An immutable string pair whose sole constructor overwrites the empty defaults, including with
 * null.
 */
package com.elleren.ecu;

public class KeyValue {
    private String value = "";
    private String key = "";

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
