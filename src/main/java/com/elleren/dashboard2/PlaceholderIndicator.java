/*
 * Lazily created single indicator with an empty description whose off and on texts are both
 * "Assign me!", so its label collapses to that one text.
 */
package com.elleren.dashboard2;

import com.elleren.ecu.Controller;

public class PlaceholderIndicator extends Indicator {

    private static PlaceholderIndicator instance;

    private PlaceholderIndicator(final Controller context) {
        super(context, "", "Assign me!", "Assign me!");
    }

    public static PlaceholderIndicator getInstance(final Controller context) {
        if (PlaceholderIndicator.instance == null) {
            PlaceholderIndicator.instance = new PlaceholderIndicator(
                    context);
        }
        return PlaceholderIndicator.instance;
    }

}
