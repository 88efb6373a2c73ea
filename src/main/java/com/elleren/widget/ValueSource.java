/*
 * Declares listener registration and a notifyValue method for passing an int value to
 * ValueListeners.
 */
package com.elleren.widget;

public interface ValueSource {

    void addListener(ValueListener valueListener);

    void removeListener(ValueListener valueListener);

    void notifyValue(int value);
}
