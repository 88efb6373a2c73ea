/*
 * Holds an integer channel value and renders it as text through a DecimalFormat. The value is set
 * directly or by evaluating an expression against the controller. setDecimals fixes the number of
 * fraction digits, and both setters notify listeners after storing.
 */
package com.elleren.ecu.config;

import com.elleren.expression.StringExpression;
import com.elleren.expression.FloatExpression;
import com.elleren.ecu.Controller;

import java.text.DecimalFormat;

public class FormattedChannel extends BaseChannel {
    private final Controller context;
    protected DecimalFormat format;
    private int value;

    public FormattedChannel(Controller ecu, String elem) {
        super(elem);
        context = ecu;
        format = new DecimalFormat();
    }

    @Override
    public float getValue() {
        return (float) value;
    }

    public String getText() {
        // With setDecimals(2), a value of 5 renders as "5.00".
        return format.format((double) ((float) value));
    }

    public void setDecimals(int d) {
        format.setMaximumFractionDigits(d);
        format.setMinimumFractionDigits(d);
    }

    public void load(String expression, String expression2) {
        // This expression is only parsed and its result is not kept; the value comes from the
        // second expression.
        FloatExpression.parse(expression, context);
        // Rounded to the nearest int, so 2.5 becomes 3.
        value = Math.round(FloatExpression.parse(expression2, context).evaluate());
        notifyListeners();
    }

    public void loadOne(String expression) {
        StringExpression.parse(expression, context);
    }

    public void setValue(int newValue) {
        value = newValue;
        notifyListeners();
    }
}
