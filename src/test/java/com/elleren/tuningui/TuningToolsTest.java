/*
 * Drives the tuning activity against a controller loaded from the tools.ini test definition and
 * checks that each tool screen reads from or writes into that controller. Setup loads the
 * definition, registers a realtime listener that releases one semaphore permit per processed
 * frame, and then opens the tuning activity. Tests reach pages through the shared menu helper and
 * feed ADC counts through tpsAdc, which blocks on that semaphore. After clicks, tests usually idle
 * the main looper so that posted UI work runs before they assert.
 */
package com.elleren.tuningui;

import static com.elleren.tuningui.TuningTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;

import com.elleren.R;
import com.elleren.dialog.WebContentDialog;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.tuningui.curve.TableEditorFragment;
import com.elleren.tuningui.view.TuningFormViewPager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tuning screen's tools on an MS1 project: required fuel, TPS calibration, clock, table help and undo. */
@RunWith(RobolectricTestRunner.class)
public class TuningToolsTest {
  private Controller ecu;
  private TuningActivity tuning;
  /**
   * Counts realtime frames the controller has processed. It starts with zero permits, so a
   * tryAcquire only succeeds after a frame has gone through the listener registered in openTuning.
   */
  private final Semaphore passes = new Semaphore(0);

  @Before
  public void openTuning() throws Exception {
    // ISO-8859-1 maps every byte to one char, so no byte of the INI file is rejected or merged
    // while it is decoded.
    ecu = DefinitionLoadTest.load(new String(Files.readAllBytes(Paths.get("src/test/resources/ini/tools.ini")),
        StandardCharsets.ISO_8859_1), "MS1 Tools 1.0");
    // Must be registered before tpsAdc runs, because each permit tpsAdc waits for comes only from
    // this listener.
    ecu.addRtmListener(passes::release);
    tuning = TuningTest.open();
  }

  private View page(String menu, String entry) {
    // Assumes the menu entry opens a TuningFormViewPager, otherwise the cast throws. Only the
    // first fragment's view is searched.
    return ((TuningFormViewPager) choose(tuning, menu, entry)).getFragment(0).getView();
  }

  /** One realtime frame with the TPS ADC count, processed (sent again if it met the thread busy). */
  private void tpsAdc(int count) throws Exception {
    // Drops permits left by earlier frames, so the wait below only succeeds for a frame sent from
    // here.
    passes.drainPermits();
    // The count is the frame's first byte, so values up to 255 fit, e.g. 210 is sent as the byte
    // 0xD2. The same frame is resent until one processing is seen within 300 ms.
    do {
      ecu.setRtmBytes(new byte[] {(byte) count, 0, 0, 0});
    } while (!passes.tryAcquire(300, TimeUnit.MILLISECONDS));
    // Runs the main-thread work the frame posted, so the page's views show the new count before
    // the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void requiredFuelCalculatorResultLandsInTheConstant() {
    ((RangedChannel) ecu.findVariable("divider")).setValue(0, 4f); // 8 injectors, 2 squirts, simultaneous
    ((BitFieldValue) ecu.findVariable("nInjectors")).setLabelValue("8");
    View page = page("FUEL", "Injection");
    page.findViewById(R.id.req_fuel_button).performClick();
    Dialog calculator = ShadowDialog.getLatestDialog();
    // Every input of the calculator must show a hint before anything is typed.
    for (int id : new int[] {R.id.engineDisplacement, R.id.numberOfCylinders, R.id.injectorFlow, R.id.airFuelRatio}) assertTrue(((TextView) calculator.findViewById(id)).getHint().length() > 0);
    ((TextView) calculator.findViewById(R.id.engineDisplacement)).setText("305"); // CID
    ((TextView) calculator.findViewById(R.id.numberOfCylinders)).setText("8");
    ((TextView) calculator.findViewById(R.id.injectorFlow)).setText("0");
    // With an injector flow of 0 the OK click is refused, and the dialog must stay open for a
    // correction.
    calculator.findViewById(R.id.bt_ok).performClick(); // refused: no flow gives no required fuel
    assertTrue(calculator.isShowing());
    ((TextView) calculator.findViewById(R.id.injectorFlow)).setText("24"); // lb/hr
    ((TextView) calculator.findViewById(R.id.airFuelRatio)).setText("14.7");
    calculator.findViewById(R.id.bt_ok).performClick();
    assertEquals("16.6", ((TextView) page.findViewById(R.id.req_fuel)).getText().toString());
    assertEquals(8.3f, ecu.findVariable("reqFuel").getValue(), 0.001f); // 16.6 * 4 * 1 / 8
  }

  @Test
  public void tpsCalibrationOnMs1WritesTheThrottleTable() throws Exception {
    View page = page("TOOLS", "Calibrate TPS");
    tpsAdc(90);
    // Starts the calibration. Idling lets the sweep dialog open, so only the counts sent
    // afterwards (30, then 210) fall inside the sweep; the 90 sent before does not.
    page.findViewById(R.id.button).performClick();
    ShadowLooper.idleMainLooper();
    tpsAdc(30); // throttle closed, then wide open
    tpsAdc(210);
    // The sweep dialog is found by its fragment tag. Accepting it fills the closed and full
    // throttle fields checked below.
    DialogFragment sweep = (DialogFragment) tuning.getSupportFragmentManager().findFragmentByTag("numeric_entry_dialog");
    ((AlertDialog) sweep.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("30", ((TextView) page.findViewById(R.id.closedThrottleAdcCount)).getText().toString());
    assertEquals("210", ((TextView) page.findViewById(R.id.fullThrottleAdcCount)).getText().toString());
    shadowOf(tuning).clickMenuItem(R.id.burn); // "Accept" on MS1: throttlefactor.inc is rewritten and reloaded
    tpsAdc(120);
    // With 30 as closed and 210 as full throttle, a count of 120 gives (120 - 30) / (210 - 30) =
    // 90 / 180 = 50 percent.
    assertEquals(50f, ecu.findDataElement("throttle").getValue(), 0.001f);
  }

  @Test
  public void clockPageShowsTheLocalTime() throws Exception {
    View page = page("SETTINGS", "Real-time Clock");
    // Sleeping past a whole second lets the clock's per-second update fire at least once before
    // the looper is idled.
    Thread.sleep(1100); // the clock ticks on the second
    ShadowLooper.idleMainLooper();
    // Formats today's date in US English, so the page must use the same month names. Only the
    // prefix before " - " is compared, because the time part may change between reads.
    String today = new SimpleDateFormat("MMMM dd yyyy", Locale.US).format(new Date());
    assertTrue(((TextView) page.findViewById(R.id.localAndroidTime)).getText().toString().startsWith(today + " - "));
  }

  /** The <SELECT> rows of a reference table's sensor and table lists pick nothing; the sensor picked before stays. */
  @Test
  public void referenceTablePlaceholderRowsPickNothing() {
    Spinner sensor = page("SETTINGS", "Thermistor Tables").findViewById(R.id.spinner);
    // The table list sits in the sibling row: two parents up from the sensor spinner, and then
    // that container's second child.
    Spinner table = ((ViewGroup) sensor.getParent().getParent()).getChildAt(1).findViewById(R.id.spinner);
    for (Spinner list : new Spinner[] {sensor, table}) {
      // Picks a real row (2), then the placeholder row 0. The placeholder must not replace the
      // earlier pick.
      list.setSelection(2);
      ShadowLooper.idleMainLooper();
      list.setSelection(0);
      ShadowLooper.idleMainLooper();
    }
    assertEquals("001", ecu.getReferenceTables().get(0).getActiveKey()); // Air Temperature Sensor
  }

  @Test
  public void tableHelpOpensTheHelpPage() {
    TableEditorFragment table = (TableEditorFragment) ((TuningFormViewPager) choose(tuning, "FUEL", "VE Table")).getFragment(0);
    // Opens the editor's action mode. The help item is then invoked directly with a RoboMenuItem
    // and a null mode.
    table.getView().findViewById(R.id.fab_edit).performClick(); // the action bar with the help item
    table.onActionItemClicked(null, new RoboMenuItem(R.id.help));
    ShadowLooper.idleMainLooper();
    // The help dialog fragment is tagged with WebContentDialog's class name.
    DialogFragment help = (DialogFragment) tuning.getSupportFragmentManager().findFragmentByTag(WebContentDialog.class.getName());
    WebView web = (WebView) shadowOf((AlertDialog) help.getDialog()).getView();
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Table editor</h2>"));
  }

  /** A loaded tune may hold a cell beyond the constant's limits; undo puts that value back, not the limit. */
  @Test
  public void undoRestoresACellOutsideTheLimits() {
    MapValue ve = (MapValue) ecu.findVariable("veTable"); // 0..100
    ve.setValueSilently(0, 0, 150f); // as MsqLoader loads it
    View editor = page("FUEL", "VE Table");
    // The down step applies to the 150 cell and is clamped to the 100 upper limit, as the next
    // assertion shows.
    editor.findViewById(R.id.fab_edit).performClick(); // selects cell (0, 0)
    editor.findViewById(R.id.down_button).performClick();
    assertEquals(100f, ve.getValueAt(0, 0), 0.001f);
    shadowOf(tuning).clickMenuItem(R.id.undo);
    // Undo restores the value held before the edit, even though 150 lies outside the 0..100
    // limits.
    assertEquals(150f, ve.getValueAt(0, 0), 0.001f);
  }
}
