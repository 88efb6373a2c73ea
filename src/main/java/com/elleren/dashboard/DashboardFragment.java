/*
 * Shows a dashboard set in a DashboardPagerView and lets the user edit its widgets through a
 * support action mode. onCreate submits the load of a DashboardController to the application
 * executor, for a table id from the arguments or else for a group key from saved state.
 * getDashboard blocks on that Future and wires the controller up on first use. Outside editing,
 * touches feed a gesture detector whose tap runs a widget and whose long press can turn editing
 * on. While editing, touches drive a DragController. actionModeState switches the action mode
 * between the widget edit menu and the text-position menu.
 */
package com.elleren.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.R;
import com.elleren.dashboard.adapter.NewComponentDialog;
import com.elleren.dashboard.adapter.PageSettingsDialog;
import com.elleren.dashboard.adapter.WidgetSettingsFragment;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.editor.DashboardPage;
import com.elleren.dashboard.pager.DashboardPagerView;
import com.elleren.ecu.provider.ComponentContext;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;
import com.elleren.project.persisted.Project;
import com.elleren.session.ProjectManager;
import com.elleren.touch.DragController;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

@SuppressWarnings("CatchMayIgnoreException")
public class DashboardFragment extends Fragment implements OnTouchListener,
        DashboardController.Callback, ActionMode.Callback {

    /**
     * Set once getDashboard has attached this fragment as callback and created widgetAdapter.
     * Reset in onCreate so a recreated fragment wires its own controller.
     */
    private volatile boolean initialized = false;
    /**
     * Set at the end of onCreate. Until then onTouch does not feed the gesture detector.
     */
    private boolean dataLoaded;
    private GestureDetector gestureDetector;
    /**
     * Created in onCreate with no looper argument, so it runs messages on the thread that ran
     * onCreate.
     */
    private RefreshHandler handler;
    private DashboardPagerView dashboardView;
    /**
     * Parent group passed to onCreateView. setDashboardBackground draws on it, not on the pager.
     */
    private ViewGroup container;
    /**
     * Null until the first successful getDashboard, so clearSelection and edit-mode touches depend
     * on that call having run.
     */
    private DragController<GaugeBase> widgetAdapter;
    /**
     * Stays null when the fragment has no arguments. In that case onCreateView returns a waiting
     * text and onSaveInstanceState stores nothing.
     */
    private Future<DashboardController> dashboardFuture;
    /** The project whose dashboards this fragment shows. */
    private final Project project = ElleRenApplication.getCurrentProject();

    /**
     * Must only be called once dashboardFuture is set, and it blocks the caller until loading
     * finishes. The first successful call attaches the callback, wraps the controller in a
     * DragController and turns editing off. The method is synchronized so only one caller performs
     * that setup. It returns null if the load threw or the wait was interrupted.
     */
    private synchronized DashboardController getDashboard() {

        try {
            DashboardController dashboard = dashboardFuture
                    .get();

            if (!initialized) {
                dashboard.setCallback(this);

                widgetAdapter = new DragController<GaugeBase>(dashboard);

                dashboard.setEditing(false);
                initialized = true;
            }
            return dashboard;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context appContext = ElleRenApplication.getInstance();

        this.gestureDetector = new GestureDetector(appContext,
                new DashboardGestureListener());
        String dashboardGroup = null;

        if (savedInstanceState != null) {
            dashboardGroup = savedInstanceState
                    .getString("BUNDLE_KEY_DASHBOARD_GROUP");
        }
        initialized = false;
        final Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("KEY_TABLE_ID")) {
                String tableId = bundle.getString("KEY_TABLE_ID");
                dashboardFuture = ElleRenApplication.getExecutor().submit(() -> DashboardSets.loadTableDashboardSet(tableId));
            } else{
                // Without a table id, the calling thread waits for file access. If any permission
                // in Permissions.PERMISSIONS is missing, it blocks in waitForPermissions and then
                // polls every 500 ms until the project manager reports a valid project. With a
                // null app context the check is skipped and access is unlocked directly.
                try {
                    final Context context = ElleRenApplication.getAppContext();
                    final String[] perms = Permissions.PERMISSIONS;

                    boolean allPermissionsGranted = true;
                    if (context != null) {
                        for (String perm : perms) {
                            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                                allPermissionsGranted = false;
                                break;
                            }
                        }
                    }
                    if (allPermissionsGranted) {
                        FileManager.INSTANCE.unlockFileAccess();
                    }

                    if (!allPermissionsGranted) {
                        DebugLog.debug("MissionControl","waiting for go()");
                        FileManager.INSTANCE.waitForPermissions();

                        // block until the project manager is ready

                        ProjectManager pm = ElleRenApplication.getProjectManager();
                        while (!pm.isProjectValid()) {
                            // sleep for half a second
                            Thread.sleep(500);
                        }
                        DebugLog.debug("MissionControl","Got it");
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, but the group load below is still submitted.
                    DebugLog.error("Failed to waitForGo()  Here be dragons.....", e);
                }
                // Copied to an effectively final local so the lambda can capture it. The group is
                // null when there was no saved state.
                final String GROUPID = dashboardGroup;
                dashboardFuture = ElleRenApplication.getExecutor()
                        .submit(() -> DashboardSets.loadDashboardSet(GROUPID, appContext));
            }
        }

        dataLoaded = true;
        handler = new RefreshHandler();
    }

    /**
     * 0 is the normal edit menu, 1 means the text-position menu was requested, and 2 means the
     * text-position menu is showing. The click handler sets 1 and then starts a new mode, and
     * onCreateActionMode turns 1 into 2. When that mode is destroyed the state returns to 0 and
     * the handler restarts the normal menu.
     */
    private int actionModeState;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();

        if (actionModeState == 1) {
            actionModeState = 2;
            inflater.inflate(R.menu.menu_dash_edit_text_pos_action_mode, menu);
        } else {
            inflater.inflate(R.menu.menu_dash_edit_action_mode, menu);
            menu.findItem(R.id.menu_rotation).setVisible(false);
            menu.findItem(R.id.menu_textpositions).setVisible(false);
        }
        if (actionModeState == 0) {
            menu.findItem(R.id.menu_delete).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(true);
            menu.findItem(R.id.menu_add).setVisible(true);
            menu.findItem(R.id.menu_rotation).setVisible(false);

            FragmentActivity activity = getActivity();
            Resources r = activity.getResources();
            final int actionBarSize = r.getDimensionPixelOffset(R.dimen.actionbar_drawable_icon_height);
            menu.findItem(R.id.menu_edit).setIcon(
                    new com.trevorpage.tpsvg.SVGDrawable(new com.trevorpage.tpsvg.SVGParserRenderer(getActivity(),
                            R.raw.icon_dash_component_settings), actionBarSize,
                            actionBarSize));
            menu.findItem(R.id.menu_add).setIcon(
                    new com.trevorpage.tpsvg.SVGDrawable(new com.trevorpage.tpsvg.SVGParserRenderer(getActivity(),
                            R.raw.icon_dash_component_add), actionBarSize,
                            actionBarSize));
            menu.findItem(R.id.menu_delete).setIcon(
                    new com.trevorpage.tpsvg.SVGDrawable(new com.trevorpage.tpsvg.SVGParserRenderer(getActivity(),
                            R.raw.icon_dash_component_delete), actionBarSize,
                            actionBarSize));
            menu.findItem(R.id.menu_options).setIcon(
                    new com.trevorpage.tpsvg.SVGDrawable(new com.trevorpage.tpsvg.SVGParserRenderer(getActivity(),
                            R.raw.icon_dash_page_settings), actionBarSize,
                            actionBarSize));
        }

        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.container = container;
        if (dashboardFuture != null) {
            dashboardView = new DashboardPagerView(getActivity(), getDashboard(), this);
            dashboardView.setOnTouchListener(this);
            return dashboardView;
        } else {
            TextView loading = new TextView(getActivity());
            loading.setText("Please wait...");
            return loading;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (actionModeState == 2) {
            actionModeState = 0;
            getDashboard().getSelectedComponent().setFocused(false);
            handler.sendEmptyMessageDelayed(2, 10);
        } else if (actionModeState != 1) {
            this.getDashboard().setEditing(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (dashboardFuture != null) {
            savedInstanceState.putString("BUNDLE_KEY_DASHBOARD_GROUP",
                    DashboardSets.cacheDashboardSet(getDashboard()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dashboardView != null) {
            dashboardView.refreshPages();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DashboardController dashboard = getDashboard();
        if (dataLoaded && dashboard != null && !dashboard.isEditing())
            gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeMessages(0);
        }
        if (dashboard != null && dashboard.isEditing()) {
            widgetAdapter.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    handler.sendEmptyMessageDelayed(0, 2000);
                    break;
            }
            return true;
        }
        return false;
    }

    public void selectWidget(DashboardController dashboard, DashboardPage page) {
        int rawIndex = dashboard.indexOfPage(page);
        // indexOfPage already gives the index among the pages of the page's own orientation.
        int pageIndex = rawIndex;
        dashboardView.createDashboardPages();
        dashboardView.setCurrentPage(pageIndex);
    }

    /**
     * Needs getDashboard to have run once, because that is where widgetAdapter is created.
     */
    public void clearSelection() {
        widgetAdapter.reset();
    }

    /**
     * Resets to state 0 so onCreateActionMode builds the full edit menu with icons.
     */
    public void startActionMode() {
        actionModeState = 0;
        ((AppCompatActivity) getActivity()).startSupportActionMode(this);
    }

    /** Shows the current project's dashboards in a new fragment when they are another project's. */
    public void reload() {
        // Compares the project captured when this fragment was constructed with the current one by
        // reference. The replacement gets the same arguments but no saved state, so onCreate takes
        // the same load branch with a null group.
        if (project != ElleRenApplication.getCurrentProject()) {
            DashboardFragment fragment = new DashboardFragment();
            fragment.setArguments(getArguments());
            getParentFragmentManager().beginTransaction().replace(getId(), fragment).commit();
        }
    }

    public void refreshView() {
        dashboardView.createDashboardPages();
    }

    /**
     * Reads the pager's page after rebuilding. For example, index 2 moves to 1, while index 0
     * stays at 0.
     */
    public void removeWidget(DashboardController dashboard, DashboardPage page) {
        dashboard.removePage(page);
        if (dashboardView.getCurrentPage() == 0) {
            dashboardView.createDashboardPages();
        } else {

            dashboardView.createDashboardPages();
            dashboardView.setCurrentPage(dashboardView.getCurrentPage() - 1);
        }
    }

    /**
     * Only sees events while editing is off, because onTouch feeds the detector only then.
     */
    public class DashboardGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        /**
         * A tap on a widget outside edit mode runs the widget's own action (a button's action).
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            GaugeBase widget = getDashboard().findComponentAt(e.getX(), e.getY());
            return widget != null && widget.onTap();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            DashboardController dashboard = getDashboard();
            GaugeBase widget = dashboard.findComponentAt(e.getX(), e.getY());
            if (dashboard.isEditing()
                    || widget == null
                    || !widget.isSelected()) {
                dashboard.setEditing(true);
                widgetAdapter.onTouchEvent(e);
            }
        }
    }

    /**
     * Safe to call from any thread, because the drawable is set on the UI thread.
     */
    public void setDashboardBackground(final Bitmap bitmap) {
        getActivity().runOnUiThread(() -> container.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(),
                bitmap)));
    }

    public void showWidgetSettings(GaugeBase gauge) {
        // all new widgets must be added to the page
        DashboardController dashboard = getDashboard();
        if (dashboard != null) {
            // Adds the widget to the page at the pager's current index in getPages(), then opens
            // the settings dialog tagged as a new widget.
            DashboardPage page = dashboard
                    .getPages()
                    .get(dashboardView.getCurrentPage());
            page.addComponent(gauge);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            DialogFragment newFragment = WidgetSettingsFragment.newInstance(gauge);
            newFragment.show(fragmentManager, "fragment_widget_settings_new");
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item == null) {
            return false;
        }
        int id = item.getItemId();
        DashboardController dashboard = getDashboard();

        if (dashboard == null) {
            return false;
        }
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (id == R.id.menu_edit) {
            GaugeBase gauge = dashboard.getSelectedComponent();
            if (gauge != null) {
                DialogFragment newFragment = WidgetSettingsFragment.newInstance(gauge);
                newFragment.show(fragmentManager, "fragment_widget_settings_existing");
            }
        } else if (id == R.id.menu_textpositions) {
            // State 1 is set before the new mode starts. When the old mode is destroyed, editing
            // therefore stays on, and the new mode shows the text-position menu.
            actionModeState = 1;
            ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            dashboard.getSelectedComponent().setFocused(true);
        } else if (id == R.id.menu_raise) {
            // Raise and delete use the controller's current page and return early when it has
            // none.
            DashboardPage page = dashboard.getCurrentPage();
            if (page == null) return false;
            page.bringToFront(dashboard.getSelectedComponent());
        } else if (id == R.id.menu_options) {
            // Uses the page at the pager's index in getPages(). With this fragment as target, the
            // dialog can reach it through getTargetFragment.
            PageSettingsDialog dialog = PageSettingsDialog.newInstance(dashboard,
                    dashboard.getPages().get(dashboardView.getCurrentPage()));
            dialog.setTargetFragment(this, 0);
            dialog.show(fragmentManager,
                    "fragment_background_settings_chooser");
        } else if (id == R.id.menu_add) {

            NewComponentDialog chooserDialog = new NewComponentDialog();
            chooserDialog.setTargetFragment(this, 0);
            chooserDialog
                    .show(fragmentManager,
                            "fragment_widget_add");
        } else if (id == R.id.menu_delete) {
            DashboardPage page = dashboard.getCurrentPage();
            if (page == null) return false;
            page.removeComponent(dashboard.getSelectedComponent());
            // Clears the selection so later actions do not act on the removed widget.
            dashboard.setSelectedComponent(null);

        } else if (id == R.id.menu_rotation) {

            GaugeBase widget = dashboard.getSelectedComponent();
            widget.rotate90();

        } else if (id == R.id.menu_duplicate) {
            if (dashboard.getSelectedComponent() != null) {
                // Clones the selected widget for ComponentContext.INSTANCE, adds the copy to the
                // current page and selects it. A second duplicate therefore copies the copy.
                ComponentContext currentContext = ComponentContext.INSTANCE;
                GaugeBase copy = dashboard.getSelectedComponent().cloneFor(currentContext);
                dashboard.getCurrentPage().addComponent(copy);
                dashboard.setSelectedComponent(copy);
            }
        } else if (id == R.id.menu_previous) {
            dashboard.getSelectedComponent().selectPreviousText();
        } else if (id == R.id.menu_next) {
            dashboard.getSelectedComponent().selectNextText();
        }


        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @SuppressLint("HandlerLeak")
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                FragmentActivity activity = getActivity();
                ((AppCompatActivity) activity).startSupportActionMode(DashboardFragment.this);
            }
        }
    }

}
