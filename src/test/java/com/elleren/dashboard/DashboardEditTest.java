package com.elleren.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;

import com.elleren.R;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.MountedStorageApplication;
import com.elleren.dashboard.button.ButtonComponentEditor;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.pager.DashboardPagerView;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.DashboardModel;
import com.elleren.touch.DragController;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Editing the dashboard: edit mode, a widget added and moved, the set saved and loaded again; grid and pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MountedStorageApplication.class)
public class DashboardEditTest {
  private DashboardActivity activity;
  private DashboardPagerView pager;

  @Test
  public void addedWidgetIsMovedSavedAndLoadedAgain() throws Exception {
    startEditing();
    // Add: the edit bar's Add, the new-component list's "Gauge", its settings accepted.
    editBar(R.id.menu_add);
    ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list);
    types.performItemClick(null, 0, 0);
    idle();
    DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("fragment_widget_settings_new");
    settings.getView().findViewById(R.id.button_accept).performClick();
    idle();

    // Move: the new gauge (10,10, on top) is dragged by (333,201) and dropped on the grid.
    touch(MotionEvent.ACTION_DOWN, 60, 60);
    touch(MotionEvent.ACTION_MOVE, 200, 150);
    touch(MotionEvent.ACTION_UP, 393, 261);
    // Leaving edit mode (the edit bar's close button) saves the set as .msdash in the project.
    activity.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
    idle();

    DashboardController reloaded = DashboardSets.loadDashboardSet(null, RuntimeEnvironment.getApplication());
    DashboardModel page = reloaded.getPortraitPages().get(0).toModel();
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
