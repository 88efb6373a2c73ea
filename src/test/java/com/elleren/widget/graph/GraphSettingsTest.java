/*
 * Starts the app from launch until the sample log exists and opens that log in the log viewer.
 * From the viewer's settings menu it builds the graph settings activity from the intent the viewer
 * fired. There it sets three divisions and adds a TPS series with a picked colour to the last
 * division. It then finishes both activities, opens a second viewer with the same intent, and
 * checks that both the graph and the series database reflect those choices.
 */
package com.elleren.widget.graph;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elleren.ElleRenApplication;
import com.elleren.GraphSettings;
import com.elleren.R;
import com.elleren.SeriesDatabase;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.LogViewerActivity;
import com.elleren.activity.MountedStorageApplication;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Series set up in the graph settings of the log viewer's menu are what a viewer opened afterwards graphs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class GraphSettingsTest {

  @Test
  public void seriesSetUpInTheSettingsAreKeptForTheNextViewer() throws Exception {
    LauncherStart.throughSplash();
    // Polls until the sample log file exists in the current project's log folder, since the viewer
    // is opened by that file name.
    until("the sample log", new File(ElleRenApplication.getCurrentProject().getLogDirectory(), "sample_log.mdl")::exists);
    Intent open = new Intent(RuntimeEnvironment.getApplication(), LogViewerActivity.class).putExtra("logFileName", "sample_log.mdl");
    LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, open).setup().get();
    shadowOf(viewer).clickMenuItem(R.id.settings);
    // Robolectric records a started activity without creating it, so the settings screen is built
    // by hand from the viewer's last started intent.
    GraphSettings settings = Robolectric.buildActivity(GraphSettings.class, shadowOf(viewer).getNextStartedActivity()).setup().get();

    // Three divisions; a series added to the third, renamed TPS and coloured blue.
    ((Spinner) settings.findViewById(R.id.spinner_number_divisions)).setSelection(2);
    // Position 2 is the third choice, three divisions. Idling lets the resulting rows be laid out
    // before the last one is used.
    ShadowLooper.idleMainLooper();
    LinearLayout rows = settings.findViewById(R.id.graph_series_container);
    // The last row is the third division, so the new series goes there.
    rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.button_add_series).performClick();
    ShadowLooper.idleMainLooper();
    View added = rows.getChildAt(rows.getChildCount() - 1);
    Spinner name = (Spinner) ((ViewGroup) added).getChildAt(0); // its id is the row's number
    for (int i = 0; i < name.getCount(); i++) {
      // There is no break, so if TPS were listed more than once, the last match would stay
      // selected.
      if (name.getItemAtPosition(i).equals("TPS")) name.setSelection(i);
    }
    ShadowLooper.idleMainLooper();
    added.findViewById(R.id.button_colour).performClick();
    GridView colours = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewColors);
    // Picks the colour at position 13 of the grid, which is later expected back as 0xFF0000FF.
    colours.performItemClick(colours.getAdapter().getView(13, null, colours), 13, 13);
    settings.finish();
    viewer.finish();

    // A viewer opened later reads them back from the database.
    viewer = Robolectric.buildActivity(LogViewerActivity.class, open).setup().get();
    GraphSurfaceView graph = (GraphSurfaceView) ((ViewGroup) viewer.findViewById(R.id.pane1)).getChildAt(0);
    // get() throws if the new viewer has no trace on the TPS channel, which fails the test at this
    // point.
    Trace tps = graph.seriesList.stream().filter(t -> t.getIndex() == graph.dataSource.indexOfChannel("TPS")).findFirst().get();
    // The trace's colour is read through getOffset. 0xFF0000FF is opaque blue in ARGB.
    assertEquals(0xFF0000FF, tps.getOffset());
    // The division index is zero-based, so 2 is the third division chosen above.
    assertEquals(2, tps.getSize()); // the third division
    assertFalse(graph.seriesList.stream().anyMatch(t -> t.getIndex() == graph.dataSource.indexOfChannel("AFR")));
    // The series this log has no channel for (O2) is kept too.
    assertEquals(Arrays.asList("RPM", "MAP", "CLT", "O2", "TPS"),
        Arrays.stream(new SeriesDatabase(viewer).getSeries()).map(s -> s.name).collect(Collectors.toList()));
  }
}
