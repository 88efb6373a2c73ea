/*
 * Pops the top as text and pushes it back as a plain string entry, so a TextPair variable becomes
 * its string value.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;

public final class StringPassthrough implements FunctionTable.FunctionEvaluator {
    public static final StringPassthrough INSTANCE = new StringPassthrough();

    private StringPassthrough() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        evalStack.pushString(evalStack.popString());
    }
}
