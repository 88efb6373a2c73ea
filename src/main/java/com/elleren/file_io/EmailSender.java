package com.elleren.file_io;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.elleren.analytics.Analytics;
import com.elleren.log.DebugLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands an e-mail with file attachments to the user's mail app.
 */
public final class EmailSender {

    /** Authority of the FileProvider declared in the manifest; it shares the app's storage files. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.elleren.fileprovider";

    private EmailSender() {
    }

    /**
     * Opens the chooser for an e-mail to {@code to} (and {@code cc}, if given) with the files named
     * in {@code attachments}; files that do not exist are left out.
     */
    public static void sendEmail(Activity activity, String to, String cc, String subject, String body, ArrayList<String> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : attachments) {
            File file = new File(path);
            if (file.isFile()) {
                uris.add(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file));
            } else {
                DebugLog.debug("EmailSender", "Not attached, no such file: " + path);
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, subject));
        Analytics.INSTANCE.logLogEmailed();
    }
}
