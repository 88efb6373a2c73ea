/*
 * Pairs a requester with its URL; InternetCheckTask.onPostExecute casts its listener to this type
 * to continue.
 */
package com.elleren.session;

public final class DownloadArgs implements DefinitionRequester.InternetCheckTask.TaskListener {

    public final DefinitionRequester requester;
    public final String url;

    public DownloadArgs(DefinitionRequester r, String u) {
        requester = r;
        url = u;
    }
}
