/*
 * StringExpression that returns the string given at construction, null included, on every evaluate
 * call.
 */
package com.elleren.expression;

public class ConstantStringExpression extends StringExpression {
    private final String value;

    public ConstantStringExpression(String value) {
        this.value = value;
    }

    @Override
    public String evaluate() {
        return value;
    }
}
