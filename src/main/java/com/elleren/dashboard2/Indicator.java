/*
 * Two-state dashboard indicator with an off text, an on text and a colour status for each state.
 * The constructor fixes the label, which serves as both descriptor and text. setStatuses can later
 * replace the default INACTIVE/ACTIVE statuses by colour name.
 */
package com.elleren.dashboard2;

import com.elleren.ecu.Controller;

public class Indicator extends DashItem {

    private final String description;
    private final String onText;
    private final String offText;
    private final String label;

    // Default color state.
    private Status offStatus;
    private Status onStatus;

    public Indicator(final Controller context,
                     final String description, final String offText,
                     final String onText) {
        super(context);
        this.description = description;
        // Equal texts give a single label; otherwise both are joined, so off "Off" and on "On"
        // give "Off/On". A null offText throws NullPointerException here.
        if (offText.equals(onText)) {
            this.label = offText;
        } else {
            this.label = offText + "/" + onText;
        }
        this.offText = offText;
        this.onText = onText;
        this.offStatus = Status.INACTIVE;
        this.onStatus = Status.ACTIVE;
    }

    @Override
    public String getCategory() {
        return "Indicators";
    }

    @Override
    public String getName() {
        return this.description;
    }

    @Override
    public String getDescriptor() {
        return this.label;
    }

    /**
     * Returns the same fixed label whichever state applies.
     */
    @Override
    public String getText() {
        return this.label;
    }

    public String getOnText() {
        return this.onText;
    }

    public String getOffText() {
        return this.offText;
    }

    public Status getOffStatus() {
        return this.offStatus;
    }

    public Status getOnStatus() {
        return this.onStatus;
    }

    /**
     * Each constant matches one colour in parseStatus: white, green, yellow and red in this order.
     */
    public enum Status {
        INACTIVE,
        ACTIVE,
        WARNING,
        DANGER
    }

    public Indicator setStatuses(final String offState,
                                 final String onState) {
        // Each state falls back to its own default, so setStatuses("blue", "red") gives offStatus
        // INACTIVE and onStatus DANGER.
        this.offStatus = parseStatus(offState, Status.INACTIVE);
        this.onStatus = parseStatus(onState, Status.ACTIVE);
        return this;
    }

    /**
     * Colour names match case-insensitively. Any other word falls back to the given default. A
     * null colour throws NullPointerException.
     */
    private Status parseStatus(final String colour,
                               final Status defaultStatus) {
        if (colour.equalsIgnoreCase("white")) {
            return Status.INACTIVE;
        } else if (colour.equalsIgnoreCase("green")) {
            return Status.ACTIVE;
        } else if (colour.equalsIgnoreCase("yellow")) {
            return Status.WARNING;
        } else if (colour.equalsIgnoreCase("red")) {
            return Status.DANGER;
        } else {
            return defaultStatus;
        }
    }

}
