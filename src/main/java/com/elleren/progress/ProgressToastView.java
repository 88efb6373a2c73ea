package com.elleren.progress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleren.R;

/** A view for a toast style notification for a {@link ProgressTask}. <br/>
 * After calling {@link #bindTask(ProgressTask)} the UI will automatically update when the task updates. */
public class ProgressToastView extends LinearLayout implements ProgressListener {

	private final Context context;
	ProgressTask task;

	public ProgressToastView(Context context) {
		super(context);
		this.context = context;
		setOrientation(VERTICAL);
	}

	/**
	 * The listener is added before the first render, so an update that arrives after it cannot be
	 * missed.
	 */
	public void bindTask(ProgressTask task) {
		task.addListener(this);
		this.task = task;
		onTaskUpdated(task);
	}

	/**
	 * The whole view is rebuilt on every update. The root shows only its name, and only its direct
	 * children show a percentage and a bar.
	 */
	@Override
	public void onTaskUpdated(ProgressTask task) {
		// remove all existing views
		removeAllViews();
		// create that task view
		View taskView = LayoutInflater.from(context).inflate(R.layout.progress_toast_parent_task, this, false);
		TextView title = (TextView) taskView.findViewById(R.id.task_title);
		title.setText(task.getName());
		addView(taskView);
		//for each child create a view
		for (ProgressTask childTask : task.getChildren()) {
			View child = LayoutInflater.from(context).inflate(R.layout.progress_toast_child_task, this, false);
			TextView childTitle = (TextView) child.findViewById(R.id.task_title);
			childTitle.setText(childTask.getName());
			TextView percentDone = (TextView) child.findViewById(R.id.task_percent);
			percentDone.setText(childTask.getPercentDone() + "%");
			ProgressBar progressBar = (ProgressBar) child.findViewById(R.id.task_progress_bar);
			progressBar.setProgress(childTask.getPercentDone());

			addView(child);
		}
	}
}
