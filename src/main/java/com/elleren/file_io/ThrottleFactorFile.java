/*
 * Builds a throttle calibration include file in memory and writes it out. writeThrottleFile fills
 * one instance with comment lines, a header and 257 tab-separated entries, then writeTo prints
 * them to the current project's "throttlefactor.inc" writer. Any exception from getting the writer
 * or writing is passed to CrashLogger.
 */
package com.elleren.file_io;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class ThrottleFactorFile {

    private final ArrayList<String> comments = new ArrayList<>();
    private final ArrayList<String> entries = new ArrayList<>();
    private String header;

    private ThrottleFactorFile() {
    }

    /**
     * A null var, value or comment leaves its field empty, but the tabs and ';' still keep the
     * columns.
     */
    private void addEntry(String var, String value, String comment) {
        StringBuilder sb = new StringBuilder();
        sb.append('\t');
        if (var != null) {
            sb.append(var);
        }
        sb.append('\t');
        if (value != null) {
            sb.append(String.format("%4s", value));
        }
        sb.append('\t');
        sb.append(';');
        if (comment != null) {
            sb.append(String.format("%4s", comment));
        }
        entries.add(sb.toString());
    }

    private void addComment(String comment) {
        comments.add("; " + comment);
    }

    public static void writeThrottleFile(int lowAdc, int highAdc) {
        ThrottleFactorFile file = new ThrottleFactorFile();
        file.header = "THROTTLEFACTOR:";

        file.addComment("MS1 Throttle Calibration File");
        // date and time
        file.addComment("Created by ElleRen on " + new Date().toString());
        file.addComment("Low ADC = " + lowAdc);
        file.addComment("High ADC = " + highAdc);

        file.addEntry(null, null, "ADC");

        for (int i = 0; i < 256; ++i)
        {
            // Maps each ADC value linearly onto 0–100 percent: with lowAdc 50 and highAdc 150, i =
            // 100 gives 50/100·100 = 50.
            int x = Math.round(((float) (i - lowAdc) / (highAdc - lowAdc)) * 100);
            if (x < 0) x = 0;
            if (x > 100) x = 100;
            file.addEntry("DB", x + "T", i + "");
        }

        try {
            file.writeTo(ElleRenApplication.getCurrentProject().getIncFileWriter("throttlefactor.inc"));
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Prints the comments first, then the header, then the entries; closing the PrintWriter also
     * closes the given stream.
     */
    private void writeTo(OutputStream stream) {
        PrintWriter pw = new PrintWriter(stream);

        for (String c : comments)
            pw.println(c);

        if (header != null)
            pw.println(header);

        for (String l : entries)
            pw.println(l);

        pw.close();
    }
}
