/*
 * Immutable holder for what the INI scan found: query commands, a version command, the expected
 * signature, a modification time and the file location. The no-argument form gives an empty set
 * and nulls. Only the signature and the location have getters, and toString prints every field.
 */
package com.elleren.ini;

import java.util.HashSet;
import java.util.Set;

public class IniFileInfo {

    private final Set<String> queryCommands;
    private final String versionInfoCommand;
    private final String expectedSignature;
    private final long lastModified;
    private final String location;

    /**
     * A lastModified of 0 matches the value IniCommandParser passes when it builds a result.
     */
    public IniFileInfo() {
        this.queryCommands = new HashSet<String>();
        this.versionInfoCommand = null;
        this.expectedSignature = null;
        this.lastModified = 0L;
        this.location = null;
    }

    public String getExpectedSignature() {
        return this.expectedSignature;
    }

    public String getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Output labels use an m prefix, as in mLocation, that the field names do not have.
        builder.append("IniFileInfo [mLocation=");
        builder.append(this.location);
        builder.append(", mQueryCommands=");
        builder.append(this.queryCommands);
        builder.append(", mVersionInfoCommand=");
        builder.append(this.versionInfoCommand);
        builder.append(", mExpectedSignature=");
        builder.append(this.expectedSignature);
        builder.append(", mLastModified=");
        builder.append(this.lastModified);
        builder.append("]");
        return builder.toString();
    }

    public IniFileInfo(final Set<String> queryCommands,
                       final String versionInfoCommand,
                       final String expectedSignature, final long lastModified,
                       final String location) {
        super();
        // The set is stored by reference, not copied, so later changes made by the caller show
        // through.
        this.queryCommands = queryCommands;
        this.versionInfoCommand = versionInfoCommand;
        this.expectedSignature = expectedSignature;
        this.lastModified = lastModified;
        this.location = location;
    }


}
