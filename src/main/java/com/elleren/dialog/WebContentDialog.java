/*
 * Displays an HTML page read from a raw resource in a WebView inside a non-cancelable alert with
 * an OK button. newInstance records the resource id, and onCreateDialog reads and loads the
 * content each time the dialog is built.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.elleren.CrashLogger;
import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebContentDialog extends BaseDialogFragment {
    /**
     * Raw resource id, kept in a field that survives recreation only because the fragment retains
     * its instance.
     */
    private int resourceId;

    public static WebContentDialog newInstance(int resourceId) {
        WebContentDialog fragment = new WebContentDialog();
        fragment.resourceId = resourceId;
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//
		// Load the html content from a raw resource
		//
		StringBuilder builder = new StringBuilder();
        try {
            InputStream inputStream = getResources().openRawResource(resourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed and rejoined with '\n', so "  <p>Hi</p>  " becomes
                // "<p>Hi</p>\n"; the lost indentation does not matter in HTML outside pre blocks.
                builder.append(line.trim());
                builder.append('\n');
            }
            
            reader.close();
        } catch (IOException ex) {
            // On a read error the exception is logged, and the lines already read are still shown.
            CrashLogger.logException(ex);
        }
        
        //
        // Set it in the dialog
        //
		String html = builder.toString();
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		// The WebView is built from the application context rather than the activity.
		WebView webView = new WebView(getActivity().getApplicationContext());
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		alertBuilder.setView(webView);
		alertBuilder.setPositiveButton(R.string.ok, QuietClickListener.INSTANCE);
		AlertDialog dialog = alertBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
}
