/*
 * openConnection starts a daemon thread that connects to the host and port last parsed by
 * isConfigured, publishes the socket and output stream under the object lock, and then copies
 * incoming bytes into buffer until the stream ends or fails. closeConnection clears the same
 * fields under that lock before closing, so a reader finishing later can tell a local close from a
 * remote one and reports nothing. readBytes and purge drain buffer. writeBytes sends through
 * whatever output stream is current.
 */
package com.elleren.burst;

import android.app.Activity;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.io.ConnectionType;
import com.elleren.io.IntentRequest;
import com.elleren.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Serial link over TCP to the host and port set in the app's settings. A reader thread queues what
 * arrives; the peer closing the socket counts as a lost connection.
 */
class SocketConnection extends SerialConnection {
    private static final String DBG_CAT = "SocketConnection";
    /**
     * The connect attempt gives up after 5 seconds and is then reported as a failed connect.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Written by the reader thread and read by readBytes and purge on other threads.
     */
    private final ByteQueue buffer = new ByteQueue();

    /**
     * socket is the open link and connecting is the one still connecting; both are volatile
     * because the reader thread also reads them outside the lock.
     */
    private volatile Socket socket;
    private volatile Socket connecting;
    private volatile OutputStream outputStream;
    private String host;
    private int port;

    SocketConnection() {
    }

    @Override
    protected void openConnection() {
        // A connection that cannot be used fails at once, without a thread.
        if (!isUsableSafely()) {
            notifyConnectFailed();
            return;
        }
        // These are copied so the thread uses the values current at this call, even if
        // isConfigured later changes the fields.
        final String targetHost = host;
        final int targetPort = port;
        final Socket newSocket = new Socket();
        // Recorded as pending so closeConnection can close it and abort the blocking connect.
        connecting = newSocket;

        Thread reader = new Thread(() -> {
            boolean opened = false;
            try {
                newSocket.connect(new InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT_MS);
                newSocket.setTcpNoDelay(true);
                InputStream inputStream = newSocket.getInputStream();
                // This takes the same lock as closeConnection. If a close ran during connect,
                // connecting no longer points to this socket, and the thrown exception leaves
                // opened false.
                synchronized (SocketConnection.this) {
                    if (connecting != newSocket) {
                        throw new IOException("connect cancelled");
                    }
                    connecting = null;
                    // Bytes left over from an earlier link are dropped before this link's data
                    // arrives.
                    buffer.clear();
                    outputStream = newSocket.getOutputStream();
                    socket = newSocket;
                }
                opened = true;
                notifyConnected();

                byte[] chunk = new byte[1024];
                int count;
                // read blocks until data arrives. It returns -1 when the peer ends the stream and
                // throws when this side closes the socket.
                while ((count = inputStream.read(chunk)) != -1) {
                    // Only the bytes actually read are queued; a read of 300 bytes queues a
                    // 300-byte array.
                    buffer.append(Arrays.copyOf(chunk, count));
                }
            } catch (IOException e) {
                DebugLog.debug(DBG_CAT, "Socket " + targetHost + ":" + targetPort + " ended: " + e.getMessage());
            }

            if (!opened) {
                // A failed connect is reported only while it is still the pending one, so a
                // connect aborted by closeConnection stays silent.
                if (connecting == newSocket) {
                    notifyConnectFailed();
                }
            } else if (socket == newSocket) {
                // Closed by the peer or broken; a close from this side has already cleared socket.
                socket = null;
                outputStream = null;
                notifyConnectionLost();
            }
            try {
                // The socket is closed on every exit path, including after a failed connect.
                newSocket.close();
            } catch (IOException ignored) {
            }
        });
        reader.setName(DBG_CAT);
        // As a daemon, the reader thread does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void closeConnection() {
        Socket oldSocket;
        Socket pendingSocket;
        // The fields are swapped under the lock and the sockets are closed outside it. Closing
        // makes a blocked connect or read throw, and the reader thread then finds the fields
        // already cleared.
        synchronized (this) {
            oldSocket = socket;
            pendingSocket = connecting;
            socket = null;
            connecting = null;
            outputStream = null;
        }
        if (pendingSocket != null) {
            try {
                pendingSocket.close();
            } catch (IOException ignored) {
            }
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                DebugLog.debug(DBG_CAT, "close failed: " + e.getMessage());
            }
        }
    }

    @Override
    public int purge() {
        // The bytes buffer.read(-1, 0) returns are thrown away; only their count is returned.
        return buffer.read(-1, 0).length;
    }

    @Override
    public String getDriverName() {
        return "TCP";
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.NETWORK;
    }

    @Override
    public IntentRequest checkRequirements(Activity context) {
        // Host and port are entered in the app's settings; there is nothing to ask for here.
        return null;
    }

    @Override
    protected boolean isConfigured() {
        String hostSetting = AppPreferences.getString(R.string.prefkey_ecu_host);
        String portSetting = AppPreferences.getString(R.string.prefkey_ecu_port);
        // A blank host or a missing port means the link is not configured.
        if (hostSetting == null || hostSetting.trim().isEmpty() || portSetting == null) {
            return false;
        }
        try {
            // Surrounding spaces are allowed, so " 5555 " gives 5555. With "abc" the method
            // returns false and host is left unchanged.
            port = Integer.parseInt(portSetting.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        host = hostSetting.trim();
        return true;
    }

    @Override
    protected byte[] readBytes(int requestedBytes, long timeoutMs) {
        byte[] bytes = buffer.read(requestedBytes, timeoutMs);
        // When the read returns null, callers get an empty array instead.
        return bytes != null ? bytes : new byte[0];
    }

    @Override
    protected void writeBytes(byte[] data, boolean atomic, int interWriteDelay, int[] interByteDelay) {
        // A local copy keeps the stream fixed while a concurrent close clears the field. Without a
        // stream, the data is dropped without any error.
        OutputStream out = outputStream;
        if (out == null) {
            return;
        }
        try {
            // An atomic write, or one with no pacing at all, goes out as a single write.
            if (atomic || (interWriteDelay == 0 && interByteDelay == null)) {
                out.write(data);
            } else {
                // Paced: interWriteDelay before every byte but the first, interByteDelay[i] after
                // byte i.
                for (int i = 0; i < data.length; i++) {
                    if (i > 0) {
                        sleep(interWriteDelay);
                    }
                    out.write(data[i]);
                    out.flush();
                    // Example: three bytes with interWriteDelay 5 and interByteDelay {1} give byte
                    // 0, a 1 ms pause, a 5 ms pause, byte 1, a 5 ms pause, then byte 2.
                    if (interByteDelay != null && interByteDelay.length > i) {
                        sleep(interByteDelay[i]);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // Write errors are only logged; the link state is left as it is.
            DebugLog.error(DBG_CAT, "Exception during write", e);
        }
    }

    private static void sleep(long ms) {
        try {
            // An interrupt ends the pause early, and writing goes on.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
