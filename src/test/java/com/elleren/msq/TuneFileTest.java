package com.elleren.msq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elleren.activity.MountedStorageApplication;
import com.elleren.R;
import com.elleren.command.WriteConstantCommand;
import com.elleren.comms.StandInConnection;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.progress.TaskProgress;
import com.elleren.project.persisted.Project;
import com.elleren.session.TuneSyncer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tune files of the demo project: save and load through TuneSyncer, a refused file, the auto-save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class TuneFileTest {
  private Application app;
  private Project project;
  private Controller ecu;

  @Before
  public void startDemoProject() throws Exception {
    app = RuntimeEnvironment.getApplication();
    project = StandInConnection.demoProject();
    ecu = project.getECUDefinitionProvider().getMainEcu();
    // Empties the started-service queue, so runStartedSave finds only services that the test
    // itself triggered.
    shadowOf(app).clearStartedServices();
  }

  /** Runs the save service the program started, as Android would, and delivers its replies. */
  private File runStartedSave() {
    // Robolectric records started services without running them; this takes the oldest one and
    // asserts that it is the save service.
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull("no save started", intent);
    assertEquals(MsqSaveIntentService.class.getName(), intent.getComponent().getClassName());
    // onHandleIntent runs the save on the test thread, so the file has been written when it
    // returns.
    Robolectric.buildService(MsqSaveIntentService.class, intent).create().get().onHandleIntent(intent);
    // Idling the main looper delivers whatever the service posted back there.
    shadowOf(Looper.getMainLooper()).idle();
    return new File(intent.getStringExtra("INTENT_EXTRA_FILENAME"));
  }

  @Test
  public void savedTuneLoadsBackTheSameConstants() throws Exception {
    RangedChannel reqFuel = (RangedChannel) ecu.findVariable("reqFuel");
    MapValue ve = (MapValue) ecu.findVariable("veTable");
    BitFieldValue injection = (BitFieldValue) ecu.findVariable("injType");
    // Three kinds of constant are set: a scaled scalar, a table cell and a bit field chosen by
    // label.
    reqFuel.setValue(0, 12.3f);
    ve.setValueAndNotify(2, 3, 77f);
    injection.setLabelValue("Throttle body");

    TuneSyncer tunes = project.getTuneManager();
    project.getTunesDirectory().mkdirs();
    String path = project.getTunesDirectory().getAbsolutePath() + "/saved.msq";
    tunes.saveTune(path, "main");
    assertTrue(runStartedSave().isFile());

    // Each one is changed before loading, so matching values afterwards can only have come from
    // the file.
    reqFuel.setValue(0, 1.0f);
    ve.setValueAndNotify(2, 3, 10f);
    injection.setLabelValue("Port");
    tunes.loadTune(path, "main");
    // Loading finishes asynchronously; this polls up to 10 seconds for reqFuel and then checks the
    // other two constants.
    long end = System.currentTimeMillis() + 10000;
    while (Math.abs(reqFuel.getValue() - 12.3f) > 1e-3 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(12.3f, reqFuel.getValue(), 1e-3);
    assertEquals(77f, ve.getValueAt(2, 3), 1e-3);
    assertEquals("Throttle body", injection.getLabelFor((int) injection.getValue()));
  }

  @Test
  public void tuneLoadedOnlineIsWrittenToTheStandIn() throws Exception {
    StandInConnection link = new StandInConnection();
    try {
      link.connect(Robolectric.buildActivity(DashboardActivity.class).setup().get(),
          new byte[][] {new byte[96], new byte[32]}, R.id.update_project);
      ((RangedChannel) ecu.findVariable("reqFuel")).setValue(0, 15.5f); // not written to the ECU
      project.getTunesDirectory().mkdirs();
      String path = project.getTunesDirectory().getAbsolutePath() + "/online.msq";
      // Drops any service started while connecting, so runStartedSave takes the save.
      shadowOf(app).clearStartedServices();
      project.getTuneManager().saveTune(path, "main");
      runStartedSave();
      assertEquals(0, link.ecu.getPage(0)[1]);
      project.getTuneManager().loadTune(path, "main");
      // Loading while connected writes to the ECU: 15.5 at the 0.1 scale is raw 155 in byte 1.
      StandInConnection.until("the tune written", () -> link.ecu.getPage(0)[1] == (byte) 155);
    } finally {
      link.close();
    }
  }

  @Test
  public void malformedTuneIsRefusedWithItsError() throws Exception {
    RangedChannel reqFuel = (RangedChannel) ecu.findVariable("reqFuel");
    reqFuel.setValue(0, 5.5f);
    // The file stops partway through an element, so it cannot be parsed as XML.
    try (FileOutputStream out = new FileOutputStream(new File(project.getDirectory(), "bad.msq"))) {
      out.write("<msq><page number=\"0\"><constant name=\"reqFuel\">9".getBytes(StandardCharsets.ISO_8859_1));
    }
    TaskProgress progress = new TaskProgress(task -> { });
    progress.beginTask("Reading tune file");
    // TaskProgress gets a listener that ignores updates; the loader reports its failure by
    // renaming the task to Load Failed.
    new MsqLoader("bad.msq", ecu).load(progress, TuneSyncer.getLock());
    assertEquals("Load Failed", progress.getName());
    assertEquals(5.5f, reqFuel.getValue(), 1e-3);

    // Picked to load, the same file is refused before the project's own tune is touched.
    File main = new File(project.getDirectory(), "main.msq");
    byte[] mainTune = Files.readAllBytes(main.toPath());
    project.getTuneManager().loadTune(new File(project.getDirectory(), "bad.msq").getAbsolutePath(), "main");
    // main.msq is compared byte for byte before and after, so any rewrite of it fails the test.
    assertArrayEquals(mainTune, Files.readAllBytes(main.toPath()));
  }

  @Test
  public void editIsAutoSavedAfterTheDebounce() throws Exception {
    RangedChannel revLimit = (RangedChannel) ecu.findVariable("revLimit");
    revLimit.setValue(0, 7100f);
    new WriteConstantCommand(null, ecu, revLimit, 0);
    // Four seconds of main-looper time pass with no save started; after two more the save is
    // queued, so the delay lies between four and six seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertNull("saved before the debounce", shadowOf(app).peekNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    File saved = runStartedSave();
    assertEquals(new File(project.getDirectory(), "main.msq").getAbsolutePath(), saved.getAbsolutePath());
    String msq = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
    // The tune text is the assertion message; the value is written as a float, 7100.0.
    assertTrue(msq, msq.contains("name=\"revLimit\"") && msq.contains(">7100.0<"));
  }
}
