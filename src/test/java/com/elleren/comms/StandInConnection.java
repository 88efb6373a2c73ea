package com.elleren.comms;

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
import com.elleren.comms.service.OnlineStateManager;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ecu.Controller;
import com.elleren.file_io.FileManager;
import com.elleren.msq.MsqSaveIntentService;
import com.elleren.project.persisted.Project;
import com.elleren.standin.StandInEcu;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start-up's demo project, and online with the stand-in ECU over TCP from the dashboard's connect item, for the
 * tests that need an ECU.
 */
public class StandInConnection {
  private final Application app = RuntimeEnvironment.getApplication();
  public StandInEcu ecu;

  /** Points the connection at this machine over WiFi; no server or internet check leaves it. */
  public StandInConnection() {
    AppPreferences.INSTANCE.putRawString("internet_check_host", "127.0.0.1");
    AppPreferences.INSTANCE.putRawString("definition_server_url", "http://127.0.0.1:9");
    AppPreferences.INSTANCE.putRawString("speeduino_server_url", "http://127.0.0.1:9");
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_connection_type), "WIFI");
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_ecu_host), "127.0.0.1");
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Allows file access as the splash screen does and gives the start-up's demo project once it has loaded. */
  public static Project demoProject() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.PERMISSIONS);
    FileManager.INSTANCE.unlockFileAccess();
    until("the demo project", () -> ElleRenApplication.getCurrentProject() != null
        && ElleRenApplication.getCurrentProject().getState() == Project.State.VALID);
    return ElleRenApplication.getCurrentProject();
  }

  /** Runs the main looper (and the started tune-save services) until the condition holds. */
  public static void until(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (started != null && started.getComponent().getClassName().equals(MsqSaveIntentService.class.getName())) {
        Robolectric.buildIntentService(MsqSaveIntentService.class, started).create().handleIntent();
      }
      Thread.sleep(20);
    }
  }

  /** A stand-in of the demo definition holding image, connected from the dashboard's menu; where tunes differ, picks choice. */
  public Controller connect(DashboardActivity dashboard, byte[][] image, int choice) throws Exception {
    try (InputStream in = app.getAssets().open("ini/demo.ini")) {
      return connect(dashboard, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), image, choice);
    }
  }

  /** The same with a stand-in of the given definition. */
  public Controller connect(DashboardActivity dashboard, String ini, byte[][] image, int choice) throws Exception {
    // answering with the current project's signature
    ecu = new StandInEcu(ini.replaceAll(
        "(?m)^(\\s*signature\\s*=\\s*)\"[^\"]*\"", "$1\"" + ElleRenApplication.getCurrentProject().getSignature() + "\""), image);
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_ecu_port), "" + ecu.start());
    Dialog shown = ShadowDialog.getLatestDialog();
    Controller controller = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu();
    float seconds = controller.findDataElement("seconds").getValue();
    shadowOf(dashboard).clickMenuItem(R.id.connect);
    // A project with no tune of its own takes the ECU's without asking.
    until("the tune difference dialog", () -> ShadowDialog.getLatestDialog() != shown
        && ShadowDialog.getLatestDialog().findViewById(choice) != null
        || controller.findDataElement("seconds").getValue() != seconds);
    if (ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().findViewById(choice) != null) {
      ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }
    // Online, the realtime block is polled and decoded into the channels the gauges show.
    until("a realtime frame", () -> controller.findDataElement("seconds").getValue() != seconds);
    return controller;
  }

  /** Goes offline and stops the stand-in. */
  public void close() throws Exception {
    OnlineStateManager.INSTANCE.disconnect();
    if (ecu != null) ecu.close();
  }
}
