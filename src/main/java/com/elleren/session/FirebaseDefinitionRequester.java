/*
 * Builds the download URL for a signature as root/ini/<cleaned signature>.ini, taking the root
 * from a setting. It then starts the internet check that leads to the download.
 */
package com.elleren.session;

import com.elleren.AppPreferences;
import com.elleren.log.DebugLog;
import com.elleren.progress.ProgressMonitor;

public class FirebaseDefinitionRequester extends DefinitionRequester {

    FirebaseDefinitionRequester(String signature, ProgressMonitor logger, RequesterListener listener) {
        super(signature, logger, listener);
    }

    @Override
    protected void fetchDefinition() {
        String requestSignature = this.getSignature();

        // The server root is a setting, defaulting to https://ini-server.example.
        final String serverUrl = AppPreferences.getRawString("definition_server_url");
        final String firebaseRoot = serverUrl != null ? serverUrl : "https://ini-server.example";
        final String firebaseDirectory = "ini";
        // For "abc 1.0/x*" the replacements give "abc_1.0-x", so the request is for
        // "abc_1.0-x.ini".
        String sanitisedSignature = requestSignature.replace(" ", "_").replace("*", "").replace("/", "-");
        StringBuilder requestSig = new StringBuilder();
        for (int ix = 0; ix < sanitisedSignature.length(); ix++) {
            char testChar = sanitisedSignature.charAt(ix);
            // Clamp the character into the range 32..127
            int sanitisedChar = Math.max(32, Math.min(testChar, 127));
            // A tab (9) becomes 32 and 'é' (233) becomes 127. Because this runs after the space
            // replacement, control characters end up as spaces, not underscores.
            requestSig.append((char)sanitisedChar);
        }
        String requestUrl = String.format("%s/%s.ini", firebaseRoot + "/" + firebaseDirectory, requestSig.toString());
        DebugLog.debug("FirebaseDefinitionFileRequester", String.format("Attempting to download ini for sig '%s' from '%s'",requestSignature,requestUrl));
        // Check that we have an internet connection before attempting to access the server
        new InternetCheckTask(new DownloadArgs(this, requestUrl));
    }
}
