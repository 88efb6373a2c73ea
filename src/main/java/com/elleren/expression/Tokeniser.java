/*
 * Splits expression text into tokens on demand for ExpressionBuilder. tokenise(text) starts a new
 * match over the text and returns the first token, and each advance returns the next; both also
 * store the token in tokenType. One regex alternation does the matching, and the index of the
 * capture group that matched doubles as the token type, so the group order and the TOK constants
 * must stay in step. Numbers, names and strings are refined after matching, and their values are
 * left in fields that the parser reads while that token is current.
 */
package com.elleren.expression;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for tokenising a given string.
 */
public class Tokeniser {

    public static final int TOK_UNKNOWN = -1;
    public static final int TOK_WHITESPACE = 1;
    public static final int TOK_BINARY_VALUE = 2;
    public static final int TOK_NUMBER = 3;
    public static final int TOK_STRING = 4;
    public static final int TOK_NAME = 5;

    public static final int TOK_OPEN_PAREN = 6;
    public static final int TOK_CLOSE_PAREN = 7;

    public static final int TOK_COMMA = 27;

    public static final int TOK_LOGICAL_OR = 8;
    public static final int TOK_BIT_OR = 9;

    public static final int TOK_LOGICAL_AND = 10;
    public static final int TOK_BIT_AND = 11;

    public static final int TOK_GREATER_OR_EQUAL = 18;
    public static final int TOK_LESS_OR_EQUAL = 19;
    public static final int TOK_GREATER = 20;
    public static final int TOK_LESS = 21;
    public static final int TOK_EQUAL = 22;
    public static final int TOK_NOT_EQUAL = 24;
    public static final int TOK_LOGICAL_NOT = 25;
    public static final int TOK_BIT_NOT = 26;

    // algebraic level
    public static final int TOK_PLUS = 12;
    public static final int TOK_MINUS = 13;

    public static final int TOK_MULTIPLY = 14;
    public static final int TOK_DIVIDE = 15;

    // conditional
    public static final int TOK_QUESTION = 16;
    public static final int TOK_COLON = 17;

    /**
     * Types from 31 up lie above the 27 group indexes, so they never clash with a raw group
     * number.
     */
    public static final int TOK_FLOAT_VALUE = 31;
    public static final int TOK_INT_VALUE = 32;
    public static final int TOK_END = 33;
    public static final int TOK_NO_MATCH = 34;
    public static final int TOK_FUNCTION = 35;
    public static final int TOK_IDENTIFIER = 36;

    // this is NOT from regex
    public static final int TOK_UNARY_MINUS = 39;

    /**
     * At each position the alternatives are tried left to right, so longer operators come before
     * their prefixes (|| before |, >= before >, == before =, != before !). The hex and binary form
     * comes before plain numbers, which keeps 0x1F from splitting into 0 and the name x1F.
     */
    private final Pattern tokenPattern = Pattern.compile(
            "(\\s+)|" + // 1 whitespace
                    "(0[bBxX][0-9a-fA-F]+)|" + // 2 number 0x0A 0b01, etc.
                    "([0-9]*[.]?[0-9]+)|" + // 3 number 0.001, 1000, etc.
                    "(\".+?\")|" + // 4 string "xyz"
                    "([a-zA-Z_][a-zA-Z_\\d\\[\\]]*)|" + // 5 identifier i.e. aVe4_24Td[12]
                    "(\\()|" + // 6 open_paren
                    "(\\))|" + // 7 close_paren
                    "(\\|\\|)|" + // 8 logical_or
                    "(\\|)|" + // 9 bitwise_or
                    "(&&)|" + // 10 logical_and
                    "(&)|" + // 11 bitwise_and
                    "(\\+)|" + // 12 plus
                    "(-)|" + // 13 minus
                    "(\\*)|" + // 14 multiply
                    "([\\\\/])|" + // 15 divide
                    "(\\?)|" + // 16 question
                    "(:)|" + // 17 colon
                    "(>=)|" + // 18 greaterEqual
                    "(<=)|" + // 19 lessEqual
                    "(>)|" + //20 greater
                    "(<)|" + // 21 less
                    "(==)|" + // 22 equal
                    "(=)|" + // 23 assign
                    "(!=)|" + // 24 notEqual
                    "(!)|" + // 25 logicalNot
                    "(~)|" + // 26 bitwiseNot
                    "(,)" // 27 comma
    );


    /**
     * Value fields keep the last token of their kind until overwritten and are meaningful only
     * while tokenType is the matching type.
     */
    public String stringLiteral;
    public String identifier;
    public int tokenType;
    public int functionIndex;
    private double floatValue;
    private int intValue;
    private Matcher matcher;

    public Tokeniser() {
        floatValue = 0.0d;
        intValue = 0;
        functionIndex = -1;
        tokenType = TOK_UNKNOWN;
        stringLiteral = null;
    }

    /**
     * Passing null keeps the current matcher and continues after the last match.
     */
    int advance() {
        return tokenise(null);
    }

    public double getFloatValue() {
        return floatValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Until a non-null string has been given, matcher is null and the loop is skipped, so the
     * result is TOK_END.
     */
    int tokenise(String string) {
        if (string != null) {
            matcher = tokenPattern.matcher(string);
        }

        int token = TOK_END;

        // Whitespace is skipped until a real token or the end of input is reached.
        while (matcher != null) {
            // Characters that no alternative matches, such as $ or a lone dot, are passed over by
            // find without any error.
            if (!matcher.find()) {
                token = TOK_END;
                break;
            }

            int group;       // token type derived from the matched group
            int groupIndex;  // capture group index 1-n

            // Look through capture groups to find the index of the
            // first one that matched the token.
            int ngroups = matcher.groupCount();
            // One alternative matched, so the first group whose start is not -1 gives the token's
            // group.
            for (groupIndex = 1; groupIndex <= ngroups; groupIndex++) {
                if (matcher.start(groupIndex) != -1)
                    break;
            }

            if (groupIndex > ngroups) {
                token = TOK_NO_MATCH;
                break;
            }

            group = groupIndex;

            // Whitespace loops to the next match, so TOK_WHITESPACE is never returned.
            if (group == TOK_WHITESPACE) {
                token = TOK_WHITESPACE;
                continue;
            }

            if (group == TOK_BINARY_VALUE) {

                try {
                    // The pattern puts b, B, x or X at index 1, after the leading 0.
                    switch (matcher.group(group).charAt(1)) {
                        case 'B':
                        case 'b':
                            // The digit run also accepts hex digits, so 0b102 or 0bFF fails
                            // parseInt and becomes 0 through the catch.
                            intValue = Integer.parseInt(matcher.group(group).substring(2), 2);
                            break;

                        case 'X':
                        case 'x':
                            // A value above Integer.MAX_VALUE, such as 0xFFFFFFFF, also throws and
                            // becomes 0.
                            intValue = Integer.parseInt(matcher.group(group).substring(2), 16);
                            break;

                        default:
                            intValue = 0;
                            Log.e("TokeniserLexical", "Can't parse binary or hex value: " + matcher.group(group));
                            break;
                    }
                } catch (NumberFormatException e) {
                    intValue = 0;
                    Log.e("TokeniserLexical", "Can't parse binary or hex value: " + matcher.group(group));
                }
                // Both radixes yield an int token, so the parser treats them like decimal
                // integers.
                group = TOK_INT_VALUE;
            } else if (group == TOK_STRING) {
                // The quotes are stripped; the lazy match ends at the next quote, has no escape
                // handling and needs at least one character between the quotes.
                stringLiteral = matcher.group(group).substring(1, matcher.group(group).length() - 1);
            } else if (group == TOK_NAME) {
                // A registered function name always becomes TOK_FUNCTION, even without
                // parentheses, and never a variable.
                if (FunctionTable.indexOf(matcher.group(group)) != -1) {
                    group = TOK_FUNCTION;
                    functionIndex = FunctionTable.indexOf(matcher.group(groupIndex));
                } else {
                    identifier = matcher.group(group);
                    group = TOK_IDENTIFIER;
                }
            } else if (group == TOK_NUMBER) {
                // Match is a number
                try {
                    // The int form is tried first: 42 gives TOK_INT_VALUE, while 1.5, or
                    // 3000000000, which overflows int, falls through to a double and
                    // TOK_FLOAT_VALUE. The minus sign is a separate token, so numbers here are
                    // never negative.
                    intValue = Integer.parseInt(matcher.group(group));
                    group = TOK_INT_VALUE;
                } catch (NumberFormatException intEx) {
                    try {
                        floatValue = Double.parseDouble(matcher.group(group));
                        group = TOK_FLOAT_VALUE;
                    } catch (NumberFormatException floatEx) {
                        Log.e("TokeniserLexical", "Number not parsed to int or float");
                    }
                }
            }
            // For operators the token is the raw group index, so a lone = comes back as 23, which
            // has no named constant.
            token = group;
            break;
        }

        tokenType = token;
        return token;
    }
}
