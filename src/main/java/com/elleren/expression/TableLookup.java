/*
 * Turns a numeric code into a label. It pops a variable reference, then a value truncated to an
 * int index, and pushes that index's label from a BitFieldValue or an OptionChannel.
 */
package com.elleren.expression;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.OptionChannel;

import java.util.ArrayList;

public final class TableLookup implements FunctionTable.FunctionEvaluator {
    public static final TableLookup INSTANCE = new TableLookup();

    private TableLookup() {}

    @Override
    public final void evaluate(int index, ExpressionEvaluator.EvalStack evalStack, Controller controller) {
        VariableRef v = evalStack.popVariable();
        int i = (int) evalStack.popFloat();
        // Both operands are already popped at this point, so an unresolved reference, or an
        // element of any other type, consumes them and pushes nothing.
        if (v == null || v.resolve() == null)
            return;
        DataElement variable = (DataElement) v.resolve();
        if (variable instanceof BitFieldValue) {
            evalStack.pushString(((BitFieldValue) variable).getLabelFor(i));
        } else if (variable instanceof OptionChannel) {
            @SuppressWarnings("unchecked")
            ArrayList<String> labels = (ArrayList<String>) ((OptionChannel) variable).getLabels();
            // An index past the last option label falls back to its decimal text: index 7 with
            // five labels pushes "7".
            evalStack.pushString(labels.size() > i ? labels.get(i) : Integer.toString(i));
        }
    }
}
