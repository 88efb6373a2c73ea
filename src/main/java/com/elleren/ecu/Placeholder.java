/*
 * Holds no state; the constructor takes a name and a default value and keeps neither.
 */
package com.elleren.ecu;

public class Placeholder {
    public Placeholder(String name, String defaultValue) {
    }
}
