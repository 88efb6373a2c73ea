package com.elleren.definition.tokenizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The #define macros of a definition. A macro is used as $name; names that are not defined are
 * left as they are.
 */
public class MacroStore {
    private static final Pattern REFERENCE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");
    private final Map<String, String> macros = new HashMap<>();

    public void define(String key, String value) {
        macros.put(key, value);
    }

    public String expandMacros(String line) {
        if (macros.isEmpty() || line.indexOf('$') < 0) {
            return line;
        }
        Matcher matcher = REFERENCE.matcher(line);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = macros.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value.trim() : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
