package com.elleren.util;

import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.OptionChannel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern TIME_PATTERN = Pattern.compile("\\[(\\d+):(\\d+)]|\\[(\\d+):(\\d+)\\+(\\d+)]");
    private static final Pattern RANGE_PATTERN = Pattern.compile("\\[([XY]?)(\\d+)]|\\[([XY]?)(\\d+)x(\\d+)]");

    public static final int ZERO = 0;

    public static String hexDump(byte[] data, int length) {
        StringBuilder fullBuilder = new StringBuilder();
        StringBuffer asciiDump = new StringBuffer();
        StringBuffer hexValue = new StringBuffer();
        if (length > data.length) {
            length = data.length;
        }
        int count = 0;
        while (count < length) {
            char c = (char) data[count];
            hexValue = hexValue.append(String.format(" %02x", data[count]));
            if (c >= 32 && c <= 127) {
                asciiDump.append(c);
            } else {
                asciiDump.append('.');
            }
            count++;
            if (count % 40 == 0) {
                fullBuilder.append(hexValue);
                fullBuilder.append(" ");
                fullBuilder.append(asciiDump);
                fullBuilder.append("\n");
                asciiDump = new StringBuffer();
                hexValue = new StringBuffer();
            }
        }
        if (asciiDump.length() > 0) {
            fullBuilder.append(String.format("%1$-120s %2$s\n", hexValue.toString(), asciiDump.toString()));
        }
        return fullBuilder.toString();
    }

    public static String formatValue(String displayFormat, float data) {
        String displayValue;
        if (displayFormat != null) {
            if (displayFormat.contains("%d")) {
                displayValue = String.format(displayFormat, (int) data);
            } else {
                displayValue = String.format(displayFormat, data);
            }
        } else {
            displayValue = Float.toString(data);
        }
        return displayValue;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        if (bytes != null && bytes.length > ZERO) {
            for (byte tmpInt : bytes) {
                String hex = Integer.toHexString(0x00FF & tmpInt);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
                hexString.append(" ");
            }
        }
        return hexString.toString();
    }

    public static String wrapInParens(String input) {
        String output = "";
        if (input != null && input.length() != 0) {
            output = " (" + input + ")";
        }
        return output;
    }

    public static void parseArrayBounds(final String units, final MapValue mapValue) {
        String arrayLabel = units.replaceAll("\\s","");
        Matcher timeMatcher = RANGE_PATTERN.matcher(arrayLabel);
        if (timeMatcher.find()) {
            if (timeMatcher.start(2) != -1) {
                mapValue.setWidth(Integer.parseInt(timeMatcher.group(2)));
                mapValue.setHeight(1);
                if (timeMatcher.start(1) != -1) {
                    timeMatcher.group(1).equals("Y");
                }
            } else {
                mapValue.setWidth(Integer.parseInt(timeMatcher.group(4)));
                mapValue.setHeight(Integer.parseInt(timeMatcher.group(5)));
                if (timeMatcher.start(3) != -1) {
                    timeMatcher.group(3).equals("Y");
                }
            }
        }
    }

    public static void parseTimeRange(final String units, final OptionChannel optionChannel) {
        Matcher timeMatcher = TIME_PATTERN.matcher(units);
        if (timeMatcher.find()) {
            if (timeMatcher.start(1) != -1) {
                optionChannel.setFirstBit(Integer.parseInt(timeMatcher.group(1)));
                optionChannel.setLastBit(Integer.parseInt(timeMatcher.group(2)));
                optionChannel.setBase(ZERO);
            } else {
                optionChannel.setFirstBit(Integer.parseInt(timeMatcher.group(3)));
                optionChannel.setLastBit(Integer.parseInt(timeMatcher.group(4)));
                optionChannel.setBase(Integer.parseInt(timeMatcher.group(5)));
            }
        }
    }

    public static int parseDataNumber(final String text) {
        int number = -1;
        final String[] words = text.trim().toUpperCase(Locale.ENGLISH).split("\\s+");
        if (words.length >= 2 && (words[0].equals("DB") || words[0].equals("DW"))) {
            final String data = words[1];
            final Pattern parse = Pattern.compile("[\\d.,]+");
            int radix;
            switch (data.charAt(0)) {
                case '%':
                    radix = 2;
                    break;
                case '$':
                    radix = 16;
                    break;
                case '!':
                    radix = 10;
                    break;
                default:
                    switch (data.charAt(data.length() - 1)) {
                        case '%':
                            radix = 2;
                            break;
                        case 'h':
                        case 'H':
                            radix = 16;
                            break;
                        case 'b':
                        case 'B':
                            radix = 2;
                            break;
                        default:
                            radix = 10;
                            break;
                    }
                    break;
            }
            try {
                final Matcher m = (radix == 16 ? Pattern.compile("[0-9A-F]+") : parse).matcher(data);
                if (m.find()) {
                    number = Integer.parseInt(m.group(0), radix);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return number;
    }

    public static String unescape(String s) {
        final int len = s.length();
        StringBuilder buf = new StringBuilder(len);
        boolean backslashed = false;

        for (int i = 0; i < len; i++) {
            int c = s.codePointAt(i);
            if (c > Character.MAX_VALUE) {
                i++;
            }

            if (!backslashed) {
                if (c == '\\') {
                    backslashed = true;
                } else {
                    buf.append(Character.toChars(c));
                }
                continue;
            }

            switch (c) {
                case '\\':
                    buf.append('\\');
                    break;
                case 'a':
                    buf.append('\u0007'); // ASCII BEL
                    break;
                case 'b':
                    // backslash and 'b' are both kept
                    buf.append("\\b");
                    break;
                case 't':
                    buf.append('\t');
                    break;
                case 'n':
                    buf.append('\n');
                    break;
                case 'f':
                    buf.append('\f');
                    break;
                case 'r':
                    buf.append('\r');
                    break;
                case 'e':
                    buf.append('\u001b'); // ASCII ESC
                    break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                    // the escaped digit itself is the first octal digit
                    i--;
                    // fall through
                case '0': {
                    final int start = i + 1;
                    if (start == len) {
                        buf.append(Character.toChars(0));
                        break;
                    }
                    // up to three octal digits
                    int digits = 0;
                    for (int j = 0; j <= 2; j++) {
                        final int pos = start + j;
                        if (pos == len) {
                            break;
                        }
                        final char octal = s.charAt(pos);
                        if (octal < '0' || octal > '7') {
                            break;
                        }
                        digits++;
                    }
                    if (digits == 0) {
                        buf.append('\0');
                        i = start - 1;
                    } else {
                        int x;
                        try {
                            x = Integer.parseInt(s.substring(start, start + digits), 8);
                        } catch (final NumberFormatException exc) {
                            throw new IllegalArgumentException(
                                    "invalid octal value for \\0 escape");
                        }
                        buf.append(Character.toChars(x));
                        i = start + digits - 1;
                    }
                    break;
                }

                case '8':
                case '9':
                    throw new IllegalArgumentException(
                            "illegal octal digit");

                case 'c': { // control character
                    i++;
                    if (i == len) {
                        throw new IllegalArgumentException(
                                "trailing \\c");
                    }
                    final int x = s.codePointAt(i);
                    if (x > 127) {
                        throw new IllegalArgumentException(
                                "expected ASCII after \\c");
                    }
                    buf.append(Character.toChars(x ^ 64));
                    break;
                }

                case 'u': { // exactly 4 hex digits
                    if ((i + 4) > len) {
                        throw new IllegalArgumentException(
                                "string too short for \\u escape");
                    }

                    i++; /* now index at first u, we move to point to first hexit */
                    for (int j = 0; j < 4; j++) {
                        // Only consider ASCII characters, so can't use Character.digit()
                        final char hex = s.charAt(i + j);
                        if (hex > 127) {
                            throw new IllegalArgumentException(
                                    "illegal non-ASCII hex digit in \\u escape");
                        }
                    }
                    int x;
                    try {
                        x = Integer.parseInt(s.substring(i, (i + 4)),
                                16);
                    } catch (final NumberFormatException exc) {
                        throw new IllegalArgumentException(
                                "invalid hex value for \\u escape");
                    }
                    buf.append(Character.toChars(x));
                    i += 4 - 1; /* advance by four, less 1 as regular loop will also increment */
                    break;
                }

                case 'U': { // exactly 8 hex digits
                    if ((i + 8) > len) {
                        throw new IllegalArgumentException(
                                "string too short for \\U escape");
                    }
                    /* now index at first U, we move to point to first hexit */
                    i++;
                    for (int j = 0; j < 8; j++) {
                        // Only consider ASCII characters, so can't use Character.digit()
                        final char hex = s.charAt(i + j);
                        if (hex > 127) {
                            throw new IllegalArgumentException(
                                    "illegal non-ASCII hex digit in \\U escape");
                        }
                    }
                    int x;
                    try {
                        x = Integer.parseInt(s.substring(i, (i + 8)),
                                16);
                    } catch (final NumberFormatException exc) {
                        throw new IllegalArgumentException(
                                "invalid hex value for \\U escape");
                    }
                    buf.append(Character.toChars(x));
                    i += 8 - 1; /* advance by eight, less 1 as regular loop will also increment */
                    break;
                }

                case 'x': { // two hex digits, or up to eight within braces
                    if (i + 2 > len) {
                        throw new IllegalArgumentException("string too short for \\x escape");
                    }

                    i++;
                    boolean bracketed = false;
                    if (s.charAt(i) == '{') {
                        i++;
                        bracketed = true;
                    }

                    /* now index at first x hex digit */

                    // Strict hex checking - fail on first non-hex
                    int j = 0;
                    for (; j < 8 && (bracketed || j != 2); j++) {
                        final char hex = s.charAt(i + j);
                        // Only consider ASCII characters, so can't use Character.digit()
                        if (hex > 127) {
                            throw new IllegalArgumentException(
                                    "illegal non-ASCII hex digit in \\x escape");
                        }
                        if (bracketed && hex == '}') {
                            break;
                        }
                        if (!(('0' <= hex && hex <= '9') || ('a' <= hex && hex <= 'f') || ('A' <= hex && hex <= 'F'))) {
                            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "illegal hex digit #%d '%c' in \\x", (int) hex, (int) hex));
                        }
                    }

                    if (j == 0) {
                        throw new IllegalArgumentException(
                                "empty braces in \\x{} escape");
                    }

                    int x;
                    try {
                        x = Integer.parseInt(s.substring(i, (i + j)), 16);
                    } catch (final NumberFormatException exc) {
                        throw new IllegalArgumentException(
                                "invalid hex value for \\x escape");
                    }

                    buf.append(Character.toChars(x));
                    i += j - 1; // move to index of last hex digit
                    if (bracketed) {
                        i++; // move past closing brace
                    }

                    break;
                }

                default:
                    buf.append('\\');
                    buf.append(Character.toChars(c));
                    break;
            }
            backslashed = false;
        }

        if (backslashed) {
            buf.append('\\');
        }
        return buf.toString();
    }
}
