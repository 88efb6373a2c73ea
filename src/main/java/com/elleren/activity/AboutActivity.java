/*
 * Shows an about screen with the app version, two SVG images and a button that shares the debug
 * log, then closes itself. onCreate fills the views and schedules finish on a handler. onDestroy
 * cancels that pending call. Lifting a finger anywhere on the screen closes the screen sooner.
 */
package com.elleren.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elleren.CrashLogger;
import com.elleren.R;
import com.trevorpage.tpsvg.SVGView;
import com.trevorpage.tpsvg.SVGParserRenderer;

public class AboutActivity extends Activity
{
    /**
     * Passed to getPackageInfo so that no optional package details are fetched; only versionName
     * is read from the result.
     */
    public static final int NO_FLAGS = 0;

    private Handler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_about);

        final TextView version = (TextView) findViewById(R.id.app_version_text);

        String buildNumber;
        try
        {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), NO_FLAGS);
            buildNumber = packageInfo.versionName;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            CrashLogger.logException(e);
            // This fallback is used both in the version text and in the email prefix built below.
            buildNumber = "Unknown";
        }

        version.setText(getResources().getString(R.string.version_info, buildNumber));

        final SVGView logo = (SVGView) findViewById(R.id.logo);
        logo.setSVGRenderer(new SVGParserRenderer(this, R.raw.splash_logo), null);

        final SVGView developers = (SVGView) findViewById(R.id.names);
        developers.setSVGRenderer(new SVGParserRenderer(this, R.raw.splash_developers), null);

        // Set up the debug button
        Button shareDebugLog = (Button) findViewById(R.id.shareLogs);
        String extraInfo = String.format("Version %s: <Please give a brief description of why you're sending us this.  Without a description this email might be ignored>\n\n", buildNumber);
        shareDebugLog.setOnClickListener(new SendDebugLogClickListener(this, extraInfo));

        // Shutdown in 20 seconds.
        handler = new Handler();
        handler.postDelayed(this::finish, 20000);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Passing null clears every pending callback and message, so the delayed finish cannot run
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP)
        {
            finish();
        }

        // Returning false leaves the event unconsumed; the screen still closes on ACTION_UP.
        return false;
    }
}
