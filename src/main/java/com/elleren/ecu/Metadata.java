package com.elleren.ecu;

import java.util.HashMap;

public class Metadata {
    private String mName = "";
    private String mTitle = "";
    private final HashMap<String, String> mEntries = new HashMap<>();

    public void putEntry(String key, String value) {
        // A repeated key replaces the earlier value.
        mEntries.put(key, value);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the live map, so changes made by callers affect this object.
     */
    public HashMap<String, String> getEntries() {
        return mEntries;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

}
