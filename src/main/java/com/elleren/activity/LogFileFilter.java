/*
 * Singleton filename filter that accepts only names starting with "2" and ending in ".msl", e.g.
 * "2x.msl" passes and "x2.msl" fails.
 */
package com.elleren.activity;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    public static final LogFileFilter INSTANCE = new LogFileFilter();

    private LogFileFilter() {
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        return name.endsWith(".msl") && name.startsWith("2");
    }
}
