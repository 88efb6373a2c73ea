package com.elleren.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.R;
import com.elleren.command.BurnPageCommand;
import com.elleren.command.WriteConstantCommand;
import com.elleren.comms.service.OnlineStateManager;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.file_io.FileManager;
import com.elleren.msq.MsqSaveIntentService;
import com.elleren.project.persisted.Project;
import com.elleren.standin.StandInEcu;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Goes online with the stand-in ECU over TCP, as the dashboard's connect item does. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInEcu ecu;

  @After
  public void tearDown() throws Exception {
    OnlineStateManager.INSTANCE.disconnect();
    if (ecu != null) ecu.close();
  }

  /** Runs the main looper (and the started tune-save services) until the condition holds. */
  private void until(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null && started.getComponent().getClassName().equals(MsqSaveIntentService.class.getName())) {
        Robolectric.buildIntentService(MsqSaveIntentService.class, started).create().handleIntent();
      }
      Thread.sleep(20);
    }
  }

  /** Connects from the dashboard's menu; where the tunes differ the person picks a side. */
  private Controller connect(DashboardActivity dashboard, byte[][] image, int choice) throws Exception {
    try (InputStream in = app.getAssets().open("ini/demo.ini")) {
      ecu = new StandInEcu(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), image);
    }
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_ecu_port), "" + ecu.start());
    Dialog shown = ShadowDialog.getLatestDialog();
    Controller controller = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu();
    float seconds = controller.findDataElement("seconds").getValue();
    shadowOf(dashboard).clickMenuItem(R.id.connect);
    until("the tune difference dialog", () -> ShadowDialog.getLatestDialog() != shown
        && ShadowDialog.getLatestDialog().findViewById(choice) != null);
    ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    // Online, the realtime block is polled and decoded into the channels the gauges show.
    until("a realtime frame", () -> controller.findDataElement("seconds").getValue() != seconds);
    return controller;
  }

  @Test
  public void connectSyncsTunesPollsRealtimeWritesAndBurns() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Permissions.PERMISSIONS);
    FileManager.INSTANCE.unlockFileAccess();
    until("the demo project", () -> ElleRenApplication.getCurrentProject() != null
        && ElleRenApplication.getCurrentProject().getState() == Project.State.VALID);
    AppPreferences.INSTANCE.putRawString("internet_check_host", "127.0.0.1");
    AppPreferences.INSTANCE.putRawString("definition_server_url", "http://127.0.0.1:9");
    AppPreferences.INSTANCE.putRawString("speeduino_server_url", "http://127.0.0.1:9");
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_connection_type), "WIFI");
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_ecu_host), "127.0.0.1");
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    // The project takes the ECU's tune.
    byte[][] image = {new byte[96], new byte[32]};
    image[0][1] = 120; // reqFuel 12.0 ms
    image[1][12] = 85; // idleRpm 850
    Controller controller = connect(dashboard, image, R.id.update_project);
    assertEquals(12.0f, controller.findVariable("reqFuel").getValue(), 1e-4);
    assertEquals(850f, controller.findVariable("idleRpm").getValue(), 1e-4);
    float first = controller.findDataElement("seconds").getValue();
    until("a later frame", () -> controller.findDataElement("seconds").getValue() > first);
    float rpm = controller.findDataElement("rpm").getValue();
    assertTrue("rpm " + rpm, rpm >= 800 && rpm <= 7200);

    // A constant written as the tuning screens do changes the ECU's RAM; a burn its flash.
    RangedChannel reqFuel = (RangedChannel) controller.findVariable("reqFuel");
    reqFuel.setValue(0, 15.5f);
    ElleRenApplication.postToHandler(new WriteConstantCommand(null, controller, reqFuel, -1));
    until("the write", () -> ecu.getPage(0)[1] == (byte) 155);
    assertEquals(120, ecu.getBurnedPage(0)[1]);
    ElleRenApplication.postToHandler(new BurnPageCommand(null, controller, 0));
    until("the burn", () -> ecu.getBurnedPage(0)[1] == (byte) 155);

    // Disconnected, then to an ECU with a blank tune: the project's tune is written to it.
    shadowOf(dashboard).clickMenuItem(R.id.connect);
    ecu.close();
    connect(dashboard, null, R.id.update_ecu);
    assertArrayEquals(Arrays.copyOf(controller.getRtmPages()[0], 96), ecu.getPage(0));
    assertArrayEquals(Arrays.copyOf(controller.getRtmPages()[1], 32), ecu.getPage(1));
  }
}
