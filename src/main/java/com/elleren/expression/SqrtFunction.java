/*
 * Replaces the top stack value with its square root as a float; a negative input gives NaN, as
 * Math.sqrt does.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;

public final class SqrtFunction implements FunctionTable.FunctionEvaluator {
    public static final SqrtFunction INSTANCE = new SqrtFunction();

    private SqrtFunction() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        evalStack.pushFloat((float) Math.sqrt(evalStack.popFloat()));
    }
}
