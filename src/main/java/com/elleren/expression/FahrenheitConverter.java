/*
 * When the controller reports Fahrenheit, replaces the top value with 5 × (value − 32) / 9, so 212
 * becomes 100; otherwise the stack is left untouched.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;

public final class FahrenheitConverter implements FunctionTable.FunctionEvaluator {
    public static final FahrenheitConverter INSTANCE = new FahrenheitConverter();

    private FahrenheitConverter() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        if (controller.isFahrenheit()) {
            evalStack.pushFloat(5f * (evalStack.popFloat() - 32) / 9);
        }
    }
}
