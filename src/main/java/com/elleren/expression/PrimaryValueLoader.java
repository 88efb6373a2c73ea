/*
 * Pops a variable reference and, if it resolves to a RangedChannel, uses that channel's value as
 * an index into the controller's channels. It then pushes the indexed channel's minimum, or 0 when
 * any lookup fails.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.NumericChannel;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.Trackable;

public final class PrimaryValueLoader implements FunctionTable.FunctionEvaluator {
    public static final PrimaryValueLoader INSTANCE = new PrimaryValueLoader();

    private PrimaryValueLoader() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        VariableRef v = evalStack.popVariable();
        Trackable s = v.resolve();
        float retval = 0;
        if (s != null && s instanceof RangedChannel) {
            // The cast truncates the value, so 2.7 selects channel 2.
            NumericChannel numericChannel = controller.getChannelAt((int) ((RangedChannel) s).getValue());
            if (numericChannel != null) {
                retval = numericChannel.getMinimum();
            }
        }
        evalStack.pushFloat(retval);
    }
}
