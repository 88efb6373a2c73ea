/*
 * Singleton comparator that sorts strings in descending order by negating compareTo, e.g. "b"
 * against "a" gives -1, so "b" comes first.
 */
package com.elleren.activity;

import java.util.Comparator;

public final class ReverseStringComparator implements Comparator {
    public static final ReverseStringComparator INSTANCE = new ReverseStringComparator();

    private ReverseStringComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return -((String) first).compareTo((String) second);
    }
}
