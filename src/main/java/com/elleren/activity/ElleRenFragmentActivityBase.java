/*
 * Base activity that builds a custom action bar with a logo, hidden status icons and a hidden
 * status overlay, then offers methods to slide that overlay in or out and set its text. onCreate
 * must run first, since every later method reads the views it stores. Receivers are registered in
 * onResume and released in onPause. The first resume in the process either applies the stored
 * usage-sharing choice to analytics or asks the user for it.
 */
package com.elleren.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elleren.AppPreferences;
import com.elleren.DebugOverride;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.analytics.Analytics;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.notification.NotificationManager2;
import com.elleren.project.persisted.Project;
import com.elleren.util.SvgIconLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public abstract class ElleRenFragmentActivityBase extends AppCompatActivity {

    private static final String TAG = ElleRenFragmentActivityBase.class.getName();

    protected ActionBar actionBar;
    protected ImageView connectionIcon;
    protected ImageView loggingIcon;
    protected View statusOverlay;
    protected TextView projectInfo;
    protected View actionBarLogo;

    /**
     * Set in onResume and released in onPause, so each pause releases the receivers from the
     * latest resume.
     */
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver projectReceiver;
    protected boolean statusOverlayShown;

    /**
     * Static, so the usage-sharing check runs on the first resume of any subclass in the process
     * and not again, even when an activity is recreated.
     */
    private static boolean analyticsPromptShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the status bar in landscape mode
        if (AppPreferences.getBoolean(R.string.prefkey_hide_status_bar_in_landscape)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the orientation at creation time is checked; the fullscreen flag hides the
            // status bar for this window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Set up the action bar with a custom view and no title
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // This replaces every display option with only the custom view, so the home and title
        // parts stay off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Set the custom view
        actionBar.setCustomView(R.layout.actionbar_customview_layout);
        View customView = actionBar.getCustomView();
        View dashboardStatusIcons = customView.findViewById(R.id.dash_status_icons);
        // Hidden with GONE so the icons take no space until setStatusIconsVisible(true) is called.
        dashboardStatusIcons.setVisibility(View.GONE);

        final String logoPath = DebugOverride.isDebugEnabled() ? "logo_elleren_pro_actionbar.svg" : "logo_elleren_actionbar.svg";
        final ImageView logoBigImage = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_logo);
        logoBigImage.setImageDrawable(SvgIconLoader.loadSvgIcon(logoPath));

        connectionIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_connection_icon);
        loggingIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_logging_icon);
        setStatusIconsVisible(false);

        statusOverlay = actionBar.getCustomView().findViewById(R.id.status_overlay);
        projectInfo = (TextView) actionBar.getCustomView().findViewById(R.id.project_info);
        projectInfo.setText("");
        // INVISIBLE rather than GONE matters: the animation listener in showStatusOverlay tests
        // for INVISIBLE to decide whether this is the first slide-in.
        statusOverlay.setVisibility(View.INVISIBLE);

        // Grab the container of the thing that moves
        actionBarLogo = actionBar.getCustomView().findViewById(R.id.actionbar_logo);

        // And set as not shown as it should be initially
        statusOverlayShown = false;

        // The font is read from assets on each creation and applied to the overlay, which is cast
        // to TextView here and in setStatusText.
        final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/texgyreheros_regular.otf");
        ((TextView) statusOverlay).setTypeface(tf);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels all pending and shown croutons when this activity is destroyed.
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationManager2.unregisterPendingReceiver(this, statusReceiver);
        unregisterReceiver(projectReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the broadcast receiver to receive status updates
        statusReceiver = NotificationManager2.registerPendingReceiver(this);
        projectReceiver = BackgroundExecutor.registerProjectReceiver(this);

        // Runs once per process: a stored choice is applied straight to analytics, otherwise a
        // dialog asks and its two listeners handle the answer.
        if (!analyticsPromptShown) {
            if (AppPreferences.containsKey(getResources().getString(R.string.prefkey_share_usage))) {
                boolean shareUsage = AppPreferences.getBooleanOrDefault(R.string.prefkey_share_usage, false);
                Analytics.INSTANCE.setEnabled(shareUsage);
                Log.d(TAG, "Gather analytics " + shareUsage);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ElleRenFragmentActivityBase.this);
                alertDialogBuilder.setMessage(R.string.anal_permission_text)
                        .setPositiveButton(R.string.i_m_ok_with_this, ShareUsageAcceptListener.INSTANCE)
                        .setNegativeButton(R.string.don_t_collect_my_data, ShareUsageDeclineListener.INSTANCE);

                // Create the AlertDialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            // Set even when only the dialog was shown, so dismissing it without choosing does not
            // bring it back until the process restarts.
            analyticsPromptShown = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hide the status overlay after a two second delay
     */
    public void hideStatusOverlayDelayed() {
        // Only acts when the overlay is marked shown; the flag is cleared now, before the 2000 ms
        // delay, so a showStatusOverlay call in that window starts a new slide-in.
        if (statusOverlayShown) {
            statusOverlayShown = false;

            // Hide the overlay bar slowly
            new Handler().postDelayed(new SlideOutRunnable(this), 2000);
        }
    }

    public void showStatusOverlay() {
        if (!statusOverlayShown) {
            statusOverlayShown = true;

            // Width is read before the animation starts and is both the distance the logo moves
            // left and the overlay's start offset, e.g. a 120 px logo moves from 0 to -120 while
            // the overlay moves from -120 to 0.
            final int startWidth = actionBarLogo.getWidth();

            final TranslateAnimation anim = new TranslateAnimation(0, -actionBarLogo.getWidth(), 0, 0);

            anim.setDuration(150);
            // fillAfter keeps the logo at its shifted position after the 150 ms, so it stays off
            // to the left while the overlay shows.
            anim.setFillAfter(true);
            anim.setRepeatMode(0);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    TranslateAnimation newAnimation;

                    // On the first slide-in the overlay is made visible and fillBefore holds it at
                    // -startWidth until it starts; later runs keep it at its end position with
                    // fillAfter.
                    if (statusOverlay.getVisibility() == View.INVISIBLE) {
                        statusOverlay.setVisibility(View.VISIBLE);

                        newAnimation = new TranslateAnimation(-startWidth, 0, 0, 0);
                        newAnimation.setFillAfter(false);
                        newAnimation.setFillBefore(true);
                    } else {
                        newAnimation = new TranslateAnimation(-startWidth, 0, 0, 0);
                        newAnimation.setFillAfter(true);
                    }

                    newAnimation.setDuration(150);
                    newAnimation.setRepeatMode(0);

                    statusOverlay.startAnimation(newAnimation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Slide the logo out to the left; the overlay slides in from the left as it starts
            actionBarLogo.startAnimation(anim);
        }
    }

    /**
     * Set the status text as shown at the top of the screen
     */
    @SuppressLint("SetTextI18n")
    public void setStatusText(String statusText) {
        ((TextView) statusOverlay).setText(statusText);

        // The project line is only updated when a current project exists; otherwise the previous
        // text, initially empty, stays.
        Project p = ElleRenApplication.getCurrentProject();

        if (p != null) {
            projectInfo.setText("Current project: " + p.getName());
        }
    }

    /**
     * Show or hide the overlay (status) icons (ECU connection / Logging)
     */
    public void setStatusIconsVisible(boolean visible) {
        // Looks the view up again on each call instead of keeping a field, and needs onCreate to
        // have set actionBar.
        View dashboardStatusIcons = actionBar.getCustomView().findViewById(R.id.dash_status_icons);
        dashboardStatusIcons.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
