/*
 * Receives the result of downloading one definition into the given file and reports it to the
 * owning requester. A failure logs the status and any headers, then reports 404 as unavailable and
 * any other status as an error. Success goes to DefinitionRequester.notifySuccess.
 */
package com.elleren.session;

import android.annotation.SuppressLint;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.elleren.log.DebugLog;

import cz.msebera.android.httpclient.Header;

import java.io.File;

class DefinitionFileHandler extends FileAsyncHttpResponseHandler {

    final DefinitionRequester requester;

    DefinitionFileHandler(DefinitionRequester requester, File file) {
        super(file);
        this.requester = requester;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onFailure(
            int statusCode,
            Header[] headers,
            Throwable throwable,
            File file)
    {
        final String TAG = "DefinitionFileRequester";

        DebugLog.error(TAG, String.format("Status code %d", statusCode), throwable);
        if (headers != null) {
            for (Header header : headers) {
                DebugLog.debug(TAG, String.format("Header %s = %s", header.getName(), header.getValue()));
            }
        }

        // Removing the partial file keeps a failed download out of the ini directory that
        // DefinitionManager scans.
        file.delete();

        // 404 - Not found
        if (statusCode == 404){
            requester.notifyUnavailable();
        }
        else {
            requester.notifyError();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] h, File f) {
        DefinitionRequester.notifySuccess(requester);
    }
}
