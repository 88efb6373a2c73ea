/*
 * Compiles expression text into postfix code held in an ExpressionEvaluator by recursive descent
 * over the Tokeniser's tokens. compile resets the per-call state, reads the first token and calls
 * parseExpression. Each parse method handles one precedence level, lowest first: ternary and ||,
 * then &&, |, &, comparisons, + and -, * and /, and finally primaries. Each level parses its left
 * operand and then loops while the current token is one of its operators, parsing the right
 * operand and emitting the operator after both. Operators therefore come out left-associative in
 * postfix order. Parse errors are only logged, and compile still ends the code with emitEnd and
 * returns it.
 */
package com.elleren.expression;

import android.util.Log;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;

/**
 * Builds a compiled expression
 */
public class ExpressionBuilder {
    /**
     * Reused across compile calls; tokenise with a new string replaces its matcher, so earlier
     * input is dropped.
     */
    private final Tokeniser tokeniser = new Tokeniser();
    /**
     * These fields hold per-compile state: each compile call overwrites them, and the parse
     * methods read them.
     */
    private ExpressionEvaluator code;
    private Controller context;
    private DataElement variables;
    private String expression;

    private void parseAdditive() {
        parseMultiplicative();
        int tokenType;

        // The operator is captured before advance because advance overwrites tokeniser.tokenType;
        // a - b - c emits a b - c -.
        while ((((tokenType = tokeniser.tokenType) == Tokeniser.TOK_PLUS) || (tokenType == Tokeniser.TOK_MINUS))) {
            tokeniser.advance();
            parseMultiplicative();
            code.emitRaw(tokenType);
        }
    }

    /**
     * & binds looser than comparisons, so a == 1 & b emits a 1 == b &.
     */
    private void parseBitAnd() {
        parseComparison();

        while (tokeniser.tokenType == Tokeniser.TOK_BIT_AND) {
            tokeniser.advance();
            parseComparison();
            code.emitRaw(Tokeniser.TOK_BIT_AND);
        }
    }

    /**
     * | sits between & and && in precedence.
     */
    private void parseBitOr() {
        parseBitAnd();

        while (tokeniser.tokenType == Tokeniser.TOK_BIT_OR) {
            tokeniser.advance();
            parseBitAnd();
            code.emitRaw(Tokeniser.TOK_BIT_OR);
        }
    }

    private void parsePrimary() {
        boolean isNegative = false;
        boolean isLogicalNot = false;
        boolean isBitNot = false;
        // literals and identifiers apply the minus themselves
        boolean negateResult = false;

        // Only one prefix is read; a second one, as in --x, reaches the switch as the operand and
        // is logged as an invalid primitive.
        if (tokeniser.tokenType == Tokeniser.TOK_MINUS) {
            isNegative = true;
            tokeniser.advance();
        } else if (tokeniser.tokenType == Tokeniser.TOK_LOGICAL_NOT) {
            isLogicalNot = true;
            tokeniser.advance();
        } else if (tokeniser.tokenType == Tokeniser.TOK_BIT_NOT) {
            isBitNot = true;
            tokeniser.advance();
        }


        switch (tokeniser.tokenType) {
            // Literals
            case Tokeniser.TOK_INT_VALUE:
                // A minus before a numeric literal is folded into the constant: -5 emits the int
                // -5 and no negate opcode.
                code.emitInt(isNegative ? -tokeniser.getIntValue() : tokeniser.getIntValue());
                tokeniser.advance();
                break;

            case Tokeniser.TOK_FLOAT_VALUE:
                // The tokeniser holds a double, which is negated before the cast to float.
                code.emitFloat((float) (isNegative ? -tokeniser.getFloatValue() : tokeniser.getFloatValue()));
                tokeniser.advance();
                break;

            case Tokeniser.TOK_STRING:
                code.emitString(tokeniser.stringLiteral);
                tokeniser.advance();
                negateResult = isNegative;
                break;

            // Parantheses
            case Tokeniser.TOK_OPEN_PAREN:
                tokeniser.advance();
                parseSubExpression();
                // A missing ) is only logged, and the current token is left for the enclosing
                // level.
                if (tokeniser.tokenType == Tokeniser.TOK_CLOSE_PAREN) {
                    tokeniser.advance();
                } else {
                    Log.e("ExpressionBuilder", "Expected: ) " + expression);
                }
                negateResult = isNegative;
                break;

            // Function calls
            case Tokeniser.TOK_FUNCTION:
                // The maximum counts all of the entry's argument flags; the minimum counts only
                // the required ones.
                int functionIndex = tokeniser.functionIndex;
                int minArgCount = FunctionTable.getMinArgCount(functionIndex);
                int maxArgCount = FunctionTable.getArgCount(functionIndex);
                int argCount;

                tokeniser.advance();
                if (tokeniser.tokenType != Tokeniser.TOK_OPEN_PAREN) {
                    Log.e("ExpressionBuilder", "Expected: (");
                }

                // Each pass's advance consumes the ( on the first pass and a comma on later
                // passes, so the token after the name is consumed even if it is not (. The loop
                // stops at the first argument not followed by a comma, leaving argCount at that
                // argument's zero-based position: f(a, b) breaks with argCount 1.
                for (argCount = 0; argCount < maxArgCount; argCount++) {
                    tokeniser.advance();

                    parseSubExpression();

                    if (tokeniser.tokenType == Tokeniser.TOK_COMMA) {
                        // next argument is coming up.
                        continue;
                    }

                    // With argCount 0 and a minimum of 2, as for table(a), 1 < 2 and the shortfall
                    // is logged.
                    if ((argCount + 1) < minArgCount) {
                        // Not enough arguments.
                        Log.e("ExpressionBuilder", "Expected: ,  Function has insufficient arguments");
                    }
                    break;
                }

                // The closing token is advanced past whether or not it is ).
                if (tokeniser.tokenType != Tokeniser.TOK_CLOSE_PAREN) {
                    Log.e("ExpressionBuilder", "Expected: ) " + expression);
                }
                tokeniser.advance();

                code.emitFunctionCall(functionIndex, argCount);
                negateResult = isNegative;
                break;

            case Tokeniser.TOK_IDENTIFIER:
                code.emitVariable(tokeniser.identifier, variables, context);
                // Unlike literals, a negated variable gets a separate unary-minus opcode right
                // after the variable.
                if (isNegative) code.emitRaw(Tokeniser.TOK_UNARY_MINUS);
                tokeniser.advance();
                break;

            // There is no advance here, so the unexpected token stays current for the caller.
            default:
                Log.e("ExpressionBuilder", "Invalid primitive");
                negateResult = isNegative;
                break;
        }
        // Prefix operators are emitted after their operand, in postfix order, and only one of the
        // three branches can apply because only one prefix was read.
        if (isLogicalNot) {
            code.emitRaw(Tokeniser.TOK_LOGICAL_NOT);
        } else if (isBitNot) {
            code.emitRaw(Tokeniser.TOK_BIT_NOT);
        } else if (negateResult) {
            code.emitRaw(Tokeniser.TOK_UNARY_MINUS);
        }
    }

    private void parseSubExpression() {
        parseExpression();
    }

    /**
     * && binds tighter than || and looser than |.
     */
    private void parseLogicalAnd() {
        parseBitOr();

        while (tokeniser.tokenType == Tokeniser.TOK_LOGICAL_AND) {
            tokeniser.advance();
            parseBitOr();
            code.emitRaw(Tokeniser.TOK_LOGICAL_AND);
        }
    }

    /**
     * This is the highest binary level: 1 + 2 * 3 emits 1 2 3 * + because parseAdditive calls this
     * method for each side.
     */
    private void parseMultiplicative() {
        parsePrimary();
        int tokenType;

        while ((((tokenType = tokeniser.tokenType) == Tokeniser.TOK_MULTIPLY) || (tokenType == Tokeniser.TOK_DIVIDE))) {
            tokeniser.advance();
            parsePrimary();
            code.emitRaw(tokenType);
        }
    }

    /**
     * All six comparisons share one level and chain left to right, so a < b < c compares the
     * result of a < b with c.
     */
    private void parseComparison() {
        parseAdditive();
        int tokenType;

        while ((((tokenType = tokeniser.tokenType) == Tokeniser.TOK_LESS) ||
                (tokenType == Tokeniser.TOK_LESS_OR_EQUAL) ||
                (tokenType == Tokeniser.TOK_GREATER) ||
                (tokenType == Tokeniser.TOK_GREATER_OR_EQUAL) ||
                (tokenType == Tokeniser.TOK_EQUAL) ||
                (tokenType == Tokeniser.TOK_NOT_EQUAL))) {
            tokeniser.advance();
            parseAdditive();
            code.emitRaw(tokenType);
        }
    }

    /**
     * Parses a full expression and also serves parenthesised groups, function arguments and both
     * ternary branches.
     */
    private void parseExpression() {
        parseLogicalAnd();

        while (tokeniser.tokenType == Tokeniser.TOK_LOGICAL_OR) {
            tokeniser.advance();
            parseLogicalAnd();
            code.emitRaw(Tokeniser.TOK_LOGICAL_OR);
        }

        // check for ternary...
        if (tokeniser.tokenType == Tokeniser.TOK_QUESTION) {
            // The condition has already been emitted when ? is seen; the returned label is patched
            // later to point at the false branch.
            int conditionLabel = code.emitJumpIfZero();
            tokeniser.advance();

            // Each branch recurses through parseExpression, so it can hold its own ternary: a ? b
            // : c ? d : e groups to the right.
            parseExpression();

            if (tokeniser.tokenType != Tokeniser.TOK_COLON) {
                Log.e("ExpressionBuilder", "Colon expected!");
            }

            // This jump is emitted before the condition jump is patched, so the true branch skips
            // the false one and the false branch starts just after this jump.
            int endLabel = code.emitJump();

            code.patchJumpTarget(conditionLabel);

            // If the colon is missing, the error is logged and the token found there is still
            // consumed as if it were the colon.
            tokeniser.advance();
            parseExpression();

            code.patchJumpTarget(endLabel);
        }
    }

    /**
     * context and variables are handed to emitVariable for each identifier; variables may be null,
     * as both parsed expression classes pass.
     */
    public ExpressionEvaluator compile(String expression, Controller context, DataElement variables) {
        // the braces are stripped only for the error messages
        if (expression.startsWith("{") && expression.endsWith("}"))
            this.expression = expression.substring(1, expression.length() - 1);
        else
            this.expression = expression;
        this.context = context;
        this.variables = variables;
        // The evaluator receives the text as passed, braces included.
        this.code = new ExpressionEvaluator(expression, context);

        // The unstripped text tokenises because Matcher.find skips characters that no alternative
        // of the pattern matches, such as braces.
        tokeniser.tokenise(expression);

        parseExpression();

        // Runs after logged errors too, so the code is terminated.
        code.emitEnd();

        return code;
    }
}
