/*
 * Opens the scatter plot fragment on the demo project's sample log and checks that its axes and
 * colour scale match what a separate DataLogger reads from the same file.
 */
package com.elleren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.elleren.R;
import com.elleren.comms.StandInConnection;
import com.elleren.datalog.DataLogger;
import com.elleren.widget.ScatterGraphSurfaceView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scatter plot of the shipped sample log takes its axes from the log's channels. */
@RunWith(RobolectricTestRunner.class)
public class ScatterPlotFragmentTest {

  @Test
  public void plotsTheSampleLogsChannels() throws Exception {
    // until waits for the sample log to exist before the fragment is opened on it.
    StandInConnection.until("the sample log",
        new File(StandInConnection.demoProject().getLogDirectory(), "sample_log.mdl")::exists);
    FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    ScatterPlotFragment fragment = new ScatterPlotFragment();
    Bundle args = new Bundle();
    args.putString("logFileName", "sample_log.mdl");
    fragment.setArguments(args);
    // commitNow attaches the fragment at once, so its view and spinners exist for the checks
    // below.
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

    View root = fragment.getView();
    assertEquals("RPM", ((Spinner) root.findViewById(R.id.xAxisSpinner)).getSelectedItem());
    assertEquals("MAP", ((Spinner) root.findViewById(R.id.yAxisSpinner)).getSelectedItem());
    ScatterGraphSurfaceView graph = root.findViewById(R.id.scatterGraph);
    DataLogger log = new DataLogger();
    assertTrue(log.open("sample_log.mdl"));
    String z = ((Spinner) root.findViewById(R.id.zAxisSpinner)).getSelectedItem().toString();
    int zi = log.indexOfChannel(z);
    // The second DataLogger reads the log on its own; the graph's label and range must equal the z
    // channel's short name, min and max.
    assertEquals(log.getShortName(zi), graph.getLabel());
    assertEquals(log.getMin(zi), graph.getRange()[0], 1e-6);
    assertEquals(log.getMax(zi), graph.getRange()[1], 1e-6);
    // RPM varies across the log, so its axis has a span greater than zero.
    assertTrue(log.getMax(log.indexOfChannel("RPM")) > log.getMin(log.indexOfChannel("RPM")));
  }
}
