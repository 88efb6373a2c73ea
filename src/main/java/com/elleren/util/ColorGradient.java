/*
 * Maps a value's position between min and max onto a three-stop color ramp, and adds two small
 * numeric helpers. The first helper rounds to a number of decimal places and the second maps a
 * 0–100 percentage into a range.
 */
package com.elleren.util;

public class ColorGradient {

    private static final float[][] GRADIENT_COLORS = new float[][]{{134,134,255},{135,234,135},{255,134,134}};

    /**
     * Returns {r, g, b}. Positions at or below zero, NaN (for example min == max with an equal
     * value) and those at or above one are clamped to the first and last stop.
     */
    public static int[] interpolateColor(float percentage, float min, float max)
    {
        percentage = percentage - min;
        max = max - min;
        percentage = percentage / max;
        int firstIndex;
        int secondIndex;
        float normalizedZone;
        if(percentage <= 0 || Float.isNaN(percentage))
        {
            normalizedZone = 0.0f;
            firstIndex = 0;
            secondIndex = 0;
        }
        else if(percentage >= 1.0f)
        {
            normalizedZone = 0.0f;
            firstIndex = GRADIENT_COLORS.length-1;
            secondIndex = GRADIENT_COLORS.length-1;
        }
        else
        {
            // Example: min 0, max 100, value 75 gives 0.75 and a zone of 1.5. That means stops 1
            // and 2 at 0.5, or {195, 184, 134}.
            float zone = (GRADIENT_COLORS.length - 1) * percentage;
            firstIndex = (int) (Math.floor(zone));
            secondIndex = firstIndex + 1;
            normalizedZone = zone - firstIndex;
        }
        int[] interpolatedColor = new int[3];
        for (int i : new int[]{0, 1, 2}) {
            interpolatedColor[i] = (int) (GRADIENT_COLORS[firstIndex][i] + ((GRADIENT_COLORS[secondIndex][i] - GRADIENT_COLORS[firstIndex][i]) * normalizedZone));
        }
        return interpolatedColor;
    }

    /**
     * Example: roundTo(3.14159, 2) scales to 314.159, rounds to 314 and returns 3.14.
     */
    public static double roundTo(double value, int places) {
        double precision = Math.pow(10.0, (double)places);
        double scaled = value * precision;
        scaled = (double)Math.round(scaled);
        return scaled / precision;
    }

    /**
     * Example: value 50 in a range of 10 to 30 gives 10 + 50 * (20 / 100) = 20.
     */
    public static float scaleFromPercent(float value, float lowerLimit, float upperLimit) {
        return lowerLimit+(value*((upperLimit - lowerLimit) / 100));
    }

}
