/*
 * Holds the device connection state shown in the action bar (flags, status text, an SVG icon and
 * an optional looping fade animation) and pushes changes to registered StatusListeners. Each show*
 * method rewrites the state fields together under the object's lock, then calls notifyListeners
 * after releasing it, so listeners reading the synchronized getters see one consistent state. The
 * listener list is guarded by its own lock, separate from the state lock. Progress text takes its
 * own path: setProgress calls onProgressChanged rather than onStatusChanged. A single AnimationSet
 * is built once and shared by every animated state.
 */
package com.elleren.notification;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Toast;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.trevorpage.tpsvg.SVGDrawable;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ConnectionStatus implements StatusSource {

    /**
     * Guarded by its own monitor in add, remove and both notification loops, not by this object's
     * lock.
     */
    private final ArrayList<StatusListener> listeners = new ArrayList<StatusListener>();
    /**
     * Previous value, kept so the storage toast appears only on a change from available to
     * unavailable.
     */
    private boolean extStorageUnavailable;

    /**
     * Creates a new {@link ConnectionStatus} with default values.
     */
    public ConnectionStatus() {
        notifyListeners();
        progressText = "-";
        // The argument true makes both alpha animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet( true );
        AlphaAnimation shrinkAnimation = new AlphaAnimation( 1.0f, 0.0f );
        shrinkAnimation.setDuration(250);
        AlphaAnimation fadeAnimation = new AlphaAnimation( 1.0f, 2.0f );
        fadeAnimation.setDuration(250);
        animationSet.addAnimation(fadeAnimation);
        animationSet.addAnimation(shrinkAnimation);
        // The loop listener restarts the set each time it ends, so an animated status keeps
        // pulsing until currentAnimation is replaced.
        animationSet.setAnimationListener( new AnimationLoopListener(this, animationSet) );
        // Built once here and handed out by the animated show* methods, so every listener receives
        // this same instance.
        this.fadeAnimation = animationSet;
        // Starts disconnected, matching the disconnected icon already loaded by the field
        // initializer.
        connected = false;
        disconnected = true;

    }
    
    /**
     * The drawable to use with this status.
     */
    private Drawable icon = loadIcon("link_disconnected.svg");

    /**
     * Animation to apply to the status icon.
     */
    private Animation currentAnimation;


    /**
     * Status text string
     */
    private String statusText = "";

    /**
     * Progress status text.
     */
    private String progressText;

    /**
     * Holds a 'connected' state of the device.
     */
    private boolean connected;

    /**
     * Holds a 'busy' state of the device.
     */
    private boolean busy;

    /**
     * Holds a 'disconnected' state of the device.
     */
    private boolean disconnected;

    /**
     * Animation to display for indeterminate progress
     */
    private final Animation fadeAnimation;

    /**
     * Counts reconnect sequences: showReconnecting adds one only when called with zero tries.
     */
    private int reconnectCount;

    /**
     * Set by an external-storage failure or setFlagged, and cleared by showInitialising or
     * setFlagged.
     */
    private boolean flagged;

    /**
     * Notifies the registered listeners that the state of the status object
     * has changed.
     */
    private void notifyListeners()
    {
        // Listeners run on the calling thread while the list lock is held.
        synchronized( listeners ){
            for( StatusListener listener: listeners ){
                listener.onStatusChanged(this);
            }
        }
    }

    /***
     * Loads an SVG icon from the assets folder as a drawable sized to the action bar icon height.
     */
    private Drawable loadIcon(String resourceName)
    {
        AssetManager am = ElleRenApplication.getAppContext().getAssets();
        // Pixel size of the action bar icon; the drawable is rendered as a square with this side.
        int dim = ElleRenApplication.getAppContext().getResources().getDimensionPixelOffset( R.dimen.actionbar_drawable_icon_height );
        SVGParserRenderer r = null;
        try
        {
            InputStream inputStream = am.open("svg_icons/" + resourceName);
            try {
                r = new SVGParserRenderer(ElleRenApplication.getAppContext(), inputStream);
            } finally {
                // Closed in finally so the asset stream is released even if parsing throws.
                inputStream.close();
            }
        }
        catch (IOException e)
        {
            // The failure is logged rather than thrown.
            CrashLogger.logException(e);
        }
        return new SVGDrawable(r, dim, dim);
    }


    public void addListener(StatusListener listener)
    {
        synchronized( listeners ){
	        listeners.add( listener );
        }
    }

    /**
     * Either the shared fade set or null when the state is static.
     */
    public synchronized Animation getAnimation() {
		return currentAnimation;
	}

    public synchronized Drawable getIcon()
    {
        return icon;
    }

    public synchronized String getStatusText()
    {
        return statusText;
    }

    public String getProgressText()
    {
        return progressText;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isDisconnected()
    {
        return disconnected;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAvailable()
    {
        return true;
    }


    public boolean isBusy() {
		return busy;
	}


    /**
     * Notifies the listeners again.
     */
    public void refresh() {
        // Re-sends the unchanged state to every listener.
        notifyListeners();
    }

    public void removeListener(StatusListener listener)
    {
        synchronized( listeners ){
            listeners.remove( listener );
        }
    }

    public void setExtStorageUnavailable(boolean extStorageUnavailable) {
        // Unavailable storage flags the status; becoming available again leaves flagged set, since
        // only showInitialising and setFlagged clear it.
        if(extStorageUnavailable){
            if(!this.extStorageUnavailable){
                // Toast only on a false-to-true change: reports true, true, false, true show it
                // twice.
                Toast.makeText(ElleRenApplication.getAppContext(), ElleRenApplication.getAppContext().getString(R.string.toast_ext_storage_unavailable), Toast.LENGTH_LONG).show();
            }
            flagged = true;
        }
        this.extStorageUnavailable=extStorageUnavailable;
        // Listeners are notified on every call, even when the value is unchanged.
        notifyListeners();
    }

    public void setBusy(boolean isBusy)
    {
        busy = isBusy;
        notifyListeners();
    }

    /**
     * Sets the connection status icon and animation.
     */
    public void showInitialising(String text)
    {
        // Clearing here resets any storage flag raised earlier.
        flagged = false;
        synchronized( this ){
            connected = false;
            disconnected = false;
            statusText = "Initialise project";
            icon = loadIcon("link_connected.svg");
            // Animated state: listeners get the shared fade loop through getAnimation.
            currentAnimation = fadeAnimation;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_blue );
            // TODO: set colour on text.
        }
        notifyListeners();
    }


    /**
     * Sets the connection status icon and animation.
     */
    public void showConnected(){
        synchronized( this ){
            connected = true;
            disconnected = false;
            statusText = "Connected";
            icon = loadIcon("link_connected.svg");
            // Connected is a static state with no animation.
            currentAnimation = null;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_blue );
            // TODO: set colour on text.
        }
        notifyListeners();
    }

    public void showReadingSignature(){
        synchronized( this ){
            connected = false;
            disconnected = false;
            statusText = "Reading signature";
            icon = loadIcon("link_connected.svg");
            currentAnimation = fadeAnimation;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_blue );
            // TODO: set colour on text.
        }
        notifyListeners();
    }

    public void showReadingVersion() {
        synchronized( this ){
            connected = false;
            disconnected = false;
            statusText = "Reading version";
            icon = loadIcon("link_connected.svg");
            currentAnimation = fadeAnimation;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_blue );
            // TODO: set colour on text.
        }
        notifyListeners();
    }

    /**
     * Sets the connection status icon and animation.
     */
    public void showConnecting() {
        synchronized( this ){
            connected = false;
            disconnected = false;
            statusText = "Connecting...";
            icon = loadIcon("link_connected.svg");
            currentAnimation = fadeAnimation;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_orange );
            // TODO: set colour on text.
        }
        notifyListeners();
    }

    /**
     * Sets the connection status icon and animation.
     */
    public void showDisconnected() {
        synchronized( this ){
            connected = false;
            // Only this method and the constructor set disconnected true; transitional states
            // leave both connected and disconnected false.
            disconnected = true;
            statusText = "Disconnected";
            icon = loadIcon("link_disconnected.svg");
            currentAnimation = null;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_grey );

        }
        notifyListeners();
    }

    /**
     * Sets the connection status icon, animation and number of re-connect attempts
     */
    public void showReconnecting(int tries) {
        synchronized( this ){
            connected = false;
            disconnected = false;
            // Only the first attempt of a sequence counts: tries 0, 1, 2, 0 raise the count by
            // two.
            if (tries == 0)
                reconnectCount++;
            statusText = "Reconnecting";
            icon = loadIcon("link_connected.svg");
            currentAnimation = fadeAnimation ;
            @SuppressWarnings("deprecation")
            int colour = ElleRenApplication.getAppContext().getResources().getColor( R.color.actionbar_status_text_blue );
            // TODO: set colour on text.
        }
        notifyListeners();
    }

    @SuppressLint("DefaultLocale")
    public void setProgress(float progress) {

            // One decimal in the default locale, e.g. 42.37f becomes "42.4"; some locales use a
            // comma separator.
            progressText = String.format( "%.1f", progress );

        // Progress goes to onProgressChanged only; listeners read the text through
        // getProgressText.
        synchronized( listeners ){
            for( StatusListener listener: listeners ){
                listener.onProgressChanged();
            }
        }
    }

    /**
     * Does not notify listeners; the new value is seen on the next notification or read.
     */
    public void setFlagged(boolean flagged) {this.flagged = flagged;}
}
