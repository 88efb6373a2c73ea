/*
 * Shows a ticking local clock in a panel's text view, driven by a Timer whose task posts a
 * ClockUpdater to the UI thread once a second. init starts the timer and ties it to the view's
 * window attachment, so detaching cancels it and reattaching starts a fresh one; the synchronized
 * start and stop share the clock field.
 */
package com.elleren.tuningui.panel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.ecu.Controller;
import com.elleren.tuningui.TuningEventListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockPanel extends TuningFieldBinder{
	
	/**
	 * Running timer, or null while stopped.
	 */
	private Timer clock;

	@Override
	public void init(TuningEventListener ui, ViewGroup panel, final Context context, Controller ecuSettings, String multiplierField) {
		TextView androidTime = (TextView)panel.findViewById(R.id.localAndroidTime);
		TextView ms3Time = (TextView)panel.findViewById(R.id.currentMS3Time);

		final Runnable updateClock = new ClockUpdater(androidTime);
		startClock(context, updateClock);
		androidTime.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				startClock(context, updateClock);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				stopClock();
			}
		});
	}

	private synchronized void stopClock() {
		if (clock != null) {
			clock.cancel();
			clock = null;
		}
	}

	private synchronized void startClock(final Context context, final Runnable updateClock) {
		// Stopping first keeps a single timer alive even when start runs twice, as at init and
		// then on attach.
		stopClock();
		final Calendar cal = Calendar.getInstance();
		clock = new Timer("ClockUpdate");
		// The context must be an Activity for the cast in run. The first tick lands just before
		// the next whole second: at 250 ms past, the delay is 749 ms, then ticks follow every 1000
		// ms.
		clock.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				((Activity) context).runOnUiThread(updateClock);
			}}, 999 -cal.get(Calendar.MILLISECOND), 1000);
	}
}
