/*
 * Connects to a saved Bluetooth device over an RFCOMM serial-port socket and serves it through the
 * SerialConnection read and write calls. openConnection starts a connect worker. Once a socket is
 * up, that worker clears the ring buffer, reports the connection and hands the socket to
 * onSocketConnected, which starts a second worker that reads without pause into the shared
 * RingBuffer. readBytes waits on the ring buffer's backing array as a monitor until that reader
 * notifies it that the requested length has arrived, or until the timeout ends. Writes run on the
 * caller's thread, straight to the connected worker's output stream.
 */
package com.elleren.burst;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.activity.DeviceListActivity;
import com.elleren.io.ConnectionType;
import com.elleren.io.IntentRequest;
import com.elleren.io.RingBuffer;
import com.elleren.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection extends SerialConnection {
    /**
     * The well-known Serial Port Profile service UUID, used for both the secure and the insecure
     * socket attempt.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Filled by the connected worker and emptied by readBytes and purge; its backing array is also
     * the monitor for locking and for wait/notify between those threads.
     */
    private final RingBuffer readBuffer = new RingBuffer(4096);

    /**
     * Byte count the latest readBytes caller is waiting for, with -1 meaning whatever arrives; it
     * is written on the caller's thread and read on the reader thread, hence volatile.
     */
    private volatile int requestedLength;

    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Copied from preferences by isConfigured, which openConnection runs through isUsableSafely
     * before it resolves the device.
     */
    private String macAddress;
    /**
     * State of a connection attempt still in progress; onSocketConnected nulls both fields under
     * this object's lock once the socket is handed over.
     */
    private ConnectThread  connectThread;
    private Thread         connectThreadHandle;
    /**
     * State of an established connection; set together, under this object's lock, only in
     * onSocketConnected.
     */
    private ConnectedThread connectedThread;
    private Thread         connectedThreadHandle;

    /**
     * UsbConnectionManager constructs this only when bluetoothEnabled is true, which needs a
     * non-null default adapter.
     */
    BluetoothConnection() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Called by the connect worker while it already holds this object's lock, and the lock is
     * reentrant. Swapping the connect fields for the new connected worker in one locked block
     * means closeConnection sees either the attempt or the live connection, never a mix.
     */
    static void onSocketConnected(BluetoothConnection btCon, BluetoothSocket newSocket) {
        synchronized (btCon) {
            btCon.connectThread = null;
            btCon.connectThreadHandle = null;

            btCon.connectedThread = btCon.new ConnectedThread(newSocket);
            btCon.connectedThreadHandle = new Thread(btCon.connectedThread);
            btCon.connectedThreadHandle.setName("ConnectedRunnable");
            btCon.connectedThreadHandle.start();
        }
    }

    /**
     * Does nothing when isConfigured fails or throws. The blocking socket connect runs on its own
     * thread, and the outcome is reported later through notifyConnected or notifyConnectFailed.
     */
    public void openConnection() {
        if (isUsableSafely()) {
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

            connectThread = new ConnectThread(bluetoothDevice);
            connectThreadHandle = new Thread(connectThread);
            connectThreadHandle.setName("ConnectRunnable");
            connectThreadHandle.start();
        }
    }

    /**
     * Cancelling the attempt only sets a flag, because the blocking connect is not interrupted;
     * the connect worker then closes its new socket when connect returns. Cancelling the live
     * connection closes its streams and socket, which ends the reader's blocking read.
     */
    public void closeConnection() {
        // Cancel any thread attempting to make a connection
        if (connectThreadHandle != null) {
            // Local copy, because onSocketConnected may null the field on the worker thread.
            ConnectThread conThread = connectThread;
            if (conThread != null) {conThread.cancel();}
        }

        // Cancel any thread currently running a connection
        synchronized (this) {
             // A non-null handle implies a non-null connectedThread, since onSocketConnected sets
             // both inside this same lock.
             if (connectedThreadHandle != null) {connectedThread.cancel();}
        }
    }

    @Override
    public ConnectionType getType() {return ConnectionType.BLUETOOTH;}

    @Override
    public IntentRequest checkRequirements(Activity activity) {
        // Reports the first unmet requirement as an intent for the caller to start; null means
        // Bluetooth is on and a device address is saved.
        if (!bluetoothAdapter.isEnabled()) {
            Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Request code 1: enable Bluetooth
            return new IntentRequest(serverIntent, 1);
        }

        // This local shadows the field, so this check leaves macAddress unchanged; only
        // isConfigured stores it.
        String macAddress = AppPreferences.getString(R.string.prefkey_ecu_bt_mac);
        if (macAddress == null) {
            Intent serverIntent = new Intent(activity, DeviceListActivity.class);
            // Request code 0: pick a device
            return new IntentRequest(serverIntent, 0);
        }

        return null;
    }

    @Override
    protected boolean isConfigured() {
        // Same two checks as checkRequirements, but without intents; on success it also stores the
        // address that openConnection connects to.
        if (!bluetoothAdapter.isEnabled()) {return false;}

        String btMac = AppPreferences.getString(R.string.prefkey_ecu_bt_mac);

        if (btMac == null) {return false;}

        macAddress = btMac;

        return true;
    }

    @Override
    public int purge() {
        // Locks the array monitor shared with readBytes and the buffer clear in ConnectThread;
        // returns how many bytes were thrown away, 0 when the buffer is empty.
        synchronized (readBuffer.buffer) {
            return readBuffer.available() != 0 ? readBuffer.drain().length : 0;
        }
    }

    @Override
    public byte[] readBytes(int numBytes, long timeoutMs) {
        // Set before taking the lock, so the reader thread can compare against the new target
        // while this thread waits.
        requestedLength = numBytes;

        synchronized (readBuffer.buffer) {
            // A -1 request always waits, and the reader never notifies for -1, so it waits the
            // full timeout and then drains. Example: numBytes 8 with 3 available waits up to
            // timeoutMs, and the reader's notify ends the wait once 8 are there. An interrupt just
            // ends the wait early.
            if (numBytes > readBuffer.available() || numBytes == -1) {
                // Not enough bytes available to service this.
                try {
                    readBuffer.buffer.wait(timeoutMs);
                }
                catch (InterruptedException iex) {}
            }

            // -1 returns everything buffered; any other count goes to RingBuffer.read.
            return numBytes == -1 ? readBuffer.drain() : readBuffer.read(numBytes);
        }
    }

    @Override
    public void writeBytes(byte[] data, boolean atomic, int interWriteDelay, int[] interByteDelay) {
        // Local copy, since the field is replaced on reconnect; before a connection exists the
        // data is dropped without error.
        ConnectedThread conThread = connectedThread;
        if (conThread != null) {conThread.write(data, atomic, interWriteDelay, interByteDelay);}
    }

    @Override
    public String getDriverName() {
        return "Bluetooth";
    }

    private class ConnectThread implements Runnable {
        private final BluetoothDevice btDevice;
        /**
         * Guarded by the outer connection's lock, so cancel and the check-then-hand-over in run
         * cannot interleave.
         */
        private boolean cancelled = false;

        ConnectThread(BluetoothDevice device) {
            btDevice = device;
        }

        public void cancel() {
            synchronized (BluetoothConnection.this) {cancelled = true;}
        }

        @Override
        public void run() {
            Log.i("ConnectRunnable", "BEGIN ConnectRunnable");

            // Discovery still running slows a connection attempt, so it is stopped before
            // connecting.
            bluetoothAdapter.cancelDiscovery();

            BluetoothSocket btSocket = null;

            try {
                // Tries a secure socket first; on any IOException the failed socket is closed and
                // an insecure one is tried with the same UUID.
                btSocket = btDevice.createRfcommSocketToServiceRecord(sppUuid);

                // This is a blocking call and will only return on a
                // successful connection or an exception
                btSocket.connect();
            }
            catch (IOException e1) {
                try {
                    DebugLog.debug("Bluetooth_ECUConnection", "Failed with createRfcommSocketToServiceRecord");

                    if (btSocket != null) {
                        try {btSocket.close();} catch (IOException ignored) {}
                    }
                    btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                    btSocket.connect();
                }
                catch (IOException e2) {
                    DebugLog.error("Bluetooth_ECUConnection", "Could not get BT socket!", e2);
                    if (btSocket != null) {
                        try {btSocket.close();} catch (IOException ignored) {}
                    }
                    // Null marks total failure for the branch below, which reports connect failed.
                    btSocket = null;
                }
            }

            // A cancel that came during the blocking connect is seen here: the new socket is
            // closed and neither success nor failure is reported.
            if (btSocket != null) {
                // A Socket is connected

                // Do we need to be cancelled? If so, close down.
                synchronized (BluetoothConnection.this) {
                    if (cancelled) {
                        try {
                            btSocket.close();
                        } catch (IOException e) {
                            Log.e("Bluetooth_ECUConnection", "close() of connect socket failed", e);
                        }
                    } else {
                        // Flush the read buffer.
                        synchronized (readBuffer.buffer) {
                            // Removes bytes left from an earlier session before the new reader
                            // starts, so the first read sees only fresh data.
                            readBuffer.clear();
                        }

                        // Let the world know we're connected.
                        notifyConnected();

                        // Done while still holding the lock, so a cancel cannot slip in between
                        // the check and the handover.
                        BluetoothConnection.onSocketConnected(BluetoothConnection.this, btSocket);
                    }
                }
            } else {
                // Failed to connect
                notifyConnectFailed();
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all incoming and
     * outgoing transmissions.
     */
    private class ConnectedThread implements Runnable {
        private final BluetoothSocket socket;
        /**
         * Both streams stay null if getting them failed; run then throws at once and reports the
         * connection lost.
         */
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * Cleared by cancel before closing, so the IOException that closing causes in run is not
         * reported as a lost connection.
         */
        private volatile boolean running = true;

        ConnectedThread(BluetoothSocket socket) {
            Log.d("Bluetooth_ECUConnection", "create ConnectedThread");

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("Bluetooth_ECUConnection", "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void cancel() {
            running = false;

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {}
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {}
            }

            try {
                socket.close();
            } catch (IOException e) {
                Log.e("Bluetooth_ECUConnection", "close() of connect socket failed", e);
            }
        }

        public void write(byte[] buffer, boolean atomic, int interWriteDelay, int[] interByteDelay) {
            // Paced path, chosen when not atomic and either delay is given. Before each byte after
            // the first it sleeps interWriteDelay; after each byte it flushes and sleeps
            // interByteDelay[index] if the array is long enough. Example: 3 bytes, interWriteDelay
            // 10, interByteDelay {5}: byte 0, sleep 5, sleep 10, byte 1, sleep 10, byte 2, 25 ms
            // in all.
            if (!atomic && (interWriteDelay != 0 || interByteDelay != null)) {
                try {
                    int dataLength = buffer.length;

                    for (int index = 0; index < dataLength; index++) {
                        if (index > 0) {
                            try {
                                Thread.sleep(interWriteDelay);
                            } catch (InterruptedException ignored) {}
                        }

                        outputStream.write(buffer[index]);
                        outputStream.flush();

                        if (interByteDelay != null && interByteDelay.length > index) {
                            try {
                                Thread.sleep(interByteDelay[index]);
                            } catch (InterruptedException ignored) {}
                        }
                    }
                } catch (IOException e) {
                    Log.e("Bluetooth_ECUConnection", "Exception during write", e);
                }
            }
            else {
                // Otherwise the whole array goes in one write, skipped after cancel.
                if (running) {
                    try {
                        outputStream.write(buffer);
                    } catch (IOException e) {
                        Log.e("Bluetooth_ECUConnection", "Exception during write", e);
                    }
                }
            }
        }

        @Override
        public void run() {
            Log.i("Bluetooth_ECUConnection", "BEGIN mConnectedThread");

            try {
                while (running) {
                    if (inputStream == null) {throw new IOException("No input stream!");}

                    // Reads straight into the ring buffer's backing array at its write position,
                    // at most free() bytes, then commits the count so it becomes available.
                    byte[] buffer = readBuffer.buffer;
                    int writePosition = readBuffer.writePos;
                    int writeSpace = readBuffer.free();

                    int bytesRead = inputStream.read(buffer, writePosition, writeSpace);

                    readBuffer.commit(bytesRead);

                    // Wakes the waiting reader only once its full count is buffered; -1 requests
                    // are left to time out. notify needs the monitor, hence the synchronized
                    // block.
                    if (requestedLength <= readBuffer.available() && requestedLength != -1) {
                        synchronized (buffer) {buffer.notify();}
                    }
                }
            } catch (IOException e) {
                // running still true means the stream failed or the other side closed it, not a
                // local cancel.
                if (running) {
                    // The connection was lost
                    notifyConnectionLost();
                }
            }
        }
    }

}
