/*
 * Runs tune transfers between files and ECUs, with one shared progress task held in tuneHandle.
 * startSync, the going-online path, walks the current project's controllers in order. Each
 * TuneSynchroniser reports back through onSyncFinished or onSyncError, and onSyncFinished starts
 * the next controller until none are left. loadTune imports a file, then on a worker thread loads
 * it locally and, when connected, writes it to the ECU. saveTune starts a manual save. goingOnline
 * decides which path the two callbacks take.
 */
package com.elleren.session;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.error.ApplicationException;
import com.elleren.error.ErrorHandler;
import com.elleren.error.GoOnlineError;
import com.elleren.error.TuneLoadError;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.log.DebugLog;
import com.elleren.notification.NotificationManager2;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;
import com.elleren.project.persisted.Project;
import com.elleren.protocol.CommandSender;
import com.elleren.dialog.LoadTuneConfirmDialog;

import java.util.Iterator;
import java.util.List;

public class TuneSyncer implements TuneSynchroniser.SyncListener {

	private final SyncCallbacks callbacks;
	/**
	 * Set only during a startSync run; reset to null when the run ends or fails.
	 */
	private Iterator<Controller> deviceIterator;
	/**
	 * Progress task of the running operation; closed and set to null when that operation finishes.
	 */
	private ProgressMonitor tuneHandle;
	private boolean goingOnline;

	public TuneSyncer(SyncCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public static final int NONE = 0;

	public interface SyncCallbacks {
		void onTuneLoadStart();

		void onSyncDone();

		boolean isConnected();
	}

	/**
	 * Static, so every caller of getLock receives the same lock object.
	 */
	private static final Object LOCK = new Object();

	public static Object getLock() {
		return LOCK;
	}

	private void syncNextDevice() {
		if (deviceIterator.hasNext()) {
			Controller ds = deviceIterator.next();
			TuneSynchroniser ts = ds.getTuneSynchroniser();
			// Each controller reports progress under a child of the one shared task.
			ProgressMonitor handle = ((TaskProgress) tuneHandle).createChildMonitor();
			DebugLog.debug("Start memory sync for definition " + ds.getName());
			ts.startSync(this, handle);
		} else {

			// All done
			((TaskProgress) tuneHandle).done();
			// Resetting this state sends later onSyncFinished calls down the non-sync branch.
			tuneHandle = null;
			callbacks.onSyncDone();
			goingOnline = false;
			deviceIterator = null;
		}
	}

	/**
	 * Show the load tune confirmation dialog for the given file.
	 */
	public void sendSaveRequest(String filename) {
		BackgroundExecutor.post(LoadTuneConfirmDialog
				.newInstance(callbacks.isConnected(),
						new ServerRequestArgs(this, filename)
				));
	}

	public void loadTune(final String filepath, final String ecuSignature) {
		DebugLog.debug("loadTune " + ecuSignature + " " + filepath);
		// Sets the shared static CommandSender value to -255 before loading; startSync does the
		// same.
		CommandSender.unsetValue = -255;
		final Controller d = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuSignature);
		if (d != null) {
			try {
				// The import runs on the caller's thread, so a TuneLoadError reaches the catch
				// below; loading and writing run on the new thread.
				d.getTuneSynchroniser().importTuneFile(filepath);
				new Thread() {

					@Override
					public void run() {
						ProgressMonitor handle = NotificationManager2.INSTANCE.getProgressMonitor();
						tuneHandle = handle;
						TaskProgress taskProgress = (TaskProgress) handle;
						taskProgress.beginTask("Loading tune");
						callbacks.onTuneLoadStart();
						ProgressMonitor loadingHandle = taskProgress.createChildMonitor();
						d.getTuneSynchroniser().loadLocalTune(loadingHandle);
						// When connected, the write's result arrives through onSyncFinished or
						// onSyncError, which close the task. When not connected, the task is
						// closed here.
						if (callbacks.isConnected()) {
							// The ECU is looked up again in whichever project is current at this
							// point.
							Controller target = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuSignature);
							if (target != null) {
								target.getTuneSynchroniser().startWriteLocalTune(TuneSyncer.this, loadingHandle);
							}
						} else {
							((TaskProgress) tuneHandle).done();
							tuneHandle = null;
						}
					}
				}.start();
			} catch (TuneLoadError e) {
				ErrorHandler.INSTANCE.handleError(e);
			}
		}
	}

	public void releaseTuneHandle() {
		((TaskProgress) tuneHandle).done();
		tuneHandle = null;
	}

	@Override
	public void onSyncFinished() {
		// Outside a sync run, as after a load or save, one finish ends the whole operation.
		if (goingOnline) {
			syncNextDevice();
		} else {
			callbacks.onSyncDone();
			((TaskProgress) tuneHandle).done();
			tuneHandle = null;
		}
	}

	@Override
	public void onSyncError(Exception caught) {
		ApplicationException e;
		// The error type depends on which operation was running.
		if (goingOnline) {
			e = new GoOnlineError("Error going online with ECU.", caught);
		} else {
			e = new TuneLoadError("Error writing tune to ECU.", caught);
		}
		// Checked because the handle may already have been closed.
		if (tuneHandle != null) {
			((TaskProgress) tuneHandle).done();
			tuneHandle = null;
		}
		goingOnline = false;
		deviceIterator = null;
		ErrorHandler.INSTANCE.handleError(e);
	}

	public void saveTune(String filename, String ecuSignature) {
		Controller d;
		Project project = ElleRenApplication.getCurrentProject();
		// With no project or no matching ECU, nothing starts and no progress task is opened.
		if (project != null) {
			d = project.getECUDefinitionProvider().getEcu(ecuSignature);
		} else {
			d = null;
		}
		if (d != null) {
			NotificationManager2 nm = NotificationManager2.INSTANCE;
			tuneHandle = nm.getProgressMonitor();
			((TaskProgress) tuneHandle).beginTask("Saving tune");
			ProgressMonitor saveHandle = ((TaskProgress) tuneHandle).createChildMonitor();
			d.getTuneSynchroniser().startManualTuneSave(this, filename, saveHandle);
		}
	}

	public void startSync() {
		CommandSender.unsetValue = -255;
		List<Controller> devices = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcus();
		deviceIterator = devices.iterator();
		DebugLog.debug("Going to synchronise " + devices.size() + " devices");
		NotificationManager2 nm = NotificationManager2.INSTANCE;
		tuneHandle = nm.getProgressMonitor();
		((TaskProgress) tuneHandle).beginTask("Synchronising tuning data");
		// Set before the first controller so each finish chains to the next; an empty list closes
		// the task and calls onSyncDone at once.
		goingOnline = true;
		syncNextDevice();
	}

}
