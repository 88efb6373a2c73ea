/*
 * A list of tokens whose getters never throw on an index outside the list. getFloat uses the value
 * already parsed for NUMBER tokens and otherwise parses the trimmed text, falling back to 0.
 */
package com.elleren.definition.tokenizer;

import java.util.ArrayList;

/**
 * The tokens of one definition line. Reading past the end gives "", 0 or -1 rather than throwing.
 */
public class LineTokens extends ArrayList<Token> {

    public String getString(int i) {
        return i >= 0 && i < size() ? get(i).text : "";
    }

    public int getType(int i) {
        return i >= 0 && i < size() ? get(i).type : -1;
    }

    public float getFloat(int i) {
        if (i < 0 || i >= size()) {
            return 0f;
        }
        Token token = get(i);
        if (token.type == Token.NUMBER) {
            return token.value;
        }
        try {
            return Float.parseFloat(token.text.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public int getInt(int i) {
        // Math.round rounds halves upward: "2.5" gives 3, "-2.5" gives -2, and text that is not a
        // number gives 0.
        return Math.round(getFloat(i));
    }
}
