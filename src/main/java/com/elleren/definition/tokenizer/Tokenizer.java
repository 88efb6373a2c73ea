/*
 * tokenize strips a trailing comment, trims the line and sorts it into one of three forms. A
 * section header becomes a single SECTION token. A directive becomes a DIRECTIVE token followed by
 * its values. A key line becomes a WORD token followed by its values. scanValues walks the
 * remaining text character by character and emits strings, brace expressions, bracket groups,
 * equals signs and words. word turns a word into a NUMBER token when it parses as one.
 */
package com.elleren.definition.tokenizer;

/**
 * Splits a definition line into tokens. A line is a section header ([Name]), a preprocessor
 * directive (#word ...), or "key = value, value, ...". Comments start with ';' outside quotes and
 * braces. The key's own '=' is dropped; commas only separate values.
 */
public class Tokenizer {

    public LineTokens tokenize(String line) {
        LineTokens tokens = new LineTokens();
        // The comment is removed before trimming, so a line holding only a comment comes out empty
        // and yields no tokens.
        String text = stripComment(line).trim();
        if (text.isEmpty()) {
            return tokens;
        }

        // A bracketed line with an '=' is not a section; "[8x8] = x" is scanned as values instead.
        if (text.charAt(0) == '[' && text.charAt(text.length() - 1) == ']' && text.indexOf('=') < 0) {
            tokens.add(new Token(text.substring(1, text.length() - 1).trim(), Token.SECTION, 0f));
            return tokens;
        }

        int start = 0;
        // Only the first word becomes the directive; the rest of the line is scanned as values.
        if (text.charAt(0) == '#') {
            int end = 1;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            tokens.add(new Token(text.substring(0, end), Token.DIRECTIVE, 0f));
            start = end;
        } else {
            int equals = findKeyEquals(text);
            // An '=' in the first position gives no key, and the whole line is scanned, so "= 5"
            // yields an EQUALS token and then 5.
            if (equals > 0) {
                tokens.add(new Token(text.substring(0, equals).trim(), Token.WORD, 0f));
                start = equals + 1;
            }
        }
        scanValues(text, start, tokens);
        return tokens;
    }

    /**
     * Quotes toggle on and off, and braces are counted only outside quotes, so a ';' inside either
     * is kept. Example: name = "a;b" ; note becomes name = "a;b" .
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        int braces = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '{') {
                    braces++;
                } else if (c == '}' && braces > 0) {
                    braces--;
                } else if (c == ';' && braces == 0) {
                    return line.substring(0, i);
                }
            }
        }
        return line;
    }

    /** The position of the '=' that ends the key, or -1 if the line has none before a value. */
    private static int findKeyEquals(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                return i;
            }
            // The key must come before any quote, brace, bracket or comma, so "\"x = y\"" has no
            // key.
            if (c == '"' || c == '{' || c == '[' || c == ',') {
                return -1;
            }
        }
        return -1;
    }

    private static void scanValues(String text, int pos, LineTokens tokens) {
        int len = text.length();
        while (pos < len) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c) || c == ',') {
                pos++;
            } else if (c == '"') {
                int end = text.indexOf('"', pos + 1);
                // An unclosed quote runs to the end of the line.
                if (end < 0) {
                    end = len;
                }
                tokens.add(new Token(text.substring(pos + 1, end), Token.STRING, 0f));
                pos = end + 1;
            } else if (c == '{') {
                // Depth counting keeps nested braces in one token; "{a{b}}" is one expression. An
                // unclosed brace runs to the end of the line.
                int depth = 0;
                int end = pos;
                for (; end < len; end++) {
                    char e = text.charAt(end);
                    if (e == '{') {
                        depth++;
                    } else if (e == '}' && --depth == 0) {
                        break;
                    }
                }
                end = Math.min(end + 1, len);
                tokens.add(new Token(text.substring(pos, end).trim(), Token.EXPRESSION, 0f));
                pos = end;
            } else if (c == '[') {
                // Brackets do not nest; the token ends at the first ']' or at the end of the line.
                int end = text.indexOf(']', pos);
                end = end < 0 ? len : end + 1;
                tokens.add(new Token(text.substring(pos, end), Token.BRACKET, 0f));
                pos = end;
            } else if (c == '=') {
                tokens.add(new Token("=", Token.EQUALS, 0f));
                pos++;
            } else {
                int end = pos;
                while (end < len) {
                    char e = text.charAt(end);
                    // '[' does not end a word, so "x[2]" stays one word. The word is never empty,
                    // because a value's first character is never one of these stop characters.
                    if (Character.isWhitespace(e) || e == ',' || e == '=' || e == '"' || e == '{') {
                        break;
                    }
                    end++;
                }
                tokens.add(word(text.substring(pos, end)));
                pos = end;
            }
        }
    }

    private static Token word(String word) {
        try {
            String lower = word.toLowerCase(java.util.Locale.ENGLISH);
            // Hexadecimal is read as a long; "0x1F" gives 31. A bad hex digit makes it a WORD.
            if (lower.startsWith("0x")) {
                return new Token(word, Token.NUMBER, (float) Long.parseLong(word.substring(2), 16));
            }
            char first = word.charAt(0);
            // A word that starts like a number but does not parse, such as "12abc" or a lone "-",
            // stays a WORD.
            if (Character.isDigit(first) || first == '-' || first == '+' || first == '.') {
                return new Token(word, Token.NUMBER, Float.parseFloat(word));
            }
        } catch (NumberFormatException ignore) {
        }
        return new Token(word, Token.WORD, 0f);
    }
}
