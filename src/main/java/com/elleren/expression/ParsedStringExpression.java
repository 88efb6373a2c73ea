/*
 * StringExpression that compiles its text once, when constructed, passing no variables, and reads
 * each evaluation's result as a string.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;

public class ParsedStringExpression extends StringExpression {
    private final ExpressionEvaluator expression;

    public ParsedStringExpression(String expressionString, Controller context) {
        expression = new ExpressionBuilder().compile(expressionString, context, null);
    }

    @Override
    public String evaluate() {
        return expression.evaluateString();
    }
}
