package com.elleren.widget.graph;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.LogViewerActivity;
import com.elleren.activity.MountedStorageApplication;
import com.elleren.comms.StandInConnection;
import com.elleren.comms.service.CommService;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.datalog.DataLogger;
import com.elleren.ecu.Controller;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * From the start: the dashboard logs the stand-in ECU's frames, its viewlogs item opens the log in
 * the log viewer, whose cursor reads a channel's logged value; a screenshot of it is saved to
 * target/screenshots/logviewer.png. A log cut short opens to no graph.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MountedStorageApplication.class)
public class LogViewerTest {
  private StandInConnection link;

  @After
  public void tearDown() throws Exception {
    if (link != null) link.close();
  }

  @Test
  public void loggedFramesAreGraphedWithTheCursorValue() throws Exception {
    DashboardActivity dashboard = LauncherStart.dashboard();
    // The service the dashboard starts, as the system creates it.
    Intent service;
    while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) Thread.sleep(10);
    Robolectric.buildService(CommService.class, service).create();
    link = new StandInConnection();
    Controller controller = link.connect(dashboard, null, R.id.update_ecu);

    shadowOf(dashboard).clickMenuItem(R.id.datalogging);
    assertTrue(CommService.getInstance().isLogging());
    float start = controller.findDataElement("seconds").getValue();
    until("10 s of frames", () -> controller.findDataElement("seconds").getValue() >= start + 10);
    shadowOf(dashboard).clickMenuItem(R.id.datalogging);

    // The log picked from the logs folder opens in the viewer.
    shadowOf(dashboard).clickMenuItem(R.id.viewlogs);
    ShadowLooper.idleMainLooper();
    ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    String name = null;
    for (int i = 0; i < files.getAdapter().getCount(); i++) {
      String item = ((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.file_picker_text)).getText().toString();
      if (item.endsWith(".mdl") && !item.equals("sample_log.mdl")) {
        name = item;
        files.performItemClick(null, i, i);
      }
    }
    Intent open = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(LogViewerActivity.class.getName(), open.getComponent().getClassName());
    LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, open).setup().get();
    GraphSurfaceView graph = (GraphSurfaceView) ((ViewGroup) viewer.findViewById(R.id.pane1)).getChildAt(0);
    assertEquals(name, graph.dataSource.getFileName());

    // The graph draws on its own thread into the surface the system gives it, here a bitmap.
    Bitmap surface = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
    AtomicInteger frames = new AtomicInteger();
    ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override public Canvas lockCanvas() { return new Canvas(surface); }
      @Override public void unlockCanvasAndPost(Canvas canvas) { frames.incrementAndGet(); }
    };
    graph.surfaceCreated(holder);
    until("the first frame", () -> frames.get() > 0);

    // The log's rows: its first and last times, and the first row at 2.25 s into the log.
    DataLogger log = new DataLogger();
    log.open(name);
    int rpm = log.indexOfChannel("RPM");
    double[][] rows = new double[log.getNames().length][2000];
    log.setRowIndex(0);
    int count = log.readRecords(new int[] {0, rpm}, rows, 2000);
    double first = rows[0][0], last = rows[0][count - 1];
    int row = 0;
    while (rows[0][row] < first + 2.25) row++;

    // The cursor dragged to 2.25 s into the log (20 px a second; the log's end at the right edge).
    int x = graph.getWidth() - (int) Math.round((last - first - 2.25) * graph.zoomScale);
    long now = SystemClock.uptimeMillis();
    graph.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
    graph.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 300, 0));
    int drawn = frames.get();
    until("the cursor frame", () -> frames.get() > drawn);
    Trace trace = graph.seriesList.stream().filter(t -> t.getIndex() == rpm).findFirst().get();
    // The row found: the first at or after the cursor's time, or the last before it where that time
    // falls between two of the blocks the search reads.
    assertTrue(rows[rpm][row] > 0);
    assertTrue(trace.getValue() + "", trace.getValue() == rows[rpm][row] || trace.getValue() == rows[rpm][row - 1]);

    // The screen with the graph's surface at its place; the traces show in their colours.
    View root = viewer.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    int[] at = new int[2];
    graph.getLocationInWindow(at);
    synchronized (holder) {
      new Canvas(shot).drawBitmap(surface, at[0], at[1], null);
    }
    graph.surfaceDestroyed(holder);
    int[] pixels = new int[shot.getWidth() * shot.getHeight()];
    shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
    for (Trace t : graph.seriesList) {
      assertTrue(t.getLabel(), Arrays.stream(pixels).anyMatch(p -> p == t.getOffset()));
    }
    LauncherStart.save(shot, "logviewer.png");
  }

  @Test
  public void logCutShortOpensToNoGraph() throws Exception {
    DashboardActivity dashboard = LauncherStart.dashboard();
    File logs = ElleRenApplication.getCurrentProject().getLogDirectory();
    byte[] log = Files.readAllBytes(new File(logs, "sample_log.mdl").toPath());
    Files.write(new File(logs, "cut.mdl").toPath(), Arrays.copyOf(log, 600)); // ends in the channel names

    shadowOf(dashboard).clickMenuItem(R.id.viewlogs);
    ShadowLooper.idleMainLooper();
    ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < files.getAdapter().getCount(); i++) {
      if (((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.file_picker_text)).getText().toString().equals("cut.mdl")) {
        files.performItemClick(null, i, i);
      }
    }
    LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    GraphSurfaceView graph = (GraphSurfaceView) ((ViewGroup) viewer.findViewById(R.id.pane1)).getChildAt(0);
    assertFalse(graph.rendering);
    assertTrue(graph.seriesList.isEmpty());
  }
}
