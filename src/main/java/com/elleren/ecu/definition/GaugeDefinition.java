/*
 * Plain holder for a gauge's settings: title, units, notes, labels, options, and range, warning
 * and danger limits, all kept as unparsed strings. Key and id are fixed at construction; every
 * other field is set afterwards and stays null until then.
 */
package com.elleren.ecu.definition;

import java.util.ArrayList;

public class GaugeDefinition {
    private String title;
    /**
     * The list getters return these lists themselves, so changes made by a caller show up here.
     */
    private final ArrayList<String> notes = new ArrayList<String>();
    private String units;
    private final ArrayList<String> labels = new ArrayList<String>();
    private String lowWarning;
    private String id;
    private String key;
    /**
     * The range and limit fields hold text as given; nothing checks that low values sit below high
     * ones.
     */
    private String lowValue;
    private final ArrayList<String> options = new ArrayList<String>();
    private String highWarning;
    private String highValue;
    private String highDanger;
    private String lowDanger;

    /**
     * Key and id are stored as given, including null.
     */
    public GaugeDefinition(String key, String id)
    {
        this.key = key;
        this.id = id;
    }

    /**
     * Notes, labels and options keep insertion order and accept duplicates.
     */
    public void addNote(String note) {
          notes.add(note);
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    public void addOption(String option) {
        options.add(option);
    }

    public String getHighDanger()
    {
        return this.highDanger;
    }

    public ArrayList<String> getNotes()
    {
        return this.notes;
    }

    public String getUnits()
    {
        return this.units;
    }

    public ArrayList<String> getLabels()
    {
        return this.labels;
    }

    public String getLowWarning()
    {
        return this.lowWarning;
    }

    public String getId()
    {
        return this.id;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getLowValue()
    {
        return this.lowValue;
    }

    public ArrayList<String> getOptions()
    {
        return this.options;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getHighWarning()
    {
        return this.highWarning;
    }

    public String getHighValue()
    {
        return this.highValue;
    }

    public String getLowDanger()
    {
        return this.lowDanger;
    }

    public void setHighDanger(String highDanger)
    {
        this.highDanger = highDanger;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setLowWarning(String lowWarning)
    {
        this.lowWarning = lowWarning;
    }

    public void setLowValue(String lowValue)
    {
        this.lowValue = lowValue;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setHighWarning(String highWarning)
    {
        this.highWarning = highWarning;
    }

    public void setHighValue(String highValue)
    {
        this.highValue = highValue;
    }

    public void setLowDanger(String lowDanger)
    {
        this.lowDanger = lowDanger;
    }
}
