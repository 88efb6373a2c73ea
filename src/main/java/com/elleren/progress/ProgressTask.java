/*
 * A read-only view of one node in a progress tree: its name, percent done, done flag and children,
 * plus registration of listeners.
 */
package com.elleren.progress;

import java.util.List;

public interface ProgressTask {

	int getPercentDone();
	
	void addListener(ProgressListener listener);
	
	List<ProgressTask> getChildren();

	String getName();

	boolean isDone();

}
