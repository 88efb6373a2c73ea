/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. onCreate lists the
 * bonded devices and registers one receiver for device-found and discovery-finished broadcasts.
 * The scan button starts discovery, which fills a second list with unbonded devices. Tapping an
 * entry in either list takes the address from the end of its text, returns it as the result, saves
 * it as the ECU Bluetooth address preference, and closes the screen.
 */
package com.elleren.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elleren.AppPreferences;
import com.elleren.R;

import java.util.Set;

public class DeviceListActivity extends Activity
{
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    /**
     * Any discovery already running is cancelled first so a fresh scan starts. The button then
     * hides itself so it cannot be pressed again on this screen.
     */
    public void onScanClicked(View view)
    {
        Log.d("DeviceListActivity", "doDiscovery()");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        if (bluetoothAdapter.isDiscovering())
        {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();

        view.setVisibility(View.GONE);
    }

    private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> av, final View v, final int position, final long id)
        {
            // Discovery is stopped as soon as an entry is tapped, since the screen closes in every
            // case.
            bluetoothAdapter.cancelDiscovery();

            final String info = ((TextView) v).getText().toString();

            // Entries are built as name, newline, address, and an address string is 17 characters
            // long, for example 00:11:22:AA:BB:CC, so the last 17 characters are the address.
            // Shorter text closes the screen with the canceled result set in onCreate.
            if (info.length() >= 17)
            {
                final String address = info.substring(info.length() - 17);

                final Intent intent = new Intent();
                intent.putExtra("device_address", address);

                setResult(Activity.RESULT_OK, intent);

                AppPreferences.putString(R.string.prefkey_ecu_bt_mac, address);
            }

            finish();
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices already appear in the paired list, so only unbonded ones are
                // added here.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                    newDevicesAdapter.add(device.getName() + '\n' + device.getAddress());
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);

                // A placeholder line is added when the scan found nothing.
                if (newDevicesAdapter.getCount() == 0)
                {
                    final String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView so that the progress indicator shown during
        // scanning is available.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_list);

        // Sets a default result, so leaving with Back or tapping a placeholder line returns
        // canceled.
        setResult(Activity.RESULT_CANCELED);

        // Map our Scan button to its click function
        ((Button) findViewById(R.id.button_scan)).setOnClickListener(this::onScanClicked);

        final ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Paired devices
        final ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        // New devices
        final ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Listen for found devices and the end of discovery
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        // The same receiver gets a second filter, and its onReceive tells the two actions apart.
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0)
        {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

            for (final BluetoothDevice device : pairedDevices)
            {
                pairedDevicesAdapter.add(device.getName() + '\n' + device.getAddress());
            }
        }
        else
        {
            final String noDevices = getResources().getText(R.string.none_paired).toString();
            pairedDevicesAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (bluetoothAdapter != null)
        {
            // Discovery is adapter-wide and would otherwise keep running after this screen is
            // gone.
            bluetoothAdapter.cancelDiscovery();
        }

        // One call removes both registrations made in onCreate, since they share one receiver.
        this.unregisterReceiver(discoveryReceiver);
    }
}
