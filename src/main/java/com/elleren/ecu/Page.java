/*
 * Describes one page by nine command templates (activate, burn, read whole/chunk/value, write
 * whole/chunk/value and test) plus size, identifier, offset and page number. The constructor gives
 * every command an empty CommandFormat, so the getters never return null, and needsBurn and
 * hasTestCommand only ask those instances whether they are supported. The command fields have no
 * setters, so any change goes through the instance a getter returns.
 */
package com.elleren.ecu;

import com.elleren.protocol.CommandFormat;

/**
 * Page definition.
 */
public class Page {
    private CommandFormat activateCommand;
    private CommandFormat burnCommand;
    private CommandFormat readWholeCommand;
    private CommandFormat readChunkCommand;
    private CommandFormat readValueCommand;
    private CommandFormat writeWholeCommand;
    private CommandFormat writeChunkCommand;
    private CommandFormat writeValueCommand;
    private CommandFormat testCommand;
    private int size = 0;

    /**
     * Construct a new page with empty commands.
     */
    public Page() {
        activateCommand = new CommandFormat();
        burnCommand = new CommandFormat();
        readWholeCommand = new CommandFormat();
        readChunkCommand = new CommandFormat();
        readValueCommand = new CommandFormat();
        writeWholeCommand = new CommandFormat();
        writeChunkCommand = new CommandFormat();
        writeValueCommand = new CommandFormat();
        testCommand = new CommandFormat();
    }

    /**
     * Returns this page's own instance, not a copy, so edits through it change the page.
     */
    public CommandFormat getActivateCommand() {
        return activateCommand;
    }

    public CommandFormat getBurnCommand() {
        return burnCommand;
    }

    public CommandFormat getTestCommand() {
        return testCommand;
    }

    @SuppressWarnings("unused")
    public String getPageIdentifier() {
        return pageIdentifier;
    }

    public CommandFormat getReadChunkCommand() {
        return readChunkCommand;
    }

    public CommandFormat getReadValueCommand() {
        return readValueCommand;
    }

    public CommandFormat getReadWholeCommand() {
        return readWholeCommand;
    }

    public int getSize() {
        return size;
    }

    public CommandFormat getWriteChunkCommand() {
        return writeChunkCommand;
    }

    public CommandFormat getWriteValueCommand() {
        return writeValueCommand;
    }

    public CommandFormat getWriteWholeCommand() {
        return writeWholeCommand;
    }

    /**
     * Depends only on burnCommand.isSupported(), so the answer follows whatever is done to that
     * returned instance.
     */
    public boolean needsBurn() {
        return burnCommand.isSupported();
    }

    public void setPageIdentifier(String pageIdentifier) {
        this.pageIdentifier = pageIdentifier;
    }

    /**
     * Any int is accepted; no range check is made.
     */
    public void setSize(int size) {
        this.size = size;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasTestCommand() {
        return testCommand.isSupported();
    }

    /**
     * Prints the commands through CommandFormat's toString, followed by identifier, size, offset
     * and page number.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Page [activateCommand=");
        builder.append(activateCommand);
        builder.append(", burnCommand=");
        builder.append(burnCommand);
        builder.append(", readWholeCommand=");
        builder.append(readWholeCommand);
        builder.append(", readChunkCommand=");
        builder.append(readChunkCommand);
        builder.append(", readValueCommand=");
        builder.append(readValueCommand);
        builder.append(", writeWholeCommand=");
        builder.append(writeWholeCommand);
        builder.append(", writeChunkCommand=");
        builder.append(writeChunkCommand);
        builder.append(", writeValueCommand=");
        builder.append(writeValueCommand);
        builder.append(", pageIdentifier=");
        builder.append(pageIdentifier);
        builder.append(", size=");
        builder.append(size);
        builder.append(", offset=");
        builder.append(mOffset);
        builder.append(", pageNumber=");
        builder.append(mPageNumber);
        builder.append("]");
        return builder.toString();
    }

    /**
     * These defaults mean toString prints 0 and an empty identifier, never null, before any setter
     * runs.
     */
    private int mOffset = 0;
    private int mPageNumber = 0;
    private String pageIdentifier = "";
}
