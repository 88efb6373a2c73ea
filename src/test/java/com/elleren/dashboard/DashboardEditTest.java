package com.elleren.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;

import com.elleren.R;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.MountedStorageApplication;
import com.elleren.dashboard.button.ButtonComponentEditor;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.button.IndicatorGauge;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.dashboard.pager.DashboardPagerView;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.dashboard.persistence.IndicatorComponentModel;
import com.elleren.dashboard2.Indicator;
import com.elleren.ecu.provider.ComponentContext;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.touch.DragController;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Editing the dashboard: edit mode, a widget added and moved, the set saved and loaded again; grid, pages and their order, a gauge's channel and design, the background tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MountedStorageApplication.class)
public class DashboardEditTest {
  private DashboardActivity activity;
  private DashboardPagerView pager;

  @Test
  public void addedWidgetIsMovedSavedAndLoadedAgain() throws Exception {
    startEditing();
    addGauge();

    // Move: the new gauge (10,10, on top) is dragged by (333,201) and dropped on the grid.
    touch(MotionEvent.ACTION_DOWN, 60, 60);
    touch(MotionEvent.ACTION_MOVE, 200, 150);
    touch(MotionEvent.ACTION_UP, 393, 261);
    DashboardModel page = saveAndReload().get(0).toModel();
    ComponentModelBase added = page.getComponents().get(page.getComponents().size() - 1);
    assertEquals("gauge_circular_analogue_4aa.svg", added.getDesignResourceURI());
    assertEquals(Arrays.asList("main.throttleGauge", "main.cltGauge"), added.getSourceVariableNames());
    float grid = page.getSnapGridIntervalDip() * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    assertEquals(Math.round(343 / grid) * grid, added.getxPos(), 0.01);
    assertEquals(Math.round(211 / grid) * grid, added.getyPos(), 0.01);
  }

  @Test
  @Config(qualifiers = "mdpi")
  public void dragFollowsFingerAndDropSnapsToGridWithinPage() throws Exception {
    // A 1000x1600 page with a 10 dip (10 px) grid and a 500x200 button at (250,250).
    DashboardModel model = new DashboardModel();
    model.setAuthorWidth(1000);
    model.setAuthorHeight(1600);
    model.setSnapGridIntervalDip(10);
    DashboardController controller = new DashboardController();
    controller.addPage(model);
    controller.setAuthorSize(1000, 1600);
    controller.selectPage(0);
    GaugeBase button = ButtonComponentEditor.createButtonComponent();
    controller.getCurrentPage().addComponent(button);
    DragController<GaugeBase> drag = new DragController<>(controller);

    // While dragging the widget follows the finger; dropped, it snaps (halves round up).
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 300));
    drag.onTouchEvent(event(MotionEvent.ACTION_MOVE, 333, 414));
    assertEquals(283, button.getModelX(), 0.01);
    assertEquals(364, button.getModelY(), 0.01);
    drag.onTouchEvent(event(MotionEvent.ACTION_UP, 335, 414));
    assertEquals(290, button.getModelX(), 0.01);
    assertEquals(360, button.getModelY(), 0.01);

    // A press on the handle beyond the bottom-right corner resizes; the size snaps too.
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 820, 590));
    drag.onTouchEvent(event(MotionEvent.ACTION_UP, 863, 594));
    assertEquals(540, button.getModelWidth(), 0.01);
    assertEquals(200, button.getModelHeight(), 0.01);

    // Dropped far outside, at least half the widget stays on the page.
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 400));
    drag.onTouchEvent(event(MotionEvent.ACTION_UP, 5000, -5000));
    assertEquals(1000 - 270, button.getModelX(), 0.01);
    assertEquals(-100, button.getModelY(), 0.01);

    // A move the system cancels ends there: a later touch elsewhere leaves the widget where it is.
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 1000));
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 800, 50));
    drag.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 800, 50));
    drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 1000));
    drag.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 1000));
    assertEquals(1000 - 270, button.getModelX(), 0.01);
    assertEquals(-100, button.getModelY(), 0.01);
  }

  @Test
  public void buttonIsDuplicated() {
    // The edit bar's Duplicate copies the selected widget through cloneFor; a button has no channels.
    GaugeBase button = ButtonComponentEditor.createButtonComponent();
    button.addOrUpdateText("_animfunctext", 10, 20, 30, 12, false, false);
    GaugeBase copy = button.cloneFor(ComponentContext.INSTANCE);
    assertEquals(260, copy.getModelX(), 0.01);
    // Moving the copy's text leaves the original's where it was.
    copy.setFocused(true);
    copy.moveSelectedText(5, 7);
    assertEquals(0, button.getModel().getTextAttributes().get("_animfunctext").getOffsetX(), 0.01);
  }

  @Test
  public void indicatorShowsItsOnTextWhileItsChannelIsOn() throws Exception {
    LauncherStart.throughSplash();
    ConstantRegistry.INSTANCE.getOrCreateConstant("lamp").setValue(1);
    IndicatorComponentModel model = new IndicatorComponentModel();
    model.setDesignResourceURI("indicator_1.svg");
    model.setSourceVariableNames(new ArrayList<>());
    IndicatorGauge lamp = new IndicatorGauge(model, ComponentContext.INSTANCE);
    lamp.setSources(Arrays.asList(new Indicator(null, "lamp", "Off", "On")));
    SVGParserRenderer.Textstring text = new SVGParserRenderer.Textstring("Lamp");
    lamp.animTextElement("_animfunctext", 0, null, null, null, text, 1, 1);
    assertEquals("On", text.string.toString());
    lamp.animTextElement("_animfunctextline1", 0, null, null, null, text, 1, 1);
    assertEquals("On ", text.string.toString());
  }

  @Test
  public void indicatorOfAControllerNoLongerThereStillLoads() throws Exception {
    LauncherStart.throughSplash();
    IndicatorComponentModel indicator = new IndicatorComponentModel();
    indicator.setDesignResourceURI("indicator_1.svg");
    indicator.setSourceVariableNames(Arrays.asList("second.Ready"));
    DashboardModel saved = new DashboardModel();
    saved.addComponent(indicator);
    assertEquals(1, new DashboardPage(saved, ComponentContext.INSTANCE).getComponents().size());
  }

  @Test
  public void pageSettingsAddAndDeletePages() throws Exception {
    startEditing();
    assertEquals(1, pager.getPageCount());
    // With one page the page settings offer no delete.
    AlertDialog options = pageSettings();
    assertEquals(2, shadowOf(options).getItems().length);
    shadowOf(options).clickOnItem(1);
    idle();
    assertEquals(2, pager.getPageCount());
    assertEquals(1, pager.getCurrentPage());

    // Deleting the new page, once confirmed, returns to the page before it.
    options = pageSettings();
    assertEquals(3, shadowOf(options).getItems().length);
    shadowOf(options).clickOnItem(2);
    idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, pager.getPageCount());
    assertEquals(0, pager.getCurrentPage());
  }

  @Test
  public void gaugeKeepsNewChannelAndThenNewDesign() throws Exception {
    startEditing();
    // A tap that moves nothing selects the second gauge for the edit bar's Edit.
    touch(MotionEvent.ACTION_DOWN, 500, 100);
    touch(MotionEvent.ACTION_MOVE, 500, 100);
    touch(MotionEvent.ACTION_UP, 500, 100);
    editBar(R.id.menu_edit);
    View settings = dialog("fragment_widget_settings_existing");
    ((ViewGroup) settings.findViewById(R.id.component_source_select_rows_container)).getChildAt(0).performClick();
    idle();
    pick("fragment_component_channel_category", "main Gauges");
    pick("fragment_component_channel", "GPS Speed");
    ((Spinner) settings.findViewById(R.id.widget_design_select_spinner)).setSelection(1);
    idle();
    settings.findViewById(R.id.button_accept).performClick();

    ComponentModelBase gauge = saveAndReload().get(0).toModel().getComponents().get(1);
    assertEquals("gauge_circular_analogue_4aa.svg", gauge.getDesignResourceURI());
    assertEquals(Arrays.asList("main.gpsSpeedGauge"), gauge.getSourceVariableNames());
  }

  @Test
  public void tilePickerShowsAndItsTileIsApplied() throws Exception {
    startEditing();
    shadowOf(pageSettings()).clickOnItem(0);
    idle();
    View background = dialog("fragment_dashboard_background_settings");
    ((Spinner) background.findViewById(R.id.background_type_spinner)).setSelection(1); // Tile pattern
    idle();
    assertTrue("tile picker hidden", background.findViewById(R.id.tile_select_spinner).isShown());
    background.findViewById(R.id.button_accept).performClick();
    idle();
    activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
    idle();
    View root = activity.getWindow().getDecorView();
    Bitmap shown = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    LauncherStart.runFrames(root, shown, 2);
    LauncherStart.screenshot(root, shown, "dashboard_tile.png");
    // The page shows the blue-grey tile (#1E2226), not the grey colour it had (#121212).
    int pixel = shown.getPixel(710, 1270);
    assertTrue(Integer.toHexString(pixel), Color.blue(pixel) - Color.red(pixel) >= 5);
  }

  @Test
  public void savedPagesComeBackInOrderAfterRestart() throws Exception {
    startEditing();
    // Two new pages after the first; the third gets a gauge.
    shadowOf(pageSettings()).clickOnItem(1);
    idle();
    shadowOf(pageSettings()).clickOnItem(1);
    idle();
    addGauge();
    List<Integer> counts = new ArrayList<>();
    for (DashboardPage page : saveAndReload()) {
      counts.add(page.toModel().getComponents().size());
    }
    assertEquals(Arrays.asList(6, 0, 1), counts);
  }

  @Test
  public void shortDragOnTheSecondPageSpringsBackToIt() throws Exception {
    startEditing();
    shadowOf(pageSettings()).clickOnItem(1);
    idle();
    activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
    idle();
    // Dragged right by less than half the width and let go, the second page springs back.
    touch(MotionEvent.ACTION_DOWN, 100, 300);
    touch(MotionEvent.ACTION_MOVE, 200, 300);
    touch(MotionEvent.ACTION_UP, 200, 300);
    View root = activity.getWindow().getDecorView();
    LauncherStart.runFrames(root, Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888), 1);
    assertEquals(1, pager.getCurrentPage());
  }

  /** Adds a gauge as a person does: the edit bar's Add, the new-component list's "Gauge", its settings accepted. */
  private void addGauge() {
    editBar(R.id.menu_add);
    ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list);
    types.performItemClick(null, 0, 0);
    idle();
    dialog("fragment_widget_settings_new").findViewById(R.id.button_accept).performClick();
    idle();
  }

  /** Leaves edit mode (the edit bar's close button), which saves the set in the project, and loads it again as a start does. */
  private List<DashboardPage> saveAndReload() {
    activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
    idle();
    return DashboardSets.loadDashboardSet(null, RuntimeEnvironment.getApplication()).getPortraitPages();
  }

  private View dialog(String tag) {
    return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
  }

  /** Taps the entry labelled label in the list dialog tagged tag. */
  private void pick(String tag, String label) {
    ListView list = (ListView) dialog(tag);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (label.equals(list.getAdapter().getItem(i))) {
        list.performItemClick(null, i, i);
      }
    }
    idle();
  }

  /** Opens the dashboard from the launcher and long-presses it into edit mode. */
  private void startEditing() throws Exception {
    activity = LauncherStart.dashboard();
    idle();
    pager = (DashboardPagerView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    touch(MotionEvent.ACTION_UP, 100, 100);
    assertNotNull("no edit bar", findEditBar(activity.getWindow().getDecorView()));
  }

  private AlertDialog pageSettings() {
    editBar(R.id.menu_options);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Chooses an item of the edit bar, as a tap on it (or in its overflow) does. */
  private void editBar(int itemId) {
    ActionBarContextView bar = findEditBar(activity.getWindow().getDecorView());
    for (int i = 0; i < bar.getChildCount(); i++) {
      if (bar.getChildAt(i) instanceof ActionMenuView) {
        ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(itemId, 0);
      }
    }
    idle();
  }

  private static ActionBarContextView findEditBar(View view) {
    if (view instanceof ActionBarContextView && view.getVisibility() == View.VISIBLE) {
      return (ActionBarContextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ActionBarContextView found = findEditBar(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private void touch(int action, float x, float y) {
    pager.dispatchTouchEvent(event(action, x, y));
    idle();
  }

  private static MotionEvent event(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, x, y, 0);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
