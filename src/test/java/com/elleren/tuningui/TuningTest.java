package com.elleren.tuningui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.comms.StandInConnection;
import com.elleren.comms.service.CommService;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.MapValue;
import com.elleren.tuningui.curve.CurveEditorFragment;
import com.elleren.tuningui.curve.TableEditorFragment;
import com.elleren.tuningui.view.CurveEditorView;
import com.elleren.tuningui.view.TuningFormViewPager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tuning screen, opened from the dashboard menu on the demo definition. */
@RunWith(RobolectricTestRunner.class)
public class TuningTest {
  private Controller ecu;
  private TuningActivity tuning;

  @Before
  public void openTuning() throws Exception {
    // The demo definition is read from the app's assets by a relative path, so the tests run from
    // the module directory; load makes it the current project before the screen opens.
    ecu = DefinitionLoadTest.load(new String(Files.readAllBytes(Paths.get("src/main/assets/ini/demo.ini")), "ISO-8859-1"));
    tuning = open();
  }

  /** Opens the tuning screen on the current project from the dashboard menu. */
  static TuningActivity open() {
    AppPreferences.initDefaults();
    // The service is created once and its binder registered for CommService, so the dashboard's
    // bind gets this instance.
    CommService service = Robolectric.setupService(CommService.class); // what bindService hands out
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), CommService.class), service.onBind(null));
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    // The menu click only records an intent; the test checks that it targets TuningActivity and
    // builds the activity from it.
    shadowOf(dashboard).clickMenuItem(R.id.tuning);
    Intent next = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(TuningActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(TuningActivity.class, next).setup().get();
  }

  /** Opens a menu entry the way a tap does: expand its menu, tap the child row with that label. */
  static View choose(TuningActivity tuning, String menu, String entry) {
    // The menu is the list inside menu_frame's first child; getView builds the row for each
    // adapter position so its label can be read.
    ListView list = (ListView) ((ViewGroup) tuning.findViewById(R.id.menu_frame)).getChildAt(0);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(menu)) {
        // Child rows sit in the expandable part, and an empty one means the group is not expanded
        // yet.
        ViewGroup children = (ViewGroup) ((ViewGroup) row.findViewById(R.id.expandable)).getChildAt(0);
        if (children.getChildCount() == 0) row.findViewById(R.id.text).performClick(); // expands the children
        for (int c = 0; c < children.getChildCount(); c++) {
          View child = children.getChildAt(c);
          if (((TextView) child.findViewById(R.id.child_text)).getText().toString().equals(entry)) {
            child.performClick();
            // Idling lets the page switch run, so the returned pager shows the chosen entry.
            ShadowLooper.idleMainLooper();
            return tuning.findViewById(R.id.viewpager);
          }
        }
      }
    }
    // Reached only when no group and child labels match, and names the pair that was asked for.
    throw new AssertionError(menu + " / " + entry + " is not in the tuning menu");
  }

  /** Enters value in the Engine Constants page's first field, Required fuel, through its numeric entry dialog. */
  private void enterReqFuel(String value) {
    TuningFormViewPager pager = (TuningFormViewPager) choose(tuning, "SETTINGS", "Engine Constants");
    // The label's parent is the whole field row, whose click opens the numeric entry dialog as a
    // fragment.
    View label = pager.getFragment(0).getView().findViewById(R.id.tuning_ui_label);
    ((View) label.getParent()).performClick();
    ShadowLooper.idleMainLooper();
    DialogFragment entry = (DialogFragment) tuning.getSupportFragmentManager().findFragmentByTag("numeric_entry_dialog");
    ((TextView) entry.getView().findViewById(R.id.value)).setText(value);
    // OK applies the typed text to the field; callers then wait for the effect they expect.
    entry.getView().findViewById(R.id.OkButton).performClick();
  }

  /** In one visit: a form, then the VE table (a cell typed, then undone), then a curve; burn stores the undone cell. */
  @Test
  public void burnFromTheMenuReachesTheStandInFlash() throws Exception {
    StandInConnection link = new StandInConnection();
    try {
      byte[] page0 = new byte[96];
      page0[24] = 50; // VE cell (0, 0)
      link.connect(Robolectric.buildActivity(DashboardActivity.class).setup().get(),
          new byte[][] {page0, new byte[32]}, R.id.update_project);
      // Required fuel of 12.5 at the 0.1 scale is raw 125, the byte the burn check expects at
      // offset 1.
      enterReqFuel("12.5");
      View table = ((TuningFormViewPager) choose(tuning, "FUEL", "VE Table")).getFragment(0).getView();
      table.findViewById(R.id.fab_edit).performClick();
      table.findViewById(R.id.zCellValue).performClick();
      // The cell value opens a plain AlertDialog whose content view is the entry field.
      AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
      ((TextView) shadowOf(typed).getView()).setText("80");
      typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      StandInConnection.until("the typed cell", () -> link.ecu.getPage(0)[24] == 80);
      shadowOf(tuning).clickMenuItem(R.id.undo);
      StandInConnection.until("the undone cell", () -> link.ecu.getPage(0)[24] == 50);
      shadowOf(tuning).clickMenuItem(R.id.burn);
      // Burn copies RAM to flash, so the form's 125 and the restored cell's 50 must both appear in
      // the burned page.
      StandInConnection.until("the burn", () -> link.ecu.getBurnedPage(0)[1] == (byte) 125 && link.ecu.getBurnedPage(0)[24] == 50);
      assertNotNull(((TuningFormViewPager) choose(tuning, "FUEL", "Warm-up Enrichment")).getFragment(0).getView().findViewById(R.id.curveEditView));
    } finally {
      link.close();
    }
  }

  @Test
  public void tableStepUpThenUndoRestoresTheCell() {
    TuningFormViewPager pager = (TuningFormViewPager) choose(tuning, "FUEL", "VE Table");
    View editor = pager.getFragment(0).getView();
    MapValue ve = (MapValue) ecu.findVariable("veTable");
    // The step is taken from whatever the cell already holds, so the test compares with its own
    // starting value.
    float before = ve.getValueAt(0, 0);
    editor.findViewById(R.id.fab_edit).performClick(); // edit mode selects the first value cell
    editor.findViewById(R.id.up_button).performClick();
    // A plain up step adds 1, and undo then puts the exact earlier value back.
    assertEquals(before + 1, ve.getValueAt(0, 0), 0.001f);
    shadowOf(tuning).clickMenuItem(R.id.undo);
    assertEquals(before, ve.getValueAt(0, 0), 0.001f);
  }

  /** A value typed with a decimal comma, which the cell's entry field takes, is stored. */
  @Test
  public void cellTypedWithADecimalCommaIsStored() {
    View editor = ((TuningFormViewPager) choose(tuning, "FUEL", "VE Table")).getFragment(0).getView();
    editor.findViewById(R.id.fab_edit).performClick(); // selects cell (0, 0)
    editor.findViewById(R.id.zCellValue).performClick();
    AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
    ((TextView) shadowOf(typed).getView()).setText("62,7");
    typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the typed value be parsed and stored before the check.
    ShadowLooper.idleMainLooper();
    assertEquals(63f, ((MapValue) ecu.findVariable("veTable")).getValueAt(0, 0), 0.001f); // whole steps of 1 %
  }

  @Test
  public void curvePointDraggedWritesTheBinAndUndoRestoresIt() {
    MapValue rates = (MapValue) ecu.findVariable("wueRates");
    // Bin 0 is set to 120, so the drag and the undo are measured from a known value.
    rates.setValue(0, 120f);
    TuningFormViewPager pager = (TuningFormViewPager) choose(tuning, "FUEL", "Warm-up Enrichment");
    CurveEditorFragment curve = (CurveEditorFragment) pager.getFragment(0);
    curve.getView().findViewById(R.id.fab_edit).performClick(); // shows the cursor on bin 0
    CurveEditorView plot = curve.getView().findViewById(R.id.curveEditView);
    assertTrue("plot laid out", plot.getPlotHeight() > 0);
    float inset = (int) plot.getResources().getDimension(R.dimen.curveeditor_graph_inset);
    // x and the top offset turn the fragment's plot pixels into the view's touch coordinates using
    // the graph inset.
    float x = 2 * inset + curve.getXPixel(0), top = (int) (1.2f * inset);
    // The press lands on the point; the drop is a quarter of the plot height below the top, which
    // is three quarters of the way up.
    float[] ys = {top + curve.getYPixel(0, 0), top + plot.getPlotHeight() / 4}; // grab the point, drag to 3/4 up
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < 3; i++) {
      // ys[Math.min(i, 1)] puts DOWN on the point and both MOVE and UP on the target, with the
      // events one millisecond apart.
      plot.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], x, ys[Math.min(i, 1)], 0));
    }
    // Three quarters of a 100 to 200 axis is 100 + 0.75 * 100 = 175; the 0.6 tolerance allows for
    // pixel rounding.
    assertEquals(175f, rates.getValueAt(0, 0), 0.6f); // 100..200 axis
    shadowOf(tuning).clickMenuItem(R.id.undo);
    assertEquals(120f, rates.getValueAt(0, 0), 0.001f);
  }

  /** Steps, plain and in percent, stop at the constant's limits; interpolate fills a range selected by long press. */
  @Test
  @Config(qualifiers = "w1024dp-h768dp") // room for the grid beside the fixed menu pane
  public void tableStepsStopAtTheLimitsAndInterpolateFillsTheSelection() {
    TuningFormViewPager pager = (TuningFormViewPager) choose(tuning, "FUEL", "VE Table");
    TableEditorFragment table = (TableEditorFragment) pager.getFragment(0);
    View editor = table.getView();
    MapValue ve = (MapValue) ecu.findVariable("veTable"); // 0..255
    editor.findViewById(R.id.fab_edit).performClick(); // selects cell (0, 0)
    // The range is 0 to 255, so a step up from 255 stays at 255 and a step down from 0 stays at 0.
    ve.setValue(0, 255f);
    editor.findViewById(R.id.up_button).performClick();
    assertEquals(255f, ve.getValueAt(0, 0), 0.001f);
    ve.setValue(0, 0f);
    editor.findViewById(R.id.down_button).performClick();
    assertEquals(0f, ve.getValueAt(0, 0), 0.001f);
    ScaleSettings.INSTANCE.setStepIndex("veTable1Tbl", 1); // 5 %, as the step-mode panel sets it
    table.refreshAll();
    ve.setValue(0, 250f);
    // With the 5 % step, 250 goes past 255 and is clamped there.
    editor.findViewById(R.id.up_button).performClick();
    // The multiplier index is set back to 0 after the press and before the check.
    ScaleSettings.INSTANCE.setMultiplierIndex("veTable1Tbl", 0);
    assertEquals(255f, ve.getValueAt(0, 0), 0.001f);

    ve.setValue(56, 10f); // top row: (0, 7) and (7, 7)
    ve.setValue(63, 80f);
    View grid = editor.findViewById(R.id.table_2d);
    // The grid is nine cells each way, so half the first row's height is the top table row, and
    // 1.5 and 8.5 cell widths are the centres of the first and last bin columns.
    float cw = grid.getWidth() / 9, y = 0.5f * (grid.getHeight() / 9); // 8 bins and an axis strip
    long t = SystemClock.uptimeMillis();
    grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1.5f * cw, y, 0));
    // Idling a second of main-looper time lets the long press fire, which turns on range selection
    // before the move.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // long press: range selection
    grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 8.5f * cw, y, 0));
    grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 8.5f * cw, y, 0));
    // Interpolate is called through the action-mode callback with a fake menu item, as the toolbar
    // button would call it.
    table.onActionItemClicked(null, new RoboMenuItem(R.id.interpolate));
    // The two end cells keep their values and the cells between them follow the straight line.
    assertEquals(40f, ve.getValueAt(3, 7), 0.001f); // 10 + 70 * 3/7
    assertEquals(80f, ve.getValueAt(7, 7), 0.001f);
  }
}
