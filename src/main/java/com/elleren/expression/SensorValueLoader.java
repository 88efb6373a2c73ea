/*
 * Pops a variable reference and, when it resolves to a RangedChannel, uses that channel's value as
 * a controller channel index. It pushes the current value of the selected channel, or 0 if nothing
 * matches.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.Trackable;

public final class SensorValueLoader implements FunctionTable.FunctionEvaluator {
    public static final SensorValueLoader INSTANCE = new SensorValueLoader();

    private SensorValueLoader() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        VariableRef variableRef = evalStack.popVariable();
        Trackable resolved = variableRef.resolve();
        float retval = 0;
        if (resolved != null && resolved instanceof RangedChannel) {
            // The float is truncated to an int, so 4.8 selects channel 4.
            DataElement channel = controller.getChannelAt((int) ((RangedChannel) resolved).getValue());
            if (channel != null) {
                retval = channel.getValue();
            }
        }
        evalStack.pushFloat(retval);
    }
}
