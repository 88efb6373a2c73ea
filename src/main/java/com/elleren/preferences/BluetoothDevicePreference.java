/*
 * Fills a list preference with the paired Bluetooth devices, each bonded device becoming one
 * choice labelled with its name and stored as its address.
 */
package com.elleren.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Set;

public class BluetoothDevicePreference extends ListPreference {

    public BluetoothDevicePreference(Context context) {
        this(context, null);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the entries are left empty.
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // Both arrays are sized from the same set, so index i pairs a label with its value.
            CharSequence[] entries = new CharSequence[pairedDevices.size()];
            CharSequence[] entryValues = new CharSequence[pairedDevices.size()];

            int i = 0;
            // Order follows the set's iteration. A missing name or address gets a fixed
            // placeholder, so neither array holds null.
            for (BluetoothDevice device : pairedDevices) {
                String x = device.getName();
                String y = device.getAddress();
                if (x == null) {
                    x = "UNKNOWN NAME";
                }
                if (y == null) {
                    y = "FF:FF:FF:FF:FF:FF";
                }
                entries[i] = x;
                entryValues[i] = y;
                i++;
            }

            this.setEntries(entries);
            this.setEntryValues(entryValues);
        } else {
            this.setEntries(new CharSequence[0]);
            this.setEntryValues(new CharSequence[0]);
        }
    }
}
