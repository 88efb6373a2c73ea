package com.elleren.expression;

/**
 * String counterpart of FloatExpression, either fixed or compiled.
 */
public abstract class StringExpression {
    public abstract String evaluate();
}
