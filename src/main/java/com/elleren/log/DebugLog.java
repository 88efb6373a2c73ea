/*
 * Process-wide logger that sends each message to Android's log at once and also queues it for a
 * single background thread that appends it to a file. The first enqueue starts that thread, which
 * opens the file and then blocks on the queue forever, writing and flushing one timestamped entry
 * at a time. If the thread dies, for example on a write error, later messages still reach
 * Android's log but are no longer queued.
 */
package com.elleren.log;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.file_io.FileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public enum DebugLog {

    INSTANCE;

    private static final String TAG = DebugLog.class.getName();

    private File logFile;

    // This thread is used for async logging
    private Thread thread = null;

    // Using a blocking queue to make sure the entries are logged in the same order as they are created.
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>(); // unlimited size

    private FileWriter writer;

    // Avoids writing large files
    private static final int MAX_DEBUG_FILE_SIZE = 512 * 1024;

    class LogWriter implements Runnable {

        @Override
        public void run() {
            try {
                openLogFile();
                // An IOException from opening or writing ends run, and the thread ends with it.
                writeEntries();
            } catch (final IOException e) {
                CrashLogger.logException(e);
            }
        }

        @SuppressLint("DefaultLocale")
        private void writeEntries() throws IOException {
            while (true) {
                String entry = null;
                try {
                    // take blocks until an entry arrives; an interrupt leaves entry null, and the
                    // loop simply waits again.
                    entry = DebugLog.this.queue.take();
                } catch (final InterruptedException e) {
                    // No problem, just try again.
                }
                if ((DebugLog.this.writer != null) && (entry != null)) {
                    final long time = System.currentTimeMillis();
                    CrashLogger.log(entry);
                    // Each line gets the date, time and milliseconds of writing, not of the log
                    // call, followed by the entry, which already starts with the caller's thread
                    // name.
                    DebugLog.this.writer.write(String.format("%tD %tT.%tL %s%n",
                            time, time, time, entry));
                    DebugLog.this.writer.flush(); // Force output
                }
            }
        }

        private void openLogFile() throws IOException {
            // Runs once per thread start, and getLogFile returns null until this has run.
            if (DebugLog.this.logFile == null) {
                // a file to write the debug messages
                final File dir = FileManager.INSTANCE
                        .getLocalDirectory("debuglog");
                DebugLog.this.logFile = new File(dir, "debug_log.txt");

                // A 600 KB file exceeds the 512 KiB limit and is started afresh, while a smaller
                // one is appended to.
                final boolean append = DebugLog.this.logFile.length() < DebugLog.MAX_DEBUG_FILE_SIZE;
                DebugLog.this.writer = new FileWriter(DebugLog.this.logFile,
                        append);
            }
        }

    }

    public static void debug(final String tag, final String msg) {
        DebugLog.debug(tag + ":" + msg);
    }

    public static void error(final String tag, final String msg,
                             final Throwable e) {
        DebugLog.error(tag + ":" + msg, e);
    }

    public static void error(final String msg, final Throwable e) {
        Log.e(DebugLog.TAG, msg, e);
        DebugLog.INSTANCE.enqueue(msg);
        // Adds two queue entries: the message, then the throwable's message or NoThrow; a null
        // getMessage becomes (null msg) in enqueue.
        DebugLog.INSTANCE
                .enqueue(e != null ? e.getMessage() : "NoThrow");
    }

    public static void debug(final String msg) {
        Log.d(DebugLog.TAG, msg);
        DebugLog.INSTANCE.enqueue(msg);
    }

    public static void error(final String msg) {
        Log.e(DebugLog.TAG, msg);
        DebugLog.INSTANCE.enqueue(msg);
    }

    private synchronized void enqueue(String msg) {
        final String thName = Thread.currentThread().getName();
        // Because enqueue is synchronized, only one caller can create the writer thread, and as a
        // daemon that thread does not keep the JVM running.
        if (this.thread == null) {
            final Runnable r = this.new LogWriter();
            this.thread = new Thread(r, "DebugLogThread");
            this.thread.setDaemon(true);
            this.thread.start();
        }
        if (!this.thread.isAlive()) {
            // The writer thread has ended, so nothing would take the entry.
            return;
        }
        if (msg == null) {
            msg = "(null msg)";
        }
        this.queue.add(String.format("%s\t%s", thName, msg));
    }

    public File getLogFile() {
        return this.logFile;
    }

}
