/*
 * Stateless comparator used through the shared NAME_ORDER instance to sort ScaledChannel objects
 * case-insensitively by name, so "afr" sorts before "Boost". It is raw-typed and casts both
 * arguments, so any other element type throws ClassCastException.
 */
package com.elleren.tuningui.curve;

import com.elleren.ecu.config.ScaledChannel;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    public static final NameComparator NAME_ORDER = new NameComparator();
    @Override
    public final int compare(Object first, Object second) {
        ScaledChannel firstChannel = (ScaledChannel)first;
        ScaledChannel secondChannel = (ScaledChannel)second;
        return firstChannel.name.compareToIgnoreCase(secondChannel.name);
    }

    private NameComparator() {
    }
}
