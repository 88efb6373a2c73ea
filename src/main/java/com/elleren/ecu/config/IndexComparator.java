/*
 * Orders data elements by ascending index, so sorting puts them in the positions given through
 * setIndex.
 */
package com.elleren.ecu.config;

import java.util.Comparator;

public class IndexComparator<T extends DataElement> implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        int indexA = ((DataElement)a).getIndex();
        int indexB = ((DataElement)b).getIndex();
        return indexA - indexB;
    }
}
