/*
 * Compiles an expression into a flat list of integer codes and runs it on a stack. A parser calls
 * the emit methods to append opcodes with their operands inline. Constants, strings and variable
 * references go into side lists, and the code holds only their list indices. Jumps are emitted
 * with a zero placeholder, which patchJumpTarget later fills with an absolute code index. The
 * first evaluation freezes the list into an int array that ends in OP_STOP, so every emit call
 * must come before it. Each evaluation runs on a fresh EvalStack and returns the entry left on
 * top.
 */
package com.elleren.expression;

import android.util.Log;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.TextPair;

import java.util.ArrayList;
import java.util.Stack;

public class ExpressionEvaluator {
    private static final String TAG = "com.elleren.y.l";
    /**
     * Within this class it appears only in error log messages, to identify which expression hit a
     * stack problem.
     */
    private final String ownerName;
    private EvalStack stack;
    /**
     * Growing instruction list written by the emit methods; set to null once run() has copied it
     * into program.
     */
    private ArrayList<Integer> code;
    /**
     * Frozen copy of code plus a trailing OP_STOP, built on the first run and reused by every
     * later run.
     */
    private int[] program;
    /**
     * Float constants; the operand of OP_PUSH_FLOAT is an index into this list, not the float's
     * bits.
     */
    private final ArrayList<Float> floats;
    private final ArrayList<String> strings;
    private final ArrayList<VariableRef> variables;
    private final FunctionTable functionTable;

    protected ExpressionEvaluator(String ownerName, Controller controller) {
        this.ownerName = ownerName;
        this.code = new ArrayList<>();
        this.floats = new ArrayList<>();
        functionTable = new FunctionTable(controller);
        this.strings = new ArrayList<>();
        this.variables = new ArrayList<>();
    }

    /**
     * Operands follow their opcode inline: one for the push and jump opcodes, two for a function
     * call, none for the rest.
     */
    private static final int OP_UNARY_NEGATION = 0x27;
    private static final int OP_BINARY_ADDITION = 0x0C;
    private static final int OP_BINARY_SUBTRACTION = 0x0D;
    private static final int OP_BINARY_MULTIPLY = 0x0E;
    private static final int OP_BINARY_DIVIDE = 0x0F;
    private static final int OP_JUMP_IF_ZERO = 0x10;
    private static final int OP_BINARY_GREATER_THAN = 0x14;
    private static final int OP_BINARY_LESS_THAN = 0x15;
    private static final int OP_BINARY_GREATER_THAN_EQUAL = 0x12;
    private static final int OP_BINARY_LESS_THAN_EQUAL = 0x13;
    private static final int OP_BINARY_EQUALS = 0x16;
    private static final int OP_BINARY_NOTEQUALS = 0x18;
    private static final int OP_BINARY_BITWISE_AND = 0x0B;
    private static final int OP_BINARY_BITWISE_OR = 0x09;
    private static final int OP_BINARY_LOGICAL_AND = 0x0A;
    private static final int OP_BINARY_LOGICAL_OR =  0x08;
    private static final int OP_UNARY_LOGICAL_NEGATION = 0x19;
    private static final int OP_UNARY_BITWISE_NEGATION = 0x1A;
    private static final int OP_PUSH_INT = 0x20;
    private static final int OP_PUSH_FLOAT = 0x1F;
    private static final int OP_PUSH_STRING = 0x04;
    private static final int OP_PUSH_VARIABLE = 0x24;
    private static final int OP_JUMP_ALWAYS = 0x26;
    private static final int OP_FUNCTION_CALL = 0x23;
    private static final int OP_END = 0x25;
    // Appended when the code is cached; stops execution.
    private static final int OP_STOP = 0x21;

    /**
     * Executes program from index 0 until it reaches OP_STOP or OP_END at an instruction position.
     * Because pc steps over operands, an operand that equals either value does not stop the loop.
     * Unknown opcodes are skipped as one-word instructions.
     */
    private void run() {
        this.stack = new EvalStack();

        int pc = 0;
        // Check if we've cached the code.
        if (this.program == null) {
            // The appended OP_STOP makes the loop halt at the end even without an emitted OP_END.
            // It also gives a jump patched after the last instruction a valid target.
            this.code.add(OP_STOP);
            this.program = new int[this.code.size()];
            for (int i = 0; i < this.program.length; i++) {
                this.program[i] = this.code.get(i);
            }
            // With the list dropped, any emit call after the first evaluation throws a
            // NullPointerException.
            this.code.clear();
            this.code = null;
            // The side lists are still read for operand lookups, so they are only trimmed, not
            // released.
            this.strings.trimToSize();
            this.floats.trimToSize();
            this.variables.trimToSize();
        }
        // Loop through the code.
        while (this.program[pc] != OP_STOP && this.program[pc] != OP_END) {
            // pc moves past the opcode here, so each case finds its first operand at program[pc].
            switch (this.program[pc++]) {
                // Bitwise and logical operators work on ints, rounding float and variable entries;
                // logical results are pushed as int 1 or 0.
                case OP_BINARY_BITWISE_AND:
                    int a = this.stack.popInt(), b = this.stack.popInt();
                    this.stack.pushInt(a & b);
                    break;
                case OP_BINARY_BITWISE_OR:
                    a = this.stack.popInt();
                    b = this.stack.popInt();
                    this.stack.pushInt(a | b);
                    break;
                case OP_BINARY_LOGICAL_AND:
                    a = this.stack.popInt();
                    b = this.stack.popInt();
                    this.stack.pushInt(a != 0 && b != 0 ? 1 : 0);
                    break;
                case OP_BINARY_LOGICAL_OR:
                    a = this.stack.popInt();
                    b = this.stack.popInt();
                    this.stack.pushInt(a != 0 || b != 0 ? 1 : 0);
                    break;
                case OP_BINARY_ADDITION: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(c + d);
                }
                break;
                case OP_BINARY_SUBTRACTION: {
                    // c is the top entry and the right operand: pushing 10 then 3 gives d = 10, c
                    // = 3, and 10 - 3 = 7. Division uses the same order.
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d - c);
                }
                break;
                case OP_BINARY_MULTIPLY: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(c * d);
                }
                break;
                case OP_BINARY_DIVIDE: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d / c);
                }
                break;
                case OP_UNARY_NEGATION: {
                    float c = this.stack.popFloat();
                    this.stack.pushFloat(-c);
                }
                break;
                case OP_PUSH_FLOAT:
                    this.stack.pushFloat(this.floats.get(this.program[pc++]));
                    break;

                case OP_PUSH_STRING:
                    // An index past the end of the string list pushes a placeholder text, but the
                    // operand is still skipped so decoding stays aligned.
                    if (this.strings.size() > this.program[pc]) {
                        this.stack.pushString(this.strings.get(this.program[pc++]));
                    } else {
                        this.stack.pushString("string_not_available");
                        pc++;
                    }
                    break;
                case OP_PUSH_VARIABLE:
                    this.stack.pushVariable(this.variables.get(this.program[pc++]));
                    break;

                case OP_UNARY_BITWISE_NEGATION:
                    this.stack.pushInt(~this.stack.popInt());
                    break;

                case OP_UNARY_LOGICAL_NEGATION:
                    this.stack.pushInt(this.stack.popInt() == 0 ? 1 : 0);
                    break;
                case OP_BINARY_LESS_THAN: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    // Comparisons push float 1 or 0, while the logical operators push ints;
                    // popFloat and popInt read either kind.
                    this.stack.pushFloat(d < c ? 1 : 0);
                }
                break;
                case OP_BINARY_GREATER_THAN: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d > c ? 1 : 0);
                }
                break;
                case OP_BINARY_LESS_THAN_EQUAL: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d <= c ? 1 : 0);
                }
                break;
                case OP_BINARY_GREATER_THAN_EQUAL: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d >= c ? 1 : 0);
                }
                break;
                case OP_BINARY_EQUALS: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d == c ? 1 : 0);
                }
                break;
                case OP_BINARY_NOTEQUALS: {
                    float c = this.stack.popFloat(), d = this.stack.popFloat();
                    this.stack.pushFloat(d != c ? 1 : 0);
                }
                break;
                case OP_PUSH_INT:
                    this.stack.pushInt(this.program[pc++]);
                    break;
                case OP_FUNCTION_CALL:
                    // Java evaluates arguments left to right, so the first operand after the
                    // opcode is passed first, and pc ends up past both operands.
                    this.functionTable.apply(this.program[pc++], this.program[pc++], this.stack);
                    break;
                case OP_JUMP_IF_ZERO:
                    // Pops the condition; on zero, pc takes the absolute index stored in the
                    // operand, otherwise pc steps over that operand.
                    if (this.stack.popFloat() == 0)
                        pc = this.program[pc];
                    else
                        pc++;
                    break;
                case OP_JUMP_ALWAYS:
                    pc = this.program[pc];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pops the top entry as a float; an empty stack logs an error and yields 0. Entries below the
     * top are discarded along with the stack.
     */
    public float evaluateFloat() {
        this.run();
        float retVal = this.stack.popFloat();
        this.stack = null;
        return retVal;
    }

    /**
     * Like evaluateFloat, but reads the top as text; a top entry that is not text yields null.
     */
    String evaluateString() {
        this.run();
        String retVal = this.stack.popString();
        this.stack = null;
        return retVal;
    }

    void emitInt(int n) {
        this.code.add(OP_PUSH_INT);
        this.code.add(n);
    }

    void emitFloat(float f) {
        this.code.add(OP_PUSH_FLOAT);
        // The constant's list index becomes the operand, so the third float emitted is pushed with
        // operand 2.
        this.floats.add(f);
        this.code.add(this.floats.size() - 1);
    }

    void emitFunctionCall(int i, int n) {
        // The two operands are appended in the order that run() passes them to
        // FunctionTable.apply.
        this.code.add(OP_FUNCTION_CALL);
        this.code.add(i);
        this.code.add(n);
    }

    /**
     * Suited to opcodes that have no inline operand, since run() reads nothing after them.
     */
    void emitRaw(int opcode) {
        this.code.add(opcode);
    }

    /**
     * Returns the index of the zero placeholder operand, which is later passed to patchJumpTarget
     * once the target is known.
     */
    int emitJumpIfZero() {
        this.code.add(OP_JUMP_IF_ZERO);
        this.code.add(0);
        return this.code.size() - 1;
    }

    int emitJump() {
        this.code.add(OP_JUMP_ALWAYS);
        this.code.add(0);
        return this.code.size() - 1;
    }

    void emitString(String s) {
        this.code.add(OP_PUSH_STRING);
        // The index is read before the add, so it equals the new string's position in the list.
        this.code.add(this.strings.size());
        this.strings.add(s);
    }

    /**
     * Points the jump at whatever is emitted next. For example, a placeholder at index 5 patched
     * while code holds 12 entries jumps to index 12. Patching after the last emit targets the
     * OP_STOP that run() appends.
     */
    void patchJumpTarget(int jumpAddress) {
        this.code.set(jumpAddress, this.code.size());
    }

    /**
     * The VariableRef constructor already tries to resolve the name, so resolution starts at emit
     * time rather than at evaluation.
     */
    void emitVariable(String name, DataElement type, Evaluable owner) {
        this.code.add(OP_PUSH_VARIABLE);
        this.code.add(this.variables.size());
        this.variables.add(new VariableRef(name, type, owner));
    }

    void emitEnd() {
        // OP_END stops run() just as OP_STOP does, so any code after it is not executed.
        this.code.add(OP_END);
    }

    /**
     * Typed operand stack whose methods synchronize on the stack object. Pops convert between int,
     * float and variable entries. A pop that finds an unsuitable type logs an error, leaves that
     * entry in place and returns 0 or null.
     */
    public class EvalStack {
        private final Stack<StackEntry> data = new Stack<StackEntry>();

        synchronized int popInt() {
            int retVal = 0;
            if (!this.data.empty()) {
                switch (this.data.peek().type) {
                    case 0:
                        retVal = this.data.pop().intValue;
                        break;
                    case 1:
                        // Floats and variable values are rounded to the nearest int: 2.5 becomes
                        // 3, and -2.5 becomes -2.
                        retVal = Math.round(this.data.pop().floatValue);
                        break;
                    case 3:
                        float n = this.data.pop().variable.getValue();
                        retVal = Math.round(n);
                        break;
                    default:
                        Log.e(TAG, "Can't pop integer" + "   " + ExpressionEvaluator.this.ownerName);
                }

            } else
                Log.e(TAG, "Stack empty (popping integer)" + "  " + ExpressionEvaluator.this.ownerName);
            return retVal;
        }

        synchronized float popFloat() {
            float retVal = 0;
            if (!this.data.empty()) {

                switch (this.data.peek().type) {
                    case 0:
                        // Int entries widen to float; string entries are not consumed and yield 0.
                        retVal = this.data.pop().intValue;
                        break;
                    case 1:
                        retVal = this.data.pop().floatValue;
                        break;
                    case 3:
                        retVal = this.data.pop().variable.getValue();
                        break;
                    default:
                        Log.e(TAG, "Not integer or float" + "   " + ExpressionEvaluator.this.ownerName);
                }
            } else
                Log.e(TAG, "Stack empty (popping float)" + "  " + ExpressionEvaluator.this.ownerName);
            return retVal;
        }

        synchronized String popString() {
            String retVal = null;
            if (!this.data.empty()) {
                if (this.data.peek().type == 2)
                    retVal = this.data.pop().stringValue;
                else if (this.data.peek().type == 3 && this.data.peek().variable.resolve() instanceof TextPair)
                    retVal = ((TextPair) this.data.pop().variable.resolve()).getValue();
                else
                    Log.e(TAG, "string type expected" + "   " + ExpressionEvaluator.this.ownerName);

            } else
                Log.e(TAG, "Stack empty (popping String)" + "  " + ExpressionEvaluator.this.ownerName);
            return retVal;

        }

        /**
         * Unlike the other pops, an empty stack here returns null without logging.
         */
        synchronized VariableRef popVariable() {
            VariableRef retVal = null;
            if (!this.data.empty()) {
                if (this.data.peek().type == 3)
                    retVal = this.data.pop().variable;
                else
                    Log.e(TAG, "variable type expected" + "  " + ExpressionEvaluator.this.ownerName);
            }
            return retVal;
        }

        public synchronized void pushFloat(float f) {
            this.data.push(new StackEntry(f));
        }

        synchronized void pushInt(int i) {
            this.data.push(new StackEntry(i));
        }

        public synchronized void pushVariable(VariableRef v) {
            this.data.push(new StackEntry(v));
        }

        public synchronized void pushString(String s) {
            this.data.push(new StackEntry(s));
        }

        /**
         * The type tag says which field holds the value: 0 for int, 1 for float, 2 for string, 3
         * for a variable reference. The other fields keep their defaults.
         */
        class StackEntry {
            public int type;
            float floatValue;
            int intValue;
            VariableRef variable;
            String stringValue;

            StackEntry(int i) {
                this.type = 0;
                this.intValue = i;
            }

            StackEntry(float f) {
                this.type = 1;
                this.floatValue = f;
            }

            StackEntry(String s) {
                this.type = 2;
                this.stringValue = s;
            }

            StackEntry(VariableRef v) {
                this.type = 3;
                this.variable = v;
            }
        }
    }
}
