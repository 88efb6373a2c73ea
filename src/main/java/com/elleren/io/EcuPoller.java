package com.elleren.io;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.elleren.ElleRenApplication;
import com.elleren.comms.service.OnlineStateManager;
import com.elleren.command.BurstReadCommand;
import com.elleren.command.CommandListener;
import com.elleren.command.ControllerCommand;
import com.elleren.ecu.Controller;
import com.elleren.error.AggregateCommandRetryError;
import com.elleren.burst.SerialConnection;
import com.elleren.log.DebugLog;
import com.elleren.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls each controller in turn, one BurstReadCommand at a time on a background thread, and
 * reports the poll rate every 3 seconds.
 */
@SuppressLint("DefaultLocale")
public class EcuPoller {
	private static final String logTag;

	static {
		logTag = "com.elleren.p.d";
	}

	private final Object					lock;
	private volatile List<Controller>	definitions;
	private volatile boolean				running;
	private volatile int					pollCount;
	private StatsListener					rateListener;

	/**
	 * Create a new ECUPoller using the specified ECUDefinitions.
	 * 
	 * The definitions are released once polling has stopped.
	 */
	public EcuPoller(List<Controller> def) {
		DebugLog.debug(logTag, String.format("Creating ECUPoller for %d definitions", def.size()));
		// Copied so later changes to the caller's list do not affect polling.
		definitions = new ArrayList<Controller>(def);
		lock = new Object();
		running = false;

		// Debug logging for commands
		for (Controller d : definitions) {
			byte[] pollCommand = d.getCommandFormat().buildPayload(null, d.getRtmSize(), null, 0, d);
			String line = String.format("Poll command for %s|%s is %s", d.getName(), d.getVersion(),
					StringUtils.hexDump(pollCommand, pollCommand.length));
			DebugLog.debug(logTag, line);
		}
	}

	/**
	 * Stop this ECUPoller
	 */
	public void stop() {
		// Only the first call wakes the poll thread so it can see running is false and exit.
		if (running) {
			running = false;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Set the stats monitor for monitoring the ECUPOller's poll rate.
	 */
	public void setRateListener(StatsListener rateMonitor) {
		this.rateListener = rateMonitor;
	}

	/**
	 * Start this ECUPoller.
	 */
	public void start() {
		// definitions becomes null when a command completes after stop, so a stopped poller cannot
		// start again.
		if (definitions == null)
			throw new AndroidRuntimeException("This ECUPoller is dead and has given up its ECUDefinitions");

		this.running = true;
		Thread pollThread = new Thread(new PollRunnable());
		Thread rateThread = new Thread(new RateMonitor());
		pollThread.setDaemon(true);
		rateThread.setDaemon(true);
		pollThread.setName(PollRunnable.class.getName());
		rateThread.setName(RateMonitor.class.getName());
		pollThread.start();
		rateThread.start();
	}

	// Runnable to monitor the ECUs polling rate
	private class RateMonitor implements Runnable {
		private long	lastSampleTime;

		@Override
		public void run() {
			while (running) {

				float rate = 0.0f;
				synchronized (lock) {
					// This gives polls per second. For example, 45 polls over 3000 ms gives 15.0.
					// lastSampleTime starts at 0, so the first sample is close to zero.
					rate = (float) (1000 * pollCount) / (System.currentTimeMillis() - lastSampleTime);
					pollCount = 0;
				}

				lastSampleTime = System.currentTimeMillis();

				// The listener is cast to OnlineStateManager, so any other StatsListener would
				// throw here.
				if (rateListener != null) {
					((OnlineStateManager) rateListener).setValue(rate);
				}

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// Runnable to poll the ECU based on the config
	private class PollRunnable implements Runnable, CommandListener {
		// State
		private int	index	= 0;
		/**
		 * At least one definition is required, because get(0) throws on an empty list.
		 */
		private Controller	current	= definitions.get(0);

		// Function to select next ECU config
		private void selectNext() {
			// Select next
			if (SerialConnection.isDebugLogging()) DebugLog.debug(logTag, "Selecting next ECU definition");
			// Wraps after the last entry. For example, with size 3, index 2 selects 0.
			int selected = index + 1;
			if (selected >= definitions.size())
				selected = 0;

			// Next selected
			Controller selection = definitions.get(selected);
			if (SerialConnection.isDebugLogging()) {
				byte[] pollCommand = selection.getCommandFormat().buildPayload(null, selection.getRtmSize(), null, 0, selection);
				String line = String.format("Poll command for %s|%s (index %d) is %s", selection.getName(),
						selection.getVersion(), selected, StringUtils.hexDump(pollCommand, pollCommand.length));
				DebugLog.debug(logTag, line);
			}

			current = selection;

			// Advance
			index++;
			if (index >= definitions.size())
				index = 0;

			// Counts one finished poll and wakes the run loop to post the next command.
			synchronized (lock) {
				pollCount++;
				lock.notify();
			}
		}

		// Function for onRetriesExhausted
		@Override
		public void onRetriesExhausted(AggregateCommandRetryError e) {
			if (running) {
				selectNext();
			} else {
				definitions = null;
			}
		}

		// Function for onComplete
		@Override
		public void onComplete() {
			if (running) {
				selectNext();
			} else {
				definitions = null;
			}
		}


		// Runnable function
		@Override
		public void run() {
			Looper.prepare();
			DebugLog.debug("Channel polling START");

			ControllerCommand cmd;

			// Posts a command for the current controller, then waits until a completion callback
			// or stop() notifies the lock.
			while (running) {
				cmd = new BurstReadCommand(this, current);
				// Posted under the lock, so the completion's notify cannot come before the wait.
				synchronized (lock) {
					ElleRenApplication.postToHandler(cmd);
					try {
						lock.wait();
					} catch (Exception e) {
					}
				}
			}

			current = null;

			DebugLog.debug("Channel polling STOP");
		}
	}
}
