/*
 * Orders Strings in descending natural order, so "b" comes before "a"; any non-String argument
 * throws ClassCastException.
 */
package com.elleren.activity;

import java.util.Comparator;

public final class ReverseOrderComparator implements Comparator {
    public static final ReverseOrderComparator INSTANCE = new ReverseOrderComparator();

    private ReverseOrderComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        String o1 = (String) first;
        String o2 = (String) second;
        return -o1.compareTo(o2);
    }

}
