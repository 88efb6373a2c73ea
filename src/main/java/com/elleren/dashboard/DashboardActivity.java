/*
 * On first creation it puts a DashboardFragment in the content area. It starts the comm service on
 * the application executor and sets up the in-app billing helper. The options menu is refreshed
 * from OnlineStateManager and CommService each time it is prepared. Selecting an item toggles the
 * connection or logging, opens tune and log file pickers, or starts other screens. When the
 * activity is finishing, onDestroy posts an ActionEvent, and every destroy disposes the billing
 * helper.
 */
package com.elleren.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.activity.AboutActivity;
import com.elleren.activity.AppSettingsActivity;
import com.elleren.activity.ElleRenFragmentActivityBase;
import com.elleren.activity.StatusPageActivity;
import com.elleren.dialog2.HelpDialogFragment;
import com.elleren.burst.SerialConnection;
import com.elleren.burst.UsbConnectionManager;
import com.elleren.comms.service.CommService;
import com.elleren.comms.service.OnlineStateManager;
import com.elleren.io.IntentRequest;
import com.elleren.activity.FilePickerFragment;
import com.elleren.activity.LogViewerActivity;
import com.elleren.dialog.SaveTuneDialog;
import com.elleren.event.ActionEvent;
import com.elleren.event.EventBus;
import com.elleren.project.persisted.Project;
import com.elleren.sensor.SensorLocationTracker;
import com.elleren.tuningui.TuningActivity;
import com.example.android.trivialdrivesample.util.IabHelper;

import java.io.File;

/**
 * The main screen: shows the project's dashboards in DashboardFragment and offers the main
 * options menu. It also owns the Pro upgrade purchase.
 */
public class DashboardActivity extends ElleRenFragmentActivityBase implements HelpDialogFragment.HelpDialogCallback {

    /**
     * The product id passed to the purchase flow.
     */
    private static final String PRO_UPGRADE_SKU = "elleren_pro";
    /**
     * The request code used for the purchase flow's activity result.
     */
    private static final int PRO_UPGRADE_REQUEST_CODE = 10001;

    /**
     * Created and set up in onCreate and disposed in onDestroy; startProUpgrade uses it in
     * between.
     */
    private IabHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the existing fragment, so adding one
        // again would create a duplicate.
        if (savedInstanceState == null) {
            // Arguments without KEY_TABLE_ID: the fragment loads the whole dashboard set.
            DashboardFragment fragment = new DashboardFragment();
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }

        // The service holds the ECU link and the data log.
        ElleRenApplication.getExecutor().execute(new StartCommServiceTask(this));

        billingHelper = new IabHelper(this);
        // Setup runs with EmptyDashboardCallback.instance as its listener.
        billingHelper.startSetup(EmptyDashboardCallback.instance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells once that the demonstration project was created.
        ElleRenApplication.getProjectManager().flushDemoEvent();
        // Reapplied on every resume, so display changes made on other screens take effect on
        // return.
        TuningActivity.applyDisplaySettings(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // As on the tuning screen: the phone's sensors stop unless the service is logging.
        if (CommService.getInstance() == null || !CommService.getInstance().isLogging()) {
            SensorLocationTracker.INSTANCE.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates leaving the screen from a recreation such as rotation.
        if (isFinishing()) {
            // Leaving the app: a pending auto-save is done now.
            EventBus.INSTANCE.post(new ActionEvent(this));
        }
        // The helper is disposed on every destroy, including recreations, because onCreate makes a
        // new one.
        billingHelper.dispose();
    }

    public void startProUpgrade() {
        // The purchase result is delivered to a DashboardActivityHolder wrapping this activity.
        billingHelper.launchPurchaseFlow(this, PRO_UPGRADE_SKU, PRO_UPGRADE_REQUEST_CODE, new DashboardActivityHolder(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        OnlineStateManager stateManager = OnlineStateManager.INSTANCE;
        MenuItem itemCn = menu.findItem(R.id.connect);
        // Connecting is checked first, so an attempt still in progress offers a cancel rather than
        // a disconnect.
        if (stateManager.isConnecting()) {
            itemCn.setTitle(R.string.cancel_connection);
        } else if (stateManager.isConnected()) {
            itemCn.setTitle(R.string.disconnect);
        } else {
            itemCn.setTitle(R.string.connect);
        }

        CommService commService = CommService.getInstance();
        MenuItem itemDL = menu.findItem(R.id.datalogging);
        itemDL.setTitle(commService != null && commService.isLogging() ? R.string.stop_logging : R.string.start_logging);
        // Logging can be toggled only when the service exists and the link is connected.
        itemDL.setEnabled(commService != null && stateManager.isConnected());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.connect) {
            OnlineStateManager stateManager = OnlineStateManager.INSTANCE;
            // One item covers both states: while connecting or connected, choosing it disconnects,
            // which also cancels an attempt in progress.
            if (stateManager.isConnecting() || stateManager.isConnected()) {
                stateManager.disconnect();
            } else {
                // A connection that needs something first (Bluetooth on, a device picked) asks
                // for it; connect is chosen again once it is there.
                SerialConnection connection = UsbConnectionManager.INSTANCE.getConnection();
                IntentRequest request = connection != null ? connection.checkRequirements(this) : null;
                if (request != null) {
                    // The request's own code is used, so its answer arrives in onActivityResult
                    // with that code.
                    startActivityForResult(request.getIntent(), request.getRequestCode());
                } else {
                    stateManager.connect();
                }
            }
            return true;
        } else if (itemId == R.id.datalogging) {
            CommService commService = CommService.getInstance();
            // Without a running service the choice does nothing.
            if (commService != null) {
                if (commService.isLogging()) {
                    commService.stopLogging();
                } else {
                    commService.startLogging();
                }
            }
            return true;
        }

        if (itemId == R.id.load_tune) {
            // A tune from the project's tunes folder, .msq only; it loads once confirmed.
            Project project = ElleRenApplication.getCurrentProject();
            // The folder is created so the picker has a base directory to open on first use.
            project.getTunesDirectory().mkdirs();
            FilePickerFragment.FilePickerOptions options = new FilePickerFragment.FilePickerOptions()
                    .setBaseDir(project.getTunesDirectory().getAbsolutePath())
                    .setTitle(getString(R.string.load_tune))
                    .setFilter(".msq");
            // The picked path is handed to sendSaveRequest of the project's tune manager.
            FilePickerFragment.newInstance(options, project.getTuneManager()::sendSaveRequest)
                    .show(getSupportFragmentManager(), "load_tune");
            return true;
        }
        if (itemId == R.id.viewlogs) {
            // A binary log of the project's logs folder, played back by the log viewer.
            Project project = ElleRenApplication.getCurrentProject();
            FilePickerFragment.FilePickerOptions options = new FilePickerFragment.FilePickerOptions()
                    .setBaseDir(project.getLogDirectory().getAbsolutePath())
                    .setTitle(getString(R.string.view_logs))
                    .setFilter(".mdl");
            // Only the file name, not the full path, is passed to the log viewer under
            // logFileName.
            FilePickerFragment.newInstance(options, path -> startActivity(new Intent(this, LogViewerActivity.class)
                    .putExtra("logFileName", new File(path).getName())))
                    .show(getSupportFragmentManager(), "view_logs");
            return true;
        }
        if (itemId == R.id.save_tune) {
            new SaveTuneDialog().show(getSupportFragmentManager(), "save_tune");
            return true;
        }
        if (itemId == R.id.app_settings) {
            startActivity(new Intent(this, AppSettingsActivity.class));
            return true;
        }
        // The status and alert items both open the status page.
        if (itemId == R.id.status || itemId == R.id.alert) {
            startActivity(new Intent(this, StatusPageActivity.class));
            return true;
        }
        if (itemId == R.id.tuning) {
            startActivity(new Intent(this, com.elleren.tuningui.TuningActivity.class));
            return true;
        }
        if (itemId == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        // Items not handled above go to the base activity.
        return super.onOptionsItemSelected(item);
    }
}
