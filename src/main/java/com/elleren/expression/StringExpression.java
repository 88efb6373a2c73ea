package com.elleren.expression;

import com.elleren.ecu.Controller;

/**
 * String counterpart of FloatExpression, either fixed or compiled.
 */
public abstract class StringExpression {
    public abstract String evaluate();

    /**
     * The text compiled against the controller when it is an expression in braces, otherwise the
     * text itself.
     */
    public static StringExpression parse(String text, Controller context) {
        if (text != null && text.trim().startsWith("{")) {
            return new ParsedStringExpression(text.trim(), context);
        }
        return new ConstantStringExpression(text);
    }
}
