/*
 * Lazily created single gauge whose bounds, warning limits and danger limits are all the constant
 * zero, with a placeholder value source and zero digits and decimals.
 */
package com.elleren.dashboard2;

import com.elleren.expression.FloatExpression;
import com.elleren.ecu.Controller;

public class DeadGauge extends Gauge {

    private static DeadGauge instance;

    private DeadGauge(final Controller context) {
        super(context, "dead", "");
        setValueSource(null, "Assign me!", "");
        setMinRange(FloatExpression.parse("0", null));
        setMaxRange(FloatExpression.parse("0", null));
        setLowWarning(FloatExpression.parse("0", null));
        setHighWarning(FloatExpression.parse("0", null));
        setLowDanger(FloatExpression.parse("0", null));
        setHighDanger(FloatExpression.parse("0", null));
        setFormat(0, 0);
    }

    public static DeadGauge getInstance(final Controller context) {
        // Only the first call's context builds the instance; later calls return that instance
        // whatever context they pass.
        if (DeadGauge.instance == null) {
            DeadGauge.instance = new DeadGauge(context);
        }
        return DeadGauge.instance;
    }

}
