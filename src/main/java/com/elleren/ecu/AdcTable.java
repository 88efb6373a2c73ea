/*
 * Turns an expression into a table of scaled integers, one per row. encode sets the shared
 * registry constant adcValue to each row index so the compiled expression can read it, scales each
 * result by the definition's page index, and packs the rows with writeValue into rows × columns
 * bytes; adcValue is left holding the last row index.
 */
package com.elleren.ecu;

import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.ExpressionEvaluator;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.ecu.provider.ConstantRegistry;

public class AdcTable extends EcuChannel {
    public AdcTable(ReferenceTable def, String key, String expression) {
        super(def, key);
        this.expression = expression;
    }

    @Override
    public byte[] encode(Controller controller) {
        int expected = this.getDefinition().getRowCount();
        int columns = this.getDefinition().getColumnCount();
        int scale = this.getDefinition().getPageIndex();

        ObservableChannel adcValue = ConstantRegistry.INSTANCE.getOrCreateConstant("adcValue");
        final ExpressionEvaluator rowValue = new ExpressionBuilder().compile(expression, controller, null);
        float[] values = new float[expected];

        for(int row = 0; row < expected; ++row) {
            adcValue.setValue((float) row);
            // Rounds half up: a result of 1.25 with scale 10 gives floor(12.5 + 0.5) = 13.
            values[row] = (float)Math.floor((double)(rowValue.evaluateFloat() * (float)scale) + 0.5D);
        }
        byte[] data = new byte[expected * columns];
        for(int i = 0; i < expected; ++i) {
            writeValue(data, i, columns, values[i]);
        }

        return data;
    }

    private final String expression;
}
