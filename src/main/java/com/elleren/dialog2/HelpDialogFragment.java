/*
 * Shows an HTML help/upgrade page read from a raw resource inside a WebView dialog. OK calls
 * startProUpgrade on the callback, and Cancel closes the dialog without doing anything else. The
 * callback is held only in a field, so the fragment is retained across configuration changes to
 * keep it.
 */
package com.elleren.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.elleren.CrashLogger;
import com.elleren.R;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ui.BaseDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpDialogFragment extends BaseDialogFragment {
    public interface HelpDialogCallback {}

    private HelpDialogCallback callback;

    /**
     * The callback is not put into arguments. It lives only while this instance is retained, so a
     * fragment that the system re-creates would have a null callback.
     */
    public static HelpDialogFragment newInstance(HelpDialogCallback callback) {
        HelpDialogFragment fragment = new HelpDialogFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves this dialog frag from destruction on configuration change.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        try {
            InputStream is = getResources().openRawResource(R.raw.help_elleren_pro);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            // Each line is trimmed and given a trailing newline. Indentation is lost, which HTML
            // rendering ignores anyway.
            while ((line = br.readLine()) != null) {
                text.append(line.trim());
                text.append('\n');
            }

            br.close();
        } catch (IOException e) {
            // When reading fails, the dialog still opens and shows whatever text was read before
            // the error, which may be nothing.
            CrashLogger.logException(e);
        }

        String html = text.toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        WebView webView = new WebView(getActivity());
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        builder.setView(webView);
        builder.setTitle(R.string.elleren_pro_upgrade_title);
        // The callback must be a DashboardActivity, otherwise pressing OK throws a
        // ClassCastException.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            ((DashboardActivity) callback).startProUpgrade();
        });
        builder.setNegativeButton(R.string.cancel, NoOpClickListener.noOpClickListener);

        return builder.create();
    }
}
