/*
 * Corrects known misspellings and wording in label text by applying a fixed list of literal
 * find-and-replace pairs.
 */
package com.elleren.util;

public class LabelCorrector {

    /**
     * Holds search text followed by its replacement, so the length must stay even because fixTypos
     * reads i + 1.
     */
    private static final String[] REPLACEMENTS =
            {
                    "your using", "you're using",
                    "(F1=HELP)", "",
                    "the current RPM is if rpm = target", "the current RPM is. If rpm = target",
                    "editting", "editing",
                    "RPM BAsed", "RPM-based"
            };

    public static String fixTypos(String input) {
        String fixed = input;
        // Pairs apply in order, each to the previous result, so a later pair can match an earlier
        // pair's output.
        for (int i = 0; i < REPLACEMENTS.length; i = i + 2) {
            fixed = fixed.replace(REPLACEMENTS[i], REPLACEMENTS[i + 1]);
        }

        return fixed;
    }

}
