/*
 * Builds a download URL for a Speeduino ini from the second space-separated word of the signature,
 * then hands it to an InternetCheckTask through DownloadArgs.
 */
package com.elleren.session;

import com.elleren.AppPreferences;
import com.elleren.log.DebugLog;
import com.elleren.progress.ProgressMonitor;

public class SpeeduinoDefinitionRequester extends DefinitionRequester {
  SpeeduinoDefinitionRequester(String signature, ProgressMonitor monitor, RequesterListener listener) {
    super(signature, monitor, listener);
  }


  @Override
  protected void fetchDefinition() {
    String signature = getSignature();

    // Takes the second word: "speeduino 202207" gives "202207". A signature with no space throws
    // here.
    String firmwareIdentifier = signature.split(" ")[1];
    String ext = "ini";
    // The server root is a setting, defaulting to BASE.
    String base = AppPreferences.getRawString("speeduino_server_url");
    // With no setting stored, firmware "202207" gives BASE followed by "/202207.ini".
    String urlString = String.format("%s/%s.%s", base != null ? base : BASE, firmwareIdentifier, ext);

    String message = String.format("Attempting to download ini for sig '%s' from '%s'", signature, urlString);
    DebugLog.debug("SpeeduinoDefinitionFileRequester", message);

    new InternetCheckTask(new DownloadArgs(this, urlString));
  }


  private final static String BASE = "https://www.speeduino.com/fw";
}
