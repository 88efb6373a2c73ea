package com.elleren.definition.tokenizer;

/**
 * One token of a definition line.
 */
public class Token {
    /** A bare word: a key, a name or a type. */
    public static final int WORD = 0;
    /** A quoted string; the text is without the quotes. */
    public static final int STRING = 1;
    /** A bracketed shape or bit range, such as [8x8] or [0:3]; the text keeps the brackets. */
    public static final int BRACKET = 2;
    /** An expression in braces; the text keeps the braces. */
    public static final int EXPRESSION = 3;
    /** A preprocessor directive such as #if. */
    public static final int DIRECTIVE = 4;
    /** An equals sign inside the values. */
    public static final int EQUALS = 5;
    /** A number; value holds it. */
    public static final int NUMBER = 7;
    /** A section header; the text is the bare name. */
    public static final int SECTION = 8;

    public final String text;
    public final int type;
    public final float value;

    public Token(String text, int type, float value) {
        this.text = text;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return text;
    }
}
