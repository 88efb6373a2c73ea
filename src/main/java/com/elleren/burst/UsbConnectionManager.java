/*
 * Singleton that picks and caches a SerialConnection for USB, Bluetooth or the network. The
 * constructor reads Bluetooth state once and checks USB host support and network state. When USB
 * host is supported, it also registers a receiver that refreshes USB state on attach, detach and
 * permission broadcasts. getConnection refreshes the USB and network flags, narrows the candidate
 * types by the saved preference, and returns the first cached or newly created connection;
 * createConnection builds one only when that type's flag allows it.
 */
package com.elleren.burst;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.util.Log;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.io.ConnectionType;
import com.elleren.io.UsbCapabilities;
import com.elleren.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

public enum UsbConnectionManager {
    INSTANCE;

    private final ConnectionType[] usbTypes = {ConnectionType.USB};
    private final ConnectionType[] bluetoothTypes = {ConnectionType.BLUETOOTH};
    private final ConnectionType[] networkTypes = {ConnectionType.NETWORK};
    /**
     * Order tried when no single type is preferred: network, then USB, then Bluetooth.
     */
    private final ConnectionType[] allTypes = { ConnectionType.NETWORK, ConnectionType.USB, ConnectionType.BLUETOOTH };
    /**
     * Read once at construction and never refreshed, so Bluetooth being switched on later does not
     * change it.
     */
    private final boolean bluetoothEnabled;

    /**
     * Not final because refreshUsbState clears it for good when no UsbManager is found.
     */
    private boolean usbHostSupported;
    /**
     * Set from the capability checks in refreshUsbState and all cleared when no device is
     * attached; isUsbAvailable needs any one of them.
     */
    private boolean usbConnectable = false;
    private boolean usbReadable = false;
    private boolean usbWritable = false;
    private final ConnectivityManager connectivityManager;
    private boolean networkAvailable = false;

    /**
     * One connection per type, guarded by synchronizing on the map itself in getConnection.
     */
    private final Map<ConnectionType, SerialConnection> connectionCache = new HashMap<>();

    UsbConnectionManager() {
        Context context = ElleRenApplication.getAppContext();

        // True only when an adapter exists and is fully on; an adapter that is still turning on
        // counts as off.
        bluetoothEnabled = BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON;

        PackageManager packageManager = context.getPackageManager();

        usbHostSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
            updateNetworkState();

        if (usbHostSupported) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("com.elleren.usb_permissions");

            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Read before the action is checked; only the permission branch uses it.
                    Parcelable usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        if (usbHostSupported)
                            refreshUsbState();
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        if (usbHostSupported)
                            refreshUsbState();
                    } else if (action != null && action.equals("com.elleren.usb_permissions")) {
                        boolean isGainingPermissions;
                        boolean usbDeviceValid;

                        // Locks the receiver object, not the manager.
                        synchronized (this) {
                            isGainingPermissions = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            usbDeviceValid = usbDevice != null;

                            // Refreshes only when permission was granted and the broadcast carries
                            // a device.
                            if (isGainingPermissions && usbDeviceValid)
                                refreshUsbState();
                        }
                    }
                }
            };

            // Registered on the application context, so the receiver lives as long as the app
            // process.
            context.getApplicationContext().registerReceiver(broadcastReceiver, filter);

            // Takes the first reading now instead of waiting for a broadcast.
            refreshUsbState();
        }
    }

    /**
     * Returns null when the type's flag says it cannot be used; the caller caches that null too.
     */
    private SerialConnection createConnection(ConnectionType type) {
        SerialConnection connection = null;

        switch (type) {
            case USB:
                if (usbHostSupported && usbConnectable) {
                    connection = new UsbSerialConnection();
                    DebugLog.debug("Created generic USB connection object");
                }
                else {
                    DebugLog.debug("I wanted to create a USB connection but it looks like it isn't attached");
                }
                break;

            case BLUETOOTH:
                if (bluetoothEnabled) {
                    connection = new BluetoothConnection();
                    DebugLog.debug("Created Bluetooth connection object");
                }
                else {
                    DebugLog.debug("I wanted to create a BT connection but it looks like it isn't turned on");
                }
                break;

            case NETWORK:
                if (networkAvailable) {
                    connection = new SocketConnection();
                    DebugLog.debug("Created Socket connection object");
                }
                else {
                    DebugLog.debug("I wanted to create a NETWORK connection but it looks like it isn't supported");
                }
                break;
        }

        return connection;
    }

    @SuppressLint("InlinedApi")
    private void updateNetworkState() {
        // Available only with an active network that is connected and is Wi-Fi or Ethernet;
        // example: connected mobile data yields false.
        boolean isNetworkAvailable = connectivityManager != null;

        networkAvailable = isNetworkAvailable;

        if (isNetworkAvailable) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo == null) {
                networkAvailable = false;
                return;
            }

            networkAvailable &= activeNetworkInfo.isConnected();

            int activeNetworkType = activeNetworkInfo.getType();
            networkAvailable &= activeNetworkType == ConnectivityManager.TYPE_WIFI
                    || activeNetworkType == ConnectivityManager.TYPE_ETHERNET;
        }
    }

    public SerialConnection getConnection() {
        SerialConnection connection = null;

        if (usbHostSupported)
            refreshUsbState();

        if (connectivityManager != null)
            updateNetworkState();

        String preferredType = AppPreferences.getString(R.string.prefkey_connection_type);

        // Preference "USB", "BT" or "WIFI" limits the search to that one type; any other value, or
        // none, tries all three.
        ConnectionType[] typesToUse = allTypes;

        if ("USB".equals(preferredType))
            typesToUse = usbTypes;
        else if ("BT".equals(preferredType))
            typesToUse = bluetoothTypes;
        else if ("WIFI".equals(preferredType))
            typesToUse = networkTypes;

        for (ConnectionType type : typesToUse) {
            synchronized (connectionCache) {
                connection = connectionCache.get(type);

                if (connection == null) {
                    connection = createConnection(type);

                    // Caches even a null, which get later returns as null, so creation is simply
                    // tried again on the next call.
                    connectionCache.put(type, connection);
                } else if (!connection.isUsableSafely()) {
                    connection = null;
                }
            }

            if (connection != null) {
                DebugLog.debug("ECUConnectionFactory", "Got a connection object of type " + connection.getType().name());
                break;
            }
        }

        if (connection == null)
            DebugLog.debug("ECUConnectionFactory", "Failed to getConnection()");

        return connection;
    }

    public boolean isConnectionUsable() {
        SerialConnection connection = getConnection();

        // Rechecks isUsableSafely, since a newly created connection is returned without that
        // check.
        boolean connectionIsUsable = connection != null && connection.isUsableSafely();

        Log.d("ECUConnectionFactory", "connection isUsable : " + connectionIsUsable);

        return connectionIsUsable;
    }

    public boolean isUsbAvailable() {
        // Reduces to USB host support together with at least one of the three capability flags.
        boolean usbAvailable = usbHostSupported && (usbHostSupported && usbConnectable
                || usbHostSupported && usbWritable
                || usbHostSupported && usbReadable);

        DebugLog.debug("ECUConnectionFactory", "USBAvailable is " + usbAvailable);

        return usbAvailable;
    }

    public boolean isUsbSupported() {
        return usbHostSupported;
    }

    /**
     * Every USB serial driver takes the baud rate from the settings, so it can be chosen wherever
     * USB host is supported.
     */
    public boolean isBaudRateSelectable() {
        // Tied to USB host support alone, whatever device is attached.
        return usbHostSupported;
    }

    public void refreshUsbState() {
        if (!usbHostSupported)
            return;

        UsbCapabilities usbCapabilities = UsbCapabilities.INSTANCE;
        if (!usbCapabilities.hasUsbManager()) {
            // Without a UsbManager, USB is treated as unsupported from then on and later refreshes
            // return at once.
            usbHostSupported = false;
            return;
        }

        usbCapabilities.refresh();

        if (usbCapabilities.hasNoDevices()) {
            usbConnectable = false;
            usbReadable =  false;
            usbWritable =  false;

            return;
        }

        // Got a device; make sure we have permission to use it.
        usbCapabilities.requestPermissions();

        usbConnectable = usbCapabilities.isCdc();
        usbReadable =  usbCapabilities.isFtdi();
        usbWritable =  usbCapabilities.isProlific();
    }
}
