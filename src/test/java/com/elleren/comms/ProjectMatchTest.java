package com.elleren.comms;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.dashboard.button.CircularGauge;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.gauge.GaugeRenderer;
import com.elleren.dashboard.pager.DashboardPagerView;
import com.elleren.dialog.DefinitionUnavailableDialog;
import com.elleren.dialog.FirmwareMismatchDialog;
import com.elleren.dialog.NetworkProblemDialog;
import com.elleren.dialog.ProjectListDialog;
import com.elleren.dialog.ProjectNameDialog;
import com.elleren.dialog.ServerProblemDialog;
import com.elleren.ecu.config.DataElement;
import com.elleren.project.persisted.Project;
import com.elleren.standin.IniServer;
import com.elleren.standin.StandInEcu;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An ECU whose signature no project has: its definition is downloaded and a project made for it, or its lack reported. */
@RunWith(RobolectricTestRunner.class)
public class ProjectMatchTest {
  private static final String SIGNATURE = "ElleRen Test 2.0";
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInConnection link;
  private IniServer server;
  private DashboardActivity dashboard;

  @After
  public void tearDown() throws Exception {
    // Each field is null-checked because a test that fails early may never have assigned it.
    if (link != null) link.close();
    if (server != null) server.close();
  }

  /** Waits for the dialog fragment of that class to be shown and gives its dialog. */
  private Dialog dialog(Class<? extends DialogFragment> type) throws Exception {
    // The fragment is looked up by its class name as tag, and the wait lasts until its dialog is
    // actually showing, not merely created.
    until(type.getSimpleName(), () -> {
      DialogFragment shown = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(type.getName());
      return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
    });
    // The fragment is looked up again because the lambda above cannot hand its result out.
    return ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag(type.getName())).getDialog();
  }

  private void pick(Dialog dialog, int position) {
    ListView list = dialog.findViewById(R.id.list);
    // The clicked view comes from the list's own adapter, and the position also serves as the item
    // id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  private void connect(String ini) throws Exception {
    link.ecu = new StandInEcu(ini, null);
    // The port from start() must be stored before the connect item is clicked, since connecting
    // reads it from the preferences.
    AppPreferences.INSTANCE.putRawString(app.getString(R.string.prefkey_ecu_port), "" + link.ecu.start());
    shadowOf(dashboard).clickMenuItem(R.id.connect);
  }

  @Test
  public void downloadedDefinitionMakesProjectAndStoredProjectIsMatched() throws Exception {
    StandInConnection.demoProject();
    String ini;
    try (InputStream in = app.getAssets().open("ini/demo.ini")) {
      // ISO-8859-1 maps each byte to one char and back, so the text survives the round trip
      // unchanged. The new signature means no stored project fits this ECU.
      ini = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("ElleRen Demo 1.0", SIGNATURE)
          .replace("rpmGauge     = rpm,", "rpmGauge     = map,"); // another definition: its first gauge shows map
    }
    File folder = Files.createTempDirectory("ini-server").toFile();
    // The server's folder holds one file named after the signature, with spaces as underscores.
    Files.write(new File(folder, "ElleRen_Test_2.0.ini").toPath(), ini.getBytes(StandardCharsets.ISO_8859_1));
    server = new IniServer(folder);
    link = new StandInConnection();
    AppPreferences.INSTANCE.putRawString("definition_server_url", server.getUrl());
    // The internet check points at the server's listening port, so the check succeeds.
    AppPreferences.INSTANCE.putRawString("internet_check_host", "127.0.0.1:" + server.getPort());
    dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    // The server fails first: the person is asked to retry, and the retry downloads the definition.
    server.setOutage(500);
    // An outage of 500 is set on the server before connecting, so the first download attempt is
    // expected to show ServerProblemDialog.
    connect(ini);
    Dialog problem = dialog(ServerProblemDialog.class);
    // The outage is cleared before the retry button is pressed, so the retry can succeed.
    server.setOutage(0);
    ((AlertDialog) problem).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The demo project does not fit the ECU: a new project is made, named after the definition.
    pick(dialog(FirmwareMismatchDialog.class), 0);
    ((AlertDialog) dialog(ProjectNameDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waiting on both the signature and VALID ensures the new project is loaded, not just
    // selected.
    until("the new project", () -> SIGNATURE.equals(ElleRenApplication.getCurrentProject().getSignature())
        && ElleRenApplication.getCurrentProject().getState() == Project.State.VALID);
    // The expected name is the signature "ElleRen Test 2.0" with spaces turned into underscores
    // and the dot dropped.
    assertEquals("ElleRen_Test_20", ElleRenApplication.getCurrentProject().getName());
    assertLiveGauge();

    // Back on the demo project, the same ECU is matched to the stored project.
    link.close();
    // The link is closed first so the demo project loads while offline.
    ElleRenApplication.getProjectManager().loadProject("demo");
    until("the demo project", () -> "demo".equals(ElleRenApplication.getCurrentProject().getName())
        && ElleRenApplication.getCurrentProject().getState() == Project.State.VALID);
    connect(ini);
    // Here the second entry leads to the project list, whose first entry is the project made
    // above.
    pick(dialog(FirmwareMismatchDialog.class), 1);
    pick(dialog(ProjectListDialog.class), 0);
    until("the stored project", () -> "ElleRen_Test_20".equals(ElleRenApplication.getCurrentProject().getName()));
    assertLiveGauge();

    // An ECU whose definition the server lacks, met with no internet first: retried once online, it is reported.
    link.close();
    // Nothing listens on a port that was just released, so the internet check fails and
    // NetworkProblemDialog is expected.
    AppPreferences.INSTANCE.putRawString("internet_check_host", "127.0.0.1:" + closedPort());
    // No file for "ElleRen Test 3.0" exists in the server's folder.
    connect(ini.replace(SIGNATURE, "ElleRen Test 3.0"));
    Dialog offline = dialog(NetworkProblemDialog.class);
    AppPreferences.INSTANCE.putRawString("internet_check_host", "127.0.0.1:" + server.getPort());
    ((AlertDialog) offline).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    dialog(DefinitionUnavailableDialog.class);
    // A failed match leaves the current project unchanged.
    assertEquals("ElleRen_Test_20", ElleRenApplication.getCurrentProject().getName());
  }

  /** The first gauge on screen shows the current project's map, which follows frames: online with no second connect. */
  @SuppressWarnings("unchecked")
  private void assertLiveGauge() throws Exception {
    // Waits until the project is valid before its definition is read.
    ElleRenApplication.getCurrentProject().awaitValidity();
    DataElement map = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().findDataElement("map");
    // Both fields are private, so they are read through reflection.
    Field pager = DashboardPagerView.class.getDeclaredField("controller");
    Field renderers = CircularGauge.class.getDeclaredField("gaugeDefs");
    pager.setAccessible(true);
    renderers.setAccessible(true);
    until("the project's dashboard", () -> {
      try {
        // Takes the pager view's controller and the first component of its current page.
        GaugeBase gauge = ((DashboardController) pager.get(dashboard.getSupportFragmentManager()
            .findFragmentById(android.R.id.content).getView())).getCurrentPage().getComponents().iterator().next();
        // The comparison is by identity: the gauge's first renderer must hold this project's own
        // map element, not one of the same name.
        return ((List<GaugeRenderer>) renderers.get(gauge)).get(0).getChannel() == map;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    // A change in the value after this point shows that realtime frames are being decoded into the
    // element.
    float value = map.getValue();
    until("frames of the project", () -> map.getValue() != value);
  }

  /**
   * Port 0 binds any free loopback port, and try-with-resources closes the socket, leaving that
   * port with no listener.
   */
  private static int closedPort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }
}
