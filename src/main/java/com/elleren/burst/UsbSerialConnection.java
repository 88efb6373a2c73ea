/*
 * Runs a serial link over a USB adapter. The first call to openConnection or isConfigured that
 * finds no device scans the attached USB devices. It picks a driver for the first device that can
 * be opened and matched, configures it and registers the listener for inbound data. Received
 * blocks are appended through bufferData to a byte queue, which readBytes drains with a timeout
 * and purge empties. writeBytes sends either one block or single bytes with pauses between them,
 * and closeConnection closes the device and clears serialDevice, whose null value means no device
 * is in use.
 */
package com.elleren.burst;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.PL2303SerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.deviceids.CH34xIds;
import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.io.ConnectionType;
import com.elleren.io.IntentRequest;
import com.elleren.log.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbSerialConnection extends SerialConnection {
    private static final String DBG_CAT = "USBSerial";

    /**
     * Looked up once from the application context when the object is built; if it is null,
     * initConnection only logs and no device can be found.
     */
    @SuppressLint("WrongConstant")
    private final UsbManager usbManager = (UsbManager) ElleRenApplication.getAppContext().getSystemService(Context.USB_SERVICE);

    /**
     * Holds bytes received from the device until readBytes takes them; emptied when a device is
     * configured and by purge.
     */
    private final ByteQueue buffer = new ByteQueue();
    private final SerialDataListener listener = new SerialDataListener(this);

    /**
     * A non-null value makes initConnection return at once and skips the scan in openConnection
     * and isConfigured.
     */
    private UsbSerialDevice serialDevice;

    UsbSerialConnection() {
    }

    /**
     * Open a connection using a serial over USB device
     */
    private void initConnection() {
        DebugLog.debug(DBG_CAT, "In initConnection()");
        if (serialDevice != null) {
            DebugLog.debug(DBG_CAT, "Already defined, dropping out");
            return;
        }

        int baudRate = 115200;
        String baudAsString = AppPreferences.getString(R.string.prefkey_usb_baud_rate);
        // A blank or unparsable preference keeps 115200. Surrounding whitespace is trimmed before
        // parsing, so "9600 " gives 9600.
        if (baudAsString != null && !"".equals(baudAsString.trim())) {
            try {
                baudRate = Integer.parseInt(baudAsString.trim());
            } catch (Exception e) {
                DebugLog.debug(DBG_CAT, "Couldn't make sense of baud rate preference :" + baudAsString);
            }
        }

        // Set to false after the first device is configured, so at most one device is configured
        // per scan. HashMap iteration order is unspecified, so with several adapters attached the
        // one chosen is not fixed.
        boolean keepGoing = true;
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (!deviceList.isEmpty()) {
                Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
                while (deviceIterator.hasNext() && keepGoing) {
                    Map.Entry<String, UsbDevice> deviceEntry = deviceIterator.next();
                    UsbDevice device = deviceEntry.getValue();

                    // Devices the library does not support are skipped without being opened.
                    if (UsbSerialDevice.isSupported(device)) {
                        UsbDeviceConnection connection = usbManager.openDevice(device);
                        if (connection != null) {
                            int vendor = device.getVendorId();
                            int product = device.getProductId();

                            UsbSerialDevice possibleSerialDevice = null;
                            // The driver comes from the first matching ID table, in the order
                            // FTDI, CP210x, PL2303, CH34x, then the generic CDC class check, so an
                            // adapter listed in more than one table gets the earlier driver.
                            if (FTDISioIds.isDeviceSupported(device)) {
                                possibleSerialDevice = new FTDISerialDevice(device, connection, -1);

                            } else if (CP210xIds.isDeviceSupported(vendor, product)) {
                                possibleSerialDevice = new CP2102SerialDevice(device, connection, -1);

                            } else if (PL2303Ids.isDeviceSupported(vendor, product)) {
                                possibleSerialDevice = new PL2303SerialDevice(device, connection, -1);

                            } else if (CH34xIds.isDeviceSupported(vendor, product)) {
                                possibleSerialDevice = new CH34xSerialDevice(device, connection, -1);

                            } else if (UsbSerialDevice.isCdcDevice(device)) {
                                possibleSerialDevice = new CDCSerialDevice(device, connection, -1);

                            }

                            // Assigned even when no driver matched, which leaves the field null so
                            // the loop moves on to the next device.
                            serialDevice = possibleSerialDevice;
                            if (possibleSerialDevice != null) {
                                DebugLog.debug(String.format("Got an instance of %s", possibleSerialDevice.getClass().getCanonicalName()));

                                possibleSerialDevice.open();

                                // The sleep blocks the calling thread for 1.1 s; an interrupt is
                                // swallowed and only cuts the pause short.
                                try {
                                    // Pause after opening, before configuring the device
                                    Thread.sleep(1100);
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                                // The line is set to 8 data bits, no parity, 1 stop bit and flow
                                // control off, using the library's constant values, at the baud
                                // rate parsed above.
                                possibleSerialDevice.setBaudRate(baudRate);    // baudrate
                                possibleSerialDevice.setDataBits(8);    // data bits
                                possibleSerialDevice.setParity(0);
                                possibleSerialDevice.setStopBits(1);
                                possibleSerialDevice.setFlowControl(0);

                                // Stale bytes from an earlier session are dropped before the
                                // listener starts feeding the queue.
                                buffer.clear();
                                possibleSerialDevice.read(listener);

                                keepGoing = false;   // Job done, we can quit the loop

                                DebugLog.debug(DBG_CAT, String.format("Configured USB serial device %s", device.toString()));
                            } else {
                                DebugLog.debug(DBG_CAT, String.format("createUsbSerialDevice failed for %s", device.toString()));
                            }
                        } else {
                            DebugLog.debug(DBG_CAT, "connection was null");
                        }
                    } else {
                        DebugLog.debug(DBG_CAT, String.format("Device %s is not supported",device.toString()));
                        serialDevice = null;
                    }
                }
            }
        } else {
            DebugLog.debug(DBG_CAT, "No usbManager");
        }

    }

    @Override
    protected void openConnection() {
        DebugLog.debug(DBG_CAT, "connectImpl");
        if (serialDevice == null) {
            initConnection();
        }
        // notifyConnected runs even when the scan found no device; only isConfigured reports
        // whether serialDevice was set.
        notifyConnected();
    }

    @Override
    protected void closeConnection() {
        DebugLog.debug(DBG_CAT, "disconnectImpl");
        if (serialDevice != null) {
            Log.d(DBG_CAT, "disconnectImpl CLOSE");
            serialDevice.close();
            // Clearing the field lets the next openConnection or isConfigured scan again.
            serialDevice = null;
        }
    }

    @Override
    public String getDriverName() {
        boolean ready = isConnected();
        // Example: an FTDI adapter with isConnected true gives "USB:FTDISerialDevice:OK"; with no
        // device the middle part is empty, as in "USB::NOT OK".
        return String.format("USB:%s:%s", ((serialDevice != null) ? serialDevice.getClass().getSimpleName() : ""), ready ? "OK" : "NOT OK");
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.USB;
    }

    @Override
    protected boolean isConfigured() {
        // A check here can scan for and configure hardware, taking over a second because of the
        // pause in initConnection.
        if (serialDevice == null) {
            initConnection();
        }
        return serialDevice != null;
    }

    @Override
    public int purge() {
        // Only unread input is discarded; the device itself is left untouched and 0 is always
        // returned.
        buffer.clear();
        return 0;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected byte[] readBytes(int numBytes, long timeout) {
        boolean debugEnabled = isDebugLogging();

        if (debugEnabled) {
            DebugLog.debug(DBG_CAT, String.format("Want to read %d bytes", numBytes));
        }

        long start = System.currentTimeMillis();
        // The wait itself is left to ByteQueue.read; the timestamps around it only feed the debug
        // log.
        byte[] bytes = buffer.read(numBytes, timeout);
        long end = System.currentTimeMillis();

        int len = bytes.length;
        if (debugEnabled) {
            DebugLog.debug(DBG_CAT, String.format("Read a chunk of %d bytes in %d ms", len, end - start));
        }

        Log.d(DBG_CAT, String.format("Returning %d bytes", numBytes));
        return bytes;
    }

    /** Write a single data block out to the device */
    @Override
    protected void writeBytes(byte[] data, boolean sendAsSingleChunk, int delayBetweenBytes, int[] delaysAfterSlicesBytes) {
        if (serialDevice != null) {
            // Any nonzero delayBetweenBytes or a non-null delaysAfterSlicesBytes array switches to
            // byte-by-byte writes unless sendAsSingleChunk is set. When serialDevice is null
            // nothing is sent.
            if (sendAsSingleChunk || (delayBetweenBytes == 0 && delaysAfterSlicesBytes == null)) {
                // Send the entire array in one block
                Log.d(DBG_CAT,"write[]");
                if (serialDevice != null) {
                    serialDevice.write(data);
                }
            } else {
                // Let's break it up into byte sized pieces with sleeps inbetween.
                for (int i = 0, dataLength = data.length; i < dataLength; i++) {
                    byte datum = data[i];
                    // The pause comes before every byte except the first, so n bytes get n - 1
                    // gaps.
                    if (i > 0) {
                        try {
                            Thread.sleep(delayBetweenBytes);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                    singleByte[0] = datum;
                    Log.d(DBG_CAT,"write[]");
                    if (serialDevice != null) {
                        serialDevice.write(singleByte);
                    }
                    // Entry i is the pause after byte i, and bytes past the array's end get none.
                    // Example: 3 bytes, delayBetweenBytes 5, delays {0, 20} gives byte 0, 0 ms, 5
                    // ms, byte 1, 20 ms, 5 ms, byte 2.
                    if (delaysAfterSlicesBytes != null) {
                        if (delaysAfterSlicesBytes.length > i) {
                            long sleepTime = delaysAfterSlicesBytes[i];
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends inbound data to the buffer
     */
    void bufferData(byte[] data) {
        buffer.append(data);
    }

    @Override
    public IntentRequest checkRequirements(Activity parent) {
        return null;
    }

}
