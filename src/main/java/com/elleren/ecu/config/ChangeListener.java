/*
 * Change callback with no arguments, so an implementation must read any new state from its source
 * itself.
 */
package com.elleren.ecu.config;

public interface ChangeListener {
    void onChanged();
}
