package com.elleren.ms3;

import com.elleren.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the ECU's SD card for SDCardTestActivity. No SD-card command of the ECU is described
 * anywhere in the program (no INI entry, no command class), so the card cannot be read: a scan
 * lists nothing, logs why, and shows the current path.
 */
public class SdCardBrowser
{
    private static final String TAG = "SdCardBrowser";

    /** Callbacks to the screen that shows the browser. */
    public interface BrowserListener
    {
        void refreshList();

        void showPath(String path);

        void startScan();
    }

    private final List<String> entries = new ArrayList<>();
    private String path = "/";
    private BrowserListener listener;

    public void setListener(BrowserListener listener)
    {
        this.listener = listener;
    }

    /** Ready to browse: asks the listener to start the first scan. */
    public void init()
    {
        listener.startScan();
    }

    /** Lists the current directory of the card. */
    public void scan()
    {
        entries.clear();
        DebugLog.debug(TAG, "No ECU SD-card command is known, so " + path + " cannot be listed");
        listener.showPath(path);
        listener.refreshList();
    }

    /** Goes into the entry at the given position and lists it. */
    public void openEntry(int position)
    {
        path = path + entries.get(position) + "/";
        scan();
    }

    public int getCount()
    {
        return entries.size();
    }

    public String getFileName(int position)
    {
        return entries.get(position);
    }
}
