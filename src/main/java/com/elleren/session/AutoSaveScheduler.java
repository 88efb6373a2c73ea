/*
 * Turns bursts of tune-constant changes into one MSQ save. Each onConstantChanged call marks a
 * save as pending and restarts a five-second timer on a main-looper handler. When the timer fires,
 * performAutoSave asks MsqSaveIntentService to write <project directory>/<msqName>.msq. The
 * constructor registers for ActionEvent, and onAction (logged as application exit) runs a pending
 * save at once, so a change made within the last five seconds is not lost. The saveScheduled flag
 * links the timer path and the exit path.
 */
package com.elleren.session;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.elleren.ElleRenApplication;
import com.elleren.event.ActionEvent;
import com.elleren.event.EventBus;
import com.elleren.log.DebugLog;
import com.elleren.msq.MsqSaveIntentService;

/**
 * Schedule a MSQ save a few seconds after a constant change in the app.
 * Intercept requests to shut down and perform a save if necessary.
 */
public class AutoSaveScheduler implements ActionEvent.ActionListener {

	public static final int NONE = 0;

	private static final String TAG = AutoSaveScheduler.class.getName();
	/**
	 * Static, so the count in the debug log runs across all instances; the post-increment logs 0
	 * for the first save.
	 */
	private static int saveCount = NONE;

	private final Handler autoSaveHandler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			performAutoSave();
		}
	};
	private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
		}
	};
	private final String msqName;

	private boolean saveScheduled;

	AutoSaveScheduler(String autoSaveFileName) {
		this.msqName = autoSaveFileName;
		EventBus.INSTANCE.register(ActionEvent.class, this);
	}

	private void performAutoSave() {
		// Clearing the timer first means a save triggered by onAction also cancels the queued one,
		// so one change is not saved twice.
		autoSaveHandler.removeCallbacksAndMessages(null);
		DebugLog.debug("%%%%%%%%%%%%%%% Performing auto-save of msq: " + msqName +
									 " count " + (saveCount++));

		replyHandler.post(AutoSaveToast.INSTANCE);

		// save the tune into the current project's directory
		Intent saveIntent = new Intent(ElleRenApplication.getAppContext(), MsqSaveIntentService.class);

		String filePathPlusaSlash = ElleRenApplication.getCurrentProject().getDirectory().getAbsolutePath() + "/";
		// Example: project directory /data/Projects/car and msqName "autosave" give
		// /data/Projects/car/autosave.msq.
		String filename = filePathPlusaSlash + msqName + ".msq";
		saveIntent.putExtra("INTENT_EXTRA_DEFINITION_INDEX", "main");
		saveIntent.putExtra("INTENT_EXTRA_FILENAME", filename);
		// The service can send replies back through this Messenger, and they arrive on the main
		// thread.
		Messenger messenger = new Messenger(replyHandler);
		saveIntent.putExtra("messenger", messenger);

		ElleRenApplication.getAppContext().startService(saveIntent);
		// Cleared only after the request is started, so onAction saves again only after a new
		// change.
		saveScheduled = false;
	}

	@Override
	public void onAction() {
		Log.d(TAG, "event onApplicationExit");
		if (saveScheduled) {
			performAutoSave();
		}
	}

	void onConstantChanged() {
		Log.d(TAG, "event constant changed");
		saveScheduled = true;
		// Dropping the earlier message before queueing a new one restarts the delay: changes at 0
		// s and 3 s give a single save at 8 s.
		autoSaveHandler.removeCallbacksAndMessages(null);
		long delay = 5000;
		autoSaveHandler.sendEmptyMessageDelayed(NONE, delay);
	}

}
