package com.elleren.progress;

/** Simple interface for {@link ProgressMonitor}/{@link ProgressTask} */
public interface ProgressListener {

	/**
	 * Called when the task has been updated
	 */
	void onTaskUpdated(ProgressTask task);

}
