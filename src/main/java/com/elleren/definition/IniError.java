/*
 * An immutable record of one problem found in a definition file: severity, file name, line number,
 * the raw line and its key, and a message. toString joins these into a single log line.
 */
package com.elleren.definition;

/**
 * A problem found while reading a definition (ini) file.
 */
public class IniError {
    public enum Severity {
        WARNING,
        ERROR,
        FATAL
    }

    private final Severity severity;
    private final String fileName;
    private final String lineText;
    private final int lineNumber;
    private final String key;
    private final String text;

    public IniError(Severity severity, String fileName, String lineText, int lineNumber, String key, String text) {
        this.severity = severity;
        this.fileName = fileName;
        this.lineText = lineText;
        this.lineNumber = lineNumber;
        this.key = key;
        this.text = text;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Example: ERROR main.ini:12 [page] bad size : page = x.
        return severity + " " + fileName + ":" + lineNumber + " [" + key + "] " + text + " : " + lineText;
    }
}
