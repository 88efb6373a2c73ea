/*
 * Reads the head of a project INI file to pull out query commands and a signature, and caches the
 * result per filename. Lines are scanned until the first section header other than [MegaTune] or
 * [TunerStudio]. A result is built and cached only when at least one query command and a signature
 * were found. Otherwise null is returned and the next call reads the file again.
 */
package com.elleren.ini;

import com.elleren.CrashLogger;
import com.elleren.file_io.FileManager;
import com.elleren.file_io.SizedFileInputStream;
import com.elleren.log.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IniCommandParser {

    /**
     * Group 1 captures everything between the first quote and the last quote on the line, because
     * the inner .* is greedy.
     */
    private final static Pattern queryPattern = Pattern
            .compile("\\s*queryCommand\\s*=\\s*\"(.*)\".*");
    private final static Pattern signaturePattern = Pattern
            .compile("\\s*signature\\s*=\\s*\"(.*)\".*");
    /**
     * Matches an unquoted signature; because the digits are optional, signature = abc still
     * matches with an empty group.
     */
    private final static Pattern versionPattern = Pattern
            .compile("\\s*signature\\s*=\\s*(\\d*).*");

    /**
     * Per-instance cache keyed by filename; only built results are stored, so a file that yields
     * null is never cached.
     */
    private final Map<String, IniFileInfo> cache;

    public IniCommandParser() {
        this.cache = new HashMap<String, IniFileInfo>();
    }

    public IniFileInfo loadIniInfo(final String filename) {
        IniFileInfo ret = this.cache.get(filename);
        if (ret != null) {
            DebugLog.debug("CommandParser", String.format(
                    "Found in cache file : %s %s", filename, ret));
            return ret;
        }
        BufferedReader br = null;
        try {
            final SizedFileInputStream is = FileManager.INSTANCE
                    .openProjectFile(filename);
            DebugLog.debug("CommandParser", String.format(
                    "Did we get a stream for %s? %b", filename,
                    true));
            br = FileManager.INSTANCE.createReader(is);
            if (br == null) {
                DebugLog.debug("CommandParser",
                        "Could not get a buffered reader for the stream!");
                return null;
            }

            boolean shouldLoop = true;
            final Set<String> queryCommands = new HashSet<String>();
            String expectedSignature = null;
            String versionInfoCommand = null;
            String line;
            while (shouldLoop && (line = br.readLine()) != null) {
                line = line.trim();
                // Lines before any header are scanned too, and the first other bracketed line ends
                // the scan.
                if (line.startsWith("[")
                        && (!line.startsWith("[MegaTune]") && !line
                        .startsWith("[TunerStudio]"))) {
                    shouldLoop = false; // Section has ended.
                    break;
                }
                // See if this is a query command.
                {
                    final Matcher m = IniCommandParser.queryPattern
                            .matcher(line);
                    if (m.matches()) {
                        final String cmd = m.group(1);
                        if (cmd != null) {
                            // Commands are trimmed and kept in a set, so repeats collapse into one
                            // entry.
                            queryCommands.add(cmd.trim());
                        }
                        continue;
                    }
                }
                {
                    // Only the first quoted signature counts, and later ones are ignored.
                    if (expectedSignature == null) {
                        final Matcher m = IniCommandParser.signaturePattern
                                .matcher(line);
                        if (m.matches()) {
                            expectedSignature = m.group(1);
                            continue;
                        }
                    }
                }
                {
                    // The unquoted form is read only while no quoted signature has been seen and
                    // no unquoted one was read before; a quoted signature found later still wins
                    // in the result.
                    if (expectedSignature == null
                            && versionInfoCommand == null) {
                        final Matcher m = IniCommandParser.versionPattern
                                .matcher(line);
                        if (m.matches()) {
                            versionInfoCommand = m.group(1);
                            continue;
                        }
                    }
                }
            }
            if (!queryCommands.isEmpty()
                    && (expectedSignature != null || versionInfoCommand != null)) {
                // The quoted signature is preferred, and whichever value is chosen goes into the
                // expectedSignature slot; versionInfoCommand is left null and lastModified is 0.
                ret = new IniFileInfo(queryCommands, null,
                        expectedSignature != null ? expectedSignature
                                : versionInfoCommand, 0L, filename);
                this.cache.put(filename, ret);
            }
        } catch (final IOException e) {
            DebugLog.error("CommandParser",
                    "Crumbs! Getting INI version info.", e);
            CrashLogger.logException(e);
            if (br != null) {
                try {
                    br.close();
                } catch (final IOException closeError) {
                    DebugLog.error("CommandParser",
                            "Crumbs! Getting INI version info.", closeError);
                }
            }
            // ret is still null here, because it is only set after the loop completes.
            return ret;
        }
        try {
            // br cannot be null here: the null-reader case returned early, and an IOException from
            // opening the file goes to the catch.
            br.close();
        } catch (final IOException e) {
            DebugLog.error("CommandParser",
                    "Crumbs! Getting INI version info.", e);
            CrashLogger.logException(e);
        }
        return ret;
    }

}
