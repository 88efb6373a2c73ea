/*
 * Holds the shared definition behind a group of generated tables. It keeps the row and column
 * counts, a page index that the AdcTable and ThermistorTable encoders use as their scale, a title,
 * a page count and a write command template. It also holds a sorted map of strings, value ranges
 * by key, and the AdcTable entries and ThermistorTable curves that belong to it. The active key
 * picks which range getValueDefinition returns, or DEFAULT when none matches.
 */
package com.elleren.ecu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.elleren.definition.ValueRange;
import com.elleren.log.DebugLog;
import com.elleren.protocol.CommandFormat;

public class ReferenceTable {
    public ReferenceTable(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Adds an ADC table entry.
     */
    public void addEntry(AdcTable entry) {
        entries.add(entry);
    }

    /**
     * Keyed by def.getKey(), so a second range with the same key replaces the first.
     */
    public void addValueDefinition(ValueRange def) {
        valueDefinitions.put(def.getKey(), def);
    }

    public void addCurve(ThermistorTable curve) {
        curves.add(curve);
    }

    /**
     * Copies layout, title, generator and command settings. The entries, curves and strings
     * collections are shared rather than copied, so later additions through either table show in
     * both. Name, id, value ranges and active key stay this table's own.
     */
    void copyFrom(ReferenceTable other) {
        rowCount = other.rowCount;
        columnCount = other.columnCount;

        pageIndex = other.pageIndex;
        title = other.title;
        thermGenerator = other.thermGenerator;
        thermistorGeneratorArg = other.thermistorGeneratorArg;
        entries = other.entries;

        pageCount = other.pageCount;
        writeCommand = other.writeCommand;
        strings = other.strings;
        curves = other.curves;
    }

    /**
     * Gets ROW count.
     */
    int getRowCount() {
        return rowCount;
    }

    /**
     * Gets COLUMN count.
     */
    int getColumnCount() {
        return columnCount;
    }

    public String getId() {
        return id;
    }

    public ValueRange getValueDefinition() {
        final ValueRange def = valueDefinitions.get(getActiveKey());
        return def == null ? ValueRange.DEFAULT : def;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the PAGE index.
     */
    public int getPageIndex() {
        return pageIndex;
    }


    /**
     * With no active key set, returns the smallest strings key, because the TreeMap orders its
     * keys (keys "b" and "a" give "a"). If the strings map is also empty, iterator().next() throws
     * NoSuchElementException.
     */
    public String getActiveKey() {
        if(activeKey == null) {
            return strings.keySet().iterator().next();
        } else {
            return activeKey;
        }
    }

    public ArrayList<AdcTable> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public int getPageCount() {
        return pageCount;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public ArrayList<ThermistorTable> getCurves() {
        return curves;
    }

    public CommandFormat getWriteCommand() {
        return writeCommand;
    }

    /**
     * Sets the ROW count.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Sets the COLUMN count.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setActiveKey(String activeKey) {
        this.activeKey = activeKey;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Stores only the exact name thermGenerator; any other name leaves both fields unchanged.
     */
    public void setThermGenerator(String thermGeneratorName, String param) {
        if (!"thermGenerator".equals(thermGeneratorName))
            return;
        this.thermGenerator = thermGeneratorName;
        this.thermistorGeneratorArg = param;
    }

    /**
     * The first call wins, and later calls are logged and ignored. A bare "t" becomes the template
     * "t%i%v". String.replace then removes each literal backslash followed by $tsCanId before
     * parsing. A null cmd throws NullPointerException at replace.
     */
    public void setWriteCommand(String cmd) {
        if (writeCommand != null) {
            DebugLog.debug("ReferenceTable", String.format("Attempting to override writecommand %s with %s, not doing it", writeCommand.getCommand(), cmd));
            return;
        }
        if ("t".equals(cmd))
            cmd = "t%i%v";
        cmd = cmd.replace("\\$tsCanId", "");
        writeCommand = new CommandFormat();
        writeCommand.parseTemplate(cmd);
    }

    private final String name;
    private final String id;

    private Map<String, String> strings = new TreeMap<>();
    private final Map<String, ValueRange> valueDefinitions = new HashMap<>();
    private ArrayList<AdcTable> entries = new ArrayList<>();
    private ArrayList<ThermistorTable> curves = new ArrayList<>();
    private String activeKey;


    private int rowCount;
    private int columnCount;
    private int pageIndex;
    private String title;
    private String thermGenerator;
    private String thermistorGeneratorArg;
    private int pageCount;
    private CommandFormat writeCommand;
}
