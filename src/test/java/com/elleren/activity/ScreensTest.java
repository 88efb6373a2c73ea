/*
 * Drives the dashboard's secondary screens the way a person would. Before each test a fresh
 * DashboardActivity is built; open clicks one of its menu items and builds the screen that the
 * click started. Taps on list rows and dialog buttons then change settings or files, and the test
 * checks the result in AppPreferences, the connection, the window flags or the files on disk.
 * Reflection resets static fields the program keeps between Robolectric's per-test applications.
 * Tests that need a project on storage run on MountedStorageApplication and call
 * StandInConnection.demoProject first.
 */
package com.elleren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.elleren.AppPreferences;
import com.elleren.DebugOverride;
import com.elleren.Permissions;
import com.elleren.R;
import com.elleren.burst.UsbConnectionManager;
import com.elleren.comms.StandInConnection;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.dialog2.HelpDialogFragment;
import com.elleren.file_io.FileManager;
import com.elleren.io.ConnectionType;
import com.elleren.log.DebugLog;
import com.elleren.project.persisted.Project;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The dashboard menu's settings, status and about screens, the consent question, the Pro upgrade, the map and CAN devices screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * The dashboard built before each test; open clicks its menu items and the Pro test shows its
   * dialog on it.
   */
  private DashboardActivity dashboard;

  /** Robolectric gives each test a new application and storage; the program's singletons keep the old ones. */
  private static void forget(Object owner, Class<?> type, String field, Object value) throws Exception {
    // getDeclaredField finds only fields declared on type itself, so type must be the declaring
    // class; a wrong name throws NoSuchFieldException and fails the test. A null owner sets a
    // static field.
    java.lang.reflect.Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    f.set(owner, value);
  }

  /**
   * Reads a static field whatever its access modifier; the caller casts the result to the field's
   * real type.
   */
  private static Object getStatic(Class<?> type, String field) throws Exception {
    java.lang.reflect.Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  @Before
  public void startDashboard() throws Exception {
    // The cached editor is cleared first so it is not reused from an earlier test's application.
    forget(null, AppPreferences.class, "editor", null);
    // The permissions are granted directly instead of through the splash screen's dialog, as
    // LauncherStart does. File access is then unlocked and defaults are set before setup() takes
    // the dashboard to resumed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.PERMISSIONS);
    FileManager.INSTANCE.unlockFileAccess();
    AppPreferences.initDefaults();
    dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
  }

  /** Chooses a dashboard menu item and opens the screen it starts. */
  private <T extends Activity> T open(int itemId, Class<T> screen) {
    shadowOf(dashboard).clickMenuItem(itemId);
    // getNextStartedActivity removes the oldest started intent it returns, so each open sees only
    // what its own click started.
    Intent next = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    // The screen is built with the started intent, so any extras reach it as they would on a
    // device.
    return Robolectric.buildActivity(screen, next).setup().get();
  }

  /** Taps a preference in the settings list, as a person would. */
  private static void tap(PreferenceActivity settings, String key) {
    // The adapter's items are the Preference objects themselves, so an identity match with
    // findPreference locates the row. If the key is absent, nothing is clicked and nothing fails
    // here.
    ListView list = settings.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
        // Clicking a list or text preference opens its dialog; clicking a check box flips it.
        list.performItemClick(null, i, i);
      }
    }
  }

  @Test
  public void settingsChangedOnScreenAreWhatTheConnectionReads() {
    PreferenceActivity settings = open(R.id.app_settings, AppSettingsActivity.class);
    tap(settings, "connection_type"); // picks Wi-Fi in the list dialog
    // Position 2 picks Wi-Fi only while the preference's entries keep that order.
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
    EditTextPreference host = (EditTextPreference) settings.findPreference("ecu_host");
    tap(settings, "ecu_host");
    // Appending to the Editable, unlike setText, runs the field's input filter on each character,
    // which is why the typed text differs from the stored value checked below.
    host.getEditText().setText("");
    for (char c : "127001x".toCharArray()) { // the filter adds the dots, refuses the x
      host.getEditText().getText().append(c);
    }
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the looper lets work posted by the OK click finish before the preference is read.
    ShadowLooper.idleMainLooper();

    assertEquals("127.0.0.1", AppPreferences.getString(R.string.prefkey_ecu_host));
    ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // With Wi-Fi reported as active, the connection must be of NETWORK type. This shows the key
    // written on screen is the one the connection code reads.
    assertEquals(ConnectionType.NETWORK, UsbConnectionManager.INSTANCE.getConnection().getType());
  }

  @Test
  public void bluetoothDeviceListOpensOnPhoneWithoutBluetooth() {
    // With Bluetooth reported as unsupported, the device list dialog still has to open, with zero
    // rows.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    PreferenceActivity settings = open(R.id.app_settings, AppSettingsActivity.class);
    tap(settings, "ecu_bt_mac");
    assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
  }

  @Test
  public void landscapeAndPreventSleepSettingsApplyToDashboard() {
    PreferenceActivity settings = open(R.id.app_settings, AppSettingsActivity.class);
    tap(settings, "dashboard_orientation");
    // Idling lets the list dialog appear, so getLatestAlertDialog returns it and not an older
    // dialog.
    ShadowLooper.idleMainLooper(); // the list dialog is up; Landscape is picked
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
    tap(settings, "prevent_sleep_mode");
    ShadowLooper.idleMainLooper();

    // A new dashboard is built so that it reads the changed settings while it is created; the
    // field's dashboard was created before they changed.
    DashboardActivity main = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    int windowFlags = main.getWindow().getDecorView().getViewRootImpl().getWindowFlags();
    // The window flags are a bitmask, so the AND is nonzero only when the keep-screen-on bit is
    // set.
    assertTrue((windowFlags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void statusPageShowsDefinitionErrorWithDetail() throws Exception {
    // The malformed definition is loaded before the status screen opens, so the screen's rows
    // report its error.
    DefinitionLoadTest.load(DefinitionLoadTest.MALFORMED);
    StatusPageActivity status = open(R.id.status, StatusPageActivity.class);
    ListView list = (ListView) status.findViewById(R.id.status_page_fragment);
    ListAdapter rows = list.getAdapter();
    View iniRow = null;
    // Each row is inflated from the adapter and matched by heading. If several rows match, the
    // last one wins; if none does, iniRow stays null and the next line throws.
    for (int i = 0; i < rows.getCount(); i++) {
      View row = rows.getView(i, null, list);
      if (((TextView) row.findViewById(R.id.heading)).getText().toString().equals(status.getString(R.string.ini_errors))) {
        iniRow = row;
      }
    }
    assertEquals("1 error", ((TextView) iniRow.findViewById(R.id.detail)).getText().toString());
    iniRow.findViewById(R.id.futherInfo).performClick();
    AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
    // Only the prefix is compared: the line number and key named by the error.
    assertTrue(shadowOf(detail).getItems()[0].toString().startsWith("Line 7 : xBins : "));
  }

  @Test
  public void aboutSendsDebugLogByEmail() throws Exception {
    // Clearing DebugLog's file and thread keeps it from writing into an earlier test's storage.
    forget(DebugLog.INSTANCE, DebugLog.class, "logFile", null);
    forget(DebugLog.INSTANCE, DebugLog.class, "thread", null);
    // One storage root, as on a device (Robolectric keeps two apart).
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
    ((java.util.Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
    DebugLog.debug("for the about test");
    // The log file appears asynchronously, so this polls every 20 ms; there is no timeout, so a
    // file that never appears hangs the test.
    while (DebugLog.INSTANCE.getLogFile() == null || !DebugLog.INSTANCE.getLogFile().isFile()) {
      Thread.sleep(20);
    }
    AboutActivity about = open(R.id.about, AboutActivity.class);
    about.findViewById(R.id.shareLogs).performClick();

    Intent chooser = shadowOf(about).getNextStartedActivity();
    // The share button starts a chooser, and the email intent is carried inside it as
    // EXTRA_INTENT.
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
    assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // The log is attached as a content URI, not a file path.
    assertEquals("content", files.get(0).getScheme());
    assertTrue(files.get(0).getPath().endsWith("/debuglog/debug_log.txt"));
  }

  @Test
  public void consentAnswerIsStored() throws Exception {
    // Removing share_usage from msdroidprefs clears any earlier answer, so the question is asked
    // again.
    RuntimeEnvironment.getApplication().getSharedPreferences("msdroidprefs", Context.MODE_PRIVATE)
        .edit().remove("share_usage").commit();
    // The question is asked once per process, by the first screen that resumes.
    forget(null, ElleRenFragmentActivityBase.class, "analyticsPromptShown", false);
    // setup() takes the screen to resumed, which is when the question appears.
    Robolectric.buildActivity(StatusPageActivity.class).setup();

    Dialog question = ShadowDialog.getLatestDialog();
    ((androidx.appcompat.app.AlertDialog) question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(AppPreferences.containsKey("share_usage"));
    // Both checks are needed: the default of true would hide a missing key, and containsKey shows
    // an answer was actually stored.
    assertFalse(AppPreferences.getBooleanOrDefault(R.string.prefkey_share_usage, true));
  }

  @Test
  public void mapScreenOpens() {
    assertEquals(Lifecycle.State.RESUMED, Robolectric.buildActivity(MapV2Activity.class).setup().get().getLifecycle().getCurrentState());
  }

  @Test
  public void mapScreenKeepsOneMapWhenTurned() {
    // recreate() destroys and rebuilds the activity as a rotation does. A single fragment
    // afterwards shows the restored map was not added a second time.
    MapV2Activity map = Robolectric.buildActivity(MapV2Activity.class).setup().recreate().get();
    assertEquals(1, map.getSupportFragmentManager().getFragments().size());
  }

  @Test
  @Config(application = MountedStorageApplication.class)
  public void canDevicesScreenSavesThePickedDefinitionIntoTheProject() throws Exception {
    // The demo project is created first; its directory is where the saved definition is expected.
    Project project = StandInConnection.demoProject();
    CANDevicesActivity can = Robolectric.buildActivity(CANDevicesActivity.class).setup().get();
    ((EditText) can.findViewById(R.id.can_device_name)).setText("Gauge box");
    can.findViewById(R.id.browse_button).performClick();
    ShadowLooper.idleMainLooper();
    ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
    // Rows are inflated and matched by their text, and the row showing custom.ini is clicked.
    for (int i = 0; i < files.getAdapter().getCount(); i++) {
      if (((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.file_picker_text)).getText().toString().equals("custom.ini")) {
        files.performItemClick(null, i, i);
      }
    }
    can.findViewById(R.id.save_button).performClick();
    assertEquals("success", ShadowToast.getTextOfLatestToast());
    // The saved name is the typed device name without its space, plus .ini: "Gauge box" becomes
    // "Gaugebox.ini".
    assertTrue(new File(project.getDirectory(), "Gaugebox.ini").isFile());
  }

  @Test
  @Config(application = MountedStorageApplication.class)
  public void filePickerBackAfterTheProcessWasLostCloses() throws Exception {
    StandInConnection.demoProject();
    ActivityController<CANDevicesActivity> can = Robolectric.buildActivity(CANDevicesActivity.class).setup();
    can.get().findViewById(R.id.browse_button).performClick();
    ShadowLooper.idleMainLooper();
    Bundle saved = new Bundle();
    // Saving state while the picker is open and then destroying the activity mimics a process
    // killed in the background. The activity restored from that bundle must come back with no
    // fragments.
    can.saveInstanceState(saved).pause().stop().destroy();
    CANDevicesActivity back = Robolectric.buildActivity(CANDevicesActivity.class).setup(saved).get();
    ShadowLooper.idleMainLooper();
    assertEquals(0, back.getSupportFragmentManager().getFragments().size());
  }

  @Test
  public void proUpgradeAnswersUnpaidAndProStaysOff() {
    // The Pro dialog is shown on the dashboard and its positive button is pressed; without payment
    // nothing may be unlocked.
    HelpDialogFragment.newInstance(dashboard).show(dashboard.getSupportFragmentManager(), "pro");
    ShadowLooper.idleMainLooper();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    assertFalse(DebugOverride.isDebugEnabled());
    PreferenceActivity settings = open(R.id.app_settings, AppSettingsActivity.class);
    // The engine_tracking preference must stay disabled as long as Pro is off.
    assertFalse(settings.findPreference("engine_tracking").isEnabled());
  }
}
