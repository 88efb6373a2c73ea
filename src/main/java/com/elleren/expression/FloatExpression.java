package com.elleren.expression;

/**
 * A float expression
 */
public abstract class FloatExpression {
    /**
     * Implementations either return a fixed value or run compiled code.
     */
    public abstract float evaluate();
}
