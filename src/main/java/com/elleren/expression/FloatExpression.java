package com.elleren.expression;

import com.elleren.ecu.Controller;

/**
 * A float expression
 */
public abstract class FloatExpression {
    /**
     * Implementations either return a fixed value or run compiled code.
     */
    public abstract float evaluate();

    /**
     * A fixed expression when the text is a number, otherwise the text compiled against the
     * controller.
     */
    public static FloatExpression parse(String text, Controller context) {
        try {
            return new ConstantFloatExpression(Float.parseFloat(text.trim()));
        } catch (NumberFormatException e) {
            return new ParsedFloatExpression(text, context);
        }
    }
}
