/*
 * Static registry of named functions callable from expressions, addressed by position. The
 * Tokeniser turns a name into an index with indexOf, and the builder reads argument bounds with
 * getMinArgCount and getArgCount. An instance's apply then runs the entry's evaluator on the
 * evaluation stack with the instance's Controller. Indexes follow registration order in the static
 * block, from tempCvt at 0 to getChannelMaxByOffset at 9. Lookup tables read by the table function
 * are cached in a static map that all instances share and each constructor empties.
 */
package com.elleren.expression;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionTable {
    public static final int ZERO_INDEX = 0;
    private static final List<FunctionEntry> FUNCTIONS = new ArrayList<>();
    private static final Map<String, int[]> TABLES = new HashMap<>();
    private static final FunctionEvaluator SQRT = SqrtFunction.INSTANCE;
    private static final FunctionEvaluator TEMP_CVT = FahrenheitConverter.INSTANCE;
    /**
     * Pops the table name and then the index, so the name must be on top of the stack; the float
     * index is truncated toward zero, so 2.9 reads entry 2.
     */
    private static final FunctionEvaluator TABLE = (arg, stack, context) -> {
        String tableName = stack.popString();
        int index = (int) stack.popFloat();

        if (!TABLES.containsKey(tableName)) {
            loadTable(tableName);
        }

        float value;

        if (TABLES.containsKey(tableName)) {
            int[] values = TABLES.get(tableName);
            // The index is clamped into the array: with 256 entries, 300 reads entry 255 and -4
            // reads entry 0.
            if (index < 0) index = 0;
            if (values.length <= index) {
                index = values.length - 1;
            }

            value = values[index];
        } else {
            value = 0f;
        }

        stack.pushFloat(value);
    };
    private static final FunctionEvaluator STRING_VALUE = StringPassthrough.INSTANCE;
    private static final FunctionEvaluator BIT_STRING_VALUE = TableLookup.INSTANCE;
    private static final FunctionEvaluator CHANNEL_VALUE = SensorValueLoader.INSTANCE;
    private static final FunctionEvaluator CHANNEL_SCALE = SecondaryValueLoader.INSTANCE;
    private static final FunctionEvaluator CHANNEL_TRANSLATE = TertiaryValueLoader.INSTANCE;
    private static final FunctionEvaluator CHANNEL_MIN = PrimaryValueLoader.INSTANCE;
    private static final FunctionEvaluator CHANNEL_MAX = QuaternaryValueLoader.INSTANCE;

    static {
        register("tempCvt", TEMP_CVT, 0);
        register("table", TABLE, 1, 3);
        register("stringValue", STRING_VALUE, 1);
        register("bitStringValue", BIT_STRING_VALUE, 3, 3);
        register("sqrt", SQRT, 2);
        register("getChannelValueByOffset", CHANNEL_VALUE, 3, 128 + 3);
        register("getChannelScaleByOffset", CHANNEL_SCALE, 3, 128 + 3);
        register("getChannelTranslateByOffset", CHANNEL_TRANSLATE, 3, 128 + 3);
        register("getChannelMinByOffset", CHANNEL_MIN, 3, 128 + 3);
        register("getChannelMaxByOffset", CHANNEL_MAX, 3, 128 + 3);
    }

    private final Controller context;

    public FunctionTable(Controller context) {
        this.context = context;
        // Clearing the shared cache means every table is reloaded from the current project on its
        // next use, including by instances created earlier.
        TABLES.clear();
    }

    private static void register(String name, FunctionEvaluator e, int... argTypes) {
        FUNCTIONS.add(new FunctionEntry(name, e, argTypes));
    }

    /**
     * A linear scan returns the first matching name, or -1; callers must check the result before
     * passing it to the getters, which index the list directly.
     */
    public static int indexOf(String funcName) {
        for (int i = 0; i < FUNCTIONS.size(); i++) {
            if (FUNCTIONS.get(i).name.equals(funcName)) {
                return i;
            }
        }
        return -1;
    }

    public static int getArgCount(int index) {
        return FUNCTIONS.get(index).argCount;
    }

    public static int getMinArgCount(int index) {
        return FUNCTIONS.get(index).requiredCount;
    }

    /**
     * Each table has a fixed 256 ints; the array is cached first and then passed to the project's
     * loader with that size.
     */
    public static void loadTable(String string) {
        TABLES.put(string, new int[256]);
        ElleRenApplication.getCurrentProject().loadArrayFromIncFile(string, TABLES.get(string), 256);
    }

    /**
     * nArgs is passed unchanged to the evaluator, which pops its own arguments from the stack.
     */
    public void apply(int index, int nArgs, ExpressionEvaluator.EvalStack stack) {
        FUNCTIONS.get(index).evaluator.evaluate(nArgs, stack, context);
    }

    interface FunctionEvaluator {
        void evaluate(int nArgs, ExpressionEvaluator.EvalStack stack, Controller context);
    }

    static class FunctionEntry {
        private final ArrayList<Integer> argFlags = new ArrayList<>();
        FunctionEvaluator evaluator;
        String name;
        int argCount = 0;
        int requiredCount = 0;

        /**
         * Each flag adds to argCount, and a flag of 128 or more is stored with 128 removed, so (3,
         * 128 + 3) gives argCount 2, requiredCount 1 and stored flags 3 and 3.
         */
        public FunctionEntry(String name, FunctionEvaluator e, int... argFlags) {
            this.evaluator = e;
            this.name = name;
            for (int a : argFlags) {
                argCount++;
                // values of 128 and above mark optional arguments
                if (a >= 128) {
                    a -= 128;
                } else {
                    requiredCount++;
                }
                this.argFlags.add(a);
            }
        }
    }


}
