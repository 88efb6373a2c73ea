/*
 * Hosts a GraphSurfaceView over a log file and drives scrolling through it. onCreate builds the
 * view and opens the log named in the arguments, onCreateView hands back that same view, and
 * onActivityCreated links it to the host activity when the host is a ValueSource. A single-thread
 * scheduler can scroll the graph continuously; while it runs, scrollForward and scrollBackward
 * queue a one-off jump instead of scrolling directly.
 */
package com.elleren.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elleren.ElleRenApplication;
import com.elleren.SeriesDatabase;
import com.elleren.widget.ValueSource;
import com.elleren.widget.graph.GraphSurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GraphFragment extends Fragment {

	private GraphSurfaceView graphView;
	/**
	 * One thread, so scroll ticks never overlap; it is shut down in onDestroy.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> scrollTask;
	/**
	 * Step taken on the next auto-scroll tick, guarded by this and reset to 1 after each tick.
	 */
	private int scrollStep = 1;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A host that is not a ValueSource throws here; the exception is swallowed and no listener
		// is set.
		try
		{
			// The graph reports the row under its cursor to the host's listeners (a map).
			graphView.setListener((ValueSource) getActivity());
		} catch (ClassCastException e) {
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		graphView = new GraphSurfaceView(getActivity());

		final String logFileName = getArguments().getString("logFileName");

		// Without a file name the graph view is still returned, with nothing opened.
		if (logFileName != null) {
			// rendering records whether the file opened. The log's channel names are then added to
			// the series database.
			graphView.rendering = graphView.dataSource.open(logFileName);
			new SeriesDatabase(ElleRenApplication.getAppContext()).setSignatures(graphView.dataSource.getNames());
			graphView.reloadChannels();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return graphView;
	}

	@Override
	public void onStop() {
		Log.d(GraphSurfaceView.TAG, "LVF onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		scheduler.shutdownNow();
		super.onDestroy();
	}

	public void scrollForward() {
		if (isScrolling())
			synchronized (this) {
				// The running task picks this up on its next tick, so that one tick moves 500
				// instead of 1.
				scrollStep = 500;
			}
		else
			graphView.scrollBy(500);
	}

	public boolean isScrolling() {
		return scrollTask != null && !scrollTask.isCancelled();
	}

	public void scrollBackward() {
		if (isScrolling())
			synchronized (this) {
				scrollStep = -500;
			}
		else
			graphView.scrollBy(-500);
	}

	public void toggleScroll() {

		if (scrollTask != null && !scrollTask.isCancelled()) {
			// A cancelled task makes isScrolling false, so the next toggle schedules a new one.
			scrollTask.cancel(true);
		} else {
			// Every 10 ms the step is read and reset under the lock, so a queued jump is applied
			// exactly once; e.g. a scrollForward between ticks gives steps 1, 500, 1, 1.
			scrollTask = scheduler.scheduleAtFixedRate(() -> {
                int step;
                synchronized (this) {
                    step = scrollStep;
                    scrollStep = 1;
                }
                graphView.scrollBy(step);
            }, 0, 10, TimeUnit.MILLISECONDS);
		}

	}

}
