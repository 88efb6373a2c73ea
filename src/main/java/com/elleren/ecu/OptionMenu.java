/*
 * Models a named, titled menu as an ordered list of label/value options. addOption wraps the pair
 * in an Option and appends it, keeping order and duplicates; getOptions returns that same list, so
 * callers see later additions.
 */
package com.elleren.ecu;

import java.util.ArrayList;
import java.util.List;

public class OptionMenu {
    public static class Option {

        public Option(OptionMenu menu, String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Wherever an Option is turned into text, it shows the value, not the label.
         */
        @Override
        public String toString() {
            return value;
        }

        private final String label;
        private final String value;
    }


    public OptionMenu(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public void addOption(String label, String value) {
        Option o = new Option(this, label, value);
        options.add(o);
    }

    private final String name;
    private final String title;
    private final List<Option> options = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public List<Option> getOptions() {
        return options;
    }

}
