/*
 * Runnable that writes the current local date and time into a text view as full US month name,
 * day, year and 24-hour time; it must run on the UI thread.
 */
package com.elleren.tuningui.panel;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ClockUpdater implements Runnable {
    public final TextView clockView;

    @Override
    public final void run() {
        // A new formatter on each call means no formatter state is shared between runs.
        this.clockView.setText(new SimpleDateFormat("MMMM dd yyyy - HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
    }

    public ClockUpdater(TextView clockView) {
        this.clockView = clockView;
    }
}
