/*
 * Reports the seconds elapsed since the application start time, so 2500 ms gives 2.5. It always
 * reports itself as changed, so every poll picks it up.
 */
package com.elleren.ecu.config;

import com.elleren.ElleRenApplication;

public class TimeChannel extends DataElement {
    public TimeChannel(String name) {
        super(name);
    }

    @Override
    public float getValue() {
        return ((float) (System.currentTimeMillis() - ElleRenApplication.getStartTime())) / 1000.0f;
    }

    @Override
    public float getValueAt(int pos, int idx) {
        return getValue();
    }

    @Override
    public boolean isChanged() {
        return true;
    }
}
