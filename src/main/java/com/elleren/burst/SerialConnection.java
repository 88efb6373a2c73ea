/*
 * Base class for every transport. Its final connect, disconnect, read and write calls wrap
 * abstract hooks with traffic logging, error handling and status messages. connect stores the
 * Handler before openConnection, because subclasses report through notifyConnected,
 * notifyConnectFailed and notifyConnectionLost, which set the connected flag and post message
 * codes 1, 4 and 3 to that handler. A failed write posts code 2. isUsableSafely turns exceptions
 * from isConfigured into false.
 */
package com.elleren.burst;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elleren.analytics.Analytics;
import com.elleren.io.ConnectionType;
import com.elleren.io.IntentRequest;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class SerialConnection {
    /**
     * Static, so one switch covers all connections; on by default.
     */
    private static volatile boolean debugLogging = true;
    private Handler handler;
    byte[] singleByte = new byte[1];
    private boolean connected = false;

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    @SuppressLint("DefaultLocale")
    private void logTraffic(byte[] buffer, int requestedBytes, boolean isInput, int interWriteDelay) {
        // A -1 read has no fixed length, so the hex dump is capped at 50 bytes.
        if (requestedBytes == -1) {
            requestedBytes = 50; /* Log a max of the first 50 bytes of the array. */
            DebugLog.debug("Limited to first 50 bytes");
        }

        DebugLog.debug(String.format("%s: %s %s iwd=%d",
                getClass().getName(),
                isInput ? "READ" : "WRITE",
                StringUtils.hexDump(buffer, requestedBytes),
                interWriteDelay));
    }

    /**
     * Posts only the message code, with an empty Bundle; sendMessage needs connect to have set the
     * handler first.
     */
    private void sendMessage(int message) {
        Message msg = handler.obtainMessage(message);

        // Attach an empty Bundle to the message, then post it on the Handler.
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        Log.d("ECUConnection", "Sending Message " + msg.toString());
        handler.sendMessage(msg);
    }

    public static void setDebugLogging(boolean debugLogging) {
        SerialConnection.debugLogging = debugLogging;
    }

    public final void connect(Handler messageHandler) {
        DebugLog.debug("ECUConnection", "ECUConnectionBase::connect");

        handler = messageHandler;

        // The subclass may report its status from another thread after this returns; analytics log
        // the driver whatever the outcome.
        openConnection();

        Analytics.INSTANCE.logDriverUsed(getDriverName());
    }

    public final void disconnect() {
        // Cleared before closing, so isConnected is false while the transport shuts down.
        connected = false;

        closeConnection();
    }


    void notifyConnectFailed() {
        connected = false;
        sendMessage(4);
    }

    void notifyConnected() {
        connected = true;
        sendMessage(1);
    }

    void notifyConnectionLost() {
        connected = false;
        sendMessage(3);
    }

    public final boolean isConnected() {
        return connected;
    }

    final boolean isUsableSafely() {
        try { return isConfigured(); }
        catch (RuntimeException e) {
            Log.e("ECUConnection", "RTE whilst testing usability.", e);
        }

        return false;
    }

    /**
     * A RuntimeException from the subclass is logged with its stack trace and turned into a single
     * zero byte, which reads the same as a real one-byte read of 0.
     */
    public final byte[] read(int requestedBytes, long timeoutMs) {
        byte[] readBytes = null;

        try {
            readBytes = readBytes(requestedBytes, timeoutMs);

            if (debugLogging)
                logTraffic(readBytes, requestedBytes, true, 0);
        } catch (RuntimeException e) {
            // An exception happened reading.  Log it and return a single zero byte.
            Log.e("ECUConnection", "RTE whilst attempting a read.", e);

            DebugLog.error("RTE: " + e.getMessage() + " " + e.getClass().getName());
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            DebugLog.error(sw.toString());

            readBytes = new byte[] {0};
        }

        return readBytes;
    }

    /**
     * Logs the whole buffer before writing. A RuntimeException drops the connection and then posts
     * code 2, after disconnect has already cleared the connected flag.
     */
    public final void write(byte[] buffer, boolean atomic, int interWriteDelay, int[] interByteDelay) {
        try {
            if (debugLogging)
                logTraffic(buffer, buffer.length, false, interWriteDelay);

            writeBytes(buffer, atomic, interWriteDelay, interByteDelay);
        } catch (RuntimeException e) {
            DebugLog.debug("ECUConnection" , "RTE whilst attempting a wrrte");
            // An exception happened writing.  Close the stream and report back.
            Log.e("ECUConnection", "RTE whilst attempting a write.  Dropping the connection!", e);

            disconnect();

            sendMessage(2);
        }
    }

    protected abstract void openConnection();

    protected abstract void closeConnection();

    public abstract int purge();

    public abstract String getDriverName();

    public abstract ConnectionType getType();

    public abstract IntentRequest checkRequirements(Activity context);

    protected abstract boolean isConfigured();

    protected abstract byte[] readBytes(int requestedBytes, long timeoutMs);

    protected abstract void writeBytes(byte[] buffer, boolean atomic, int interWriteDelay, int[] interByteDelay);
}
