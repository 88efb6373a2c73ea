/*
 * Stores descriptive data about a tune: name, title, author, write date, comment, file format,
 * firmware info, page count, signature and a free-form string map. Each setter overwrites its
 * field; strings start empty, and the file format and page count start at 0 until set.
 */
package com.elleren.ecu;

import java.util.HashMap;

public class Metadata {
    private String mName = "";
    private String mTitle = "";
    private final HashMap<String, String> mEntries = new HashMap<>();
    private String mAuthor = "";
    private String mWriteDate = "";
    private String mTuneComment = "";
    private double mFileFormat;
    private String mFirmwareInfo = "";
    private int mNumberOfPages;
    private String mSignature = "";

    /**
     * HashMap.put replaces any earlier value for a repeated key, and the map keeps no insertion
     * order.
     */
    public void putEntry(String key, String value) {
        mEntries.put(key, value);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the live map, so a caller's changes are seen by this object.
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

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setWriteDate(String writeDate) {
        mWriteDate = writeDate;
    }

    public String getTuneComment() {
        return mTuneComment;
    }

    public void setTuneComment(String tuneComment) {
        mTuneComment = tuneComment;
    }

    public void setFileFormat(double fileFormat) {
        mFileFormat = fileFormat;
    }

    public void setFirmwareInfo(String firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    public void setNumberOfPages(int numberOfPages) {
        mNumberOfPages = numberOfPages;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }
}
