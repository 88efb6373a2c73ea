/*
 * Progress node in a tree. Mutators may run on any thread: each stores state and posts a message
 * to a main-looper handler, and the handler notifies the listeners on the main thread. A child is
 * created with its parent as a listener, so child updates reach the parent's listeners until the
 * parent is done.
 */
package com.elleren.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elleren.log.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a task, reported to its listeners on the main thread.<br/><br/>
 *
 * A {@link TaskProgress} is a tree structure which may have many children, each child can have its own children, etc.
 */
public class TaskProgress implements ProgressMonitor, ProgressTask, ProgressListener {

	private static final String TAG = "com.elleren.g0.f.d";

	/**
	 * Kept within 0 to 100. Out-of-range values are ignored, and done() sets it to 100.
	 */
	private int percentDone;
	private volatile String taskName;

	/**
	 * Copy-on-write, so a view can iterate children on the main thread while createChildMonitor
	 * adds to the list without a ConcurrentModificationException.
	 */
	private final List<ProgressTask> children = new CopyOnWriteArrayList<>();
	private final List<ProgressListener> listeners = new ArrayList<>();
	private final Handler handler;
	private boolean done;

	/**
	 * For a child, this first listener is its parent.
	 */
	public TaskProgress(ProgressListener listener) {
		listeners.add(listener);

		// Because the handler is bound to the main looper, every listener callback runs on the
		// main thread, whichever thread made the change.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				TaskProgress.dispatchMessage(TaskProgress.this, msg);
			}
		};
	}

	static void dispatchMessage(TaskProgress fragment, Message msg) {
		// Every code, including unknown ones, leads to notifyListeners. The codes only record the
		// cause: 0 begin, 1 rename, 2 percent, 3 done.
		switch (msg.what) {
			case 0:// Added Task, just update parents
			case 1:// Renamed Task, just update parents
			case 2:// Updated Task, just update parents
				fragment.notifyListeners();
				break;
			case 3:// Done
			default:
				fragment.notifyListeners();
				break;
		}
	}

	private void notifyListeners() {
		for (ProgressListener listener : listeners) {
			listener.onTaskUpdated(this);
		}
	}

	@Override
	public int getPercentDone() {
		return percentDone;
	}

	@Override
	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public List<ProgressTask> getChildren() {
		return children;
	}

	@Override
	public String getName() {
		return taskName;
	}

	@Override
	public void onTaskUpdated(ProgressTask task) {
		// propagate updates from children to my listeners
		if (!done) {
			notifyListeners();
		}
	}

	public void beginTask(String taskName) {
		this.taskName = taskName;
		// Starting a task resets the percentage to 0.
		percentDone = 0;
		DebugLog.debug(TAG, "beginTask " + taskName);
		handler.sendEmptyMessage(0);
	}

	public void done() {
		// Only the first call posts message 3, so repeated calls have no effect.
		if (!done) {
			percentDone = 100;
			DebugLog.debug(TAG, "done " + taskName);
			done = true;
			handler.sendEmptyMessage(3);
		}
	}

	public ProgressMonitor createChildMonitor() {
		DebugLog.debug(TAG, "new child monitor from " + taskName);
		// The parent becomes the child's listener, which is how child updates bubble up.
		TaskProgress newProgress = new TaskProgress(this);
		children.add(newProgress);
		return newProgress;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	public void setPercentDone(int percentDone) {
		// For example, if the current value is 40, then 40 and 150 are ignored. 50 is stored,
		// logged and posted. 55 is stored and posted but not logged.
		if (this.percentDone == percentDone || percentDone < 0 || percentDone > 100) {
			return;
		}
		this.percentDone = percentDone;
		if (percentDone % 10 == 0) {
			DebugLog.debug(TAG, "setPercentDone " + percentDone);
		}
		handler.sendEmptyMessage(2);
	}

	/**
	 * Unlike setPercentDone, this posts a message even when the name is unchanged.
	 */
	public void updateTaskName(String taskName) {
		DebugLog.debug(TAG, "updateTaskName " + taskName);
		this.taskName = taskName;
		handler.sendEmptyMessage(1);
	}
}
