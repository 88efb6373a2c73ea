/*
 * FloatExpression that returns the float fixed at construction on every evaluate call.
 */
package com.elleren.expression;

public class ConstantFloatExpression extends FloatExpression {
    private final float value;

    public ConstantFloatExpression(float value) {
        this.value = value;
    }

    @Override
    public float evaluate() {
        return value;
    }
}
