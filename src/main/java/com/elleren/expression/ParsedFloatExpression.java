/*
 * FloatExpression that compiles its text once, at construction, with a null variable set, and runs
 * the compiled code on each evaluate call.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;

/**
 * A parsed float expression
 */
public class ParsedFloatExpression extends FloatExpression {
    private final ExpressionEvaluator expression;

    public ParsedFloatExpression(String expressionString, Controller context) {
        expression = new ExpressionBuilder().compile(expressionString, context, null);
    }

    @Override
    public float evaluate() {
        return expression.evaluateFloat();
    }
}
