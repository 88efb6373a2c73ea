/*
 * Hosts a dashboard of several pages, shown by shifting the left margin of one wide
 * DashboardLayout. It binds to CommService for connecting and logging, and routes touches to the
 * current DashboardState. onCreate builds views, receivers and the service binding;
 * onWindowFocusChanged measures the screen once, and applyLayout then sizes the layout and loads
 * widgets through DashboardGridManager. Widgets are edited in an action mode whose menu follows
 * actionModeState, with an idle timer on idleHandler and a fading grid overlay. A menu choice that
 * first needs another activity is stored and run again from onActivityResult.
 */
package com.elleren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elleren.AppSettings;
import com.elleren.AppState;
import com.elleren.R;
import com.elleren.TuneOperation;
import com.elleren.TuneTask;
import com.elleren.comms.ConnectionStatus;
import com.elleren.comms.ConnectionStatusListener;
import com.elleren.connection.ActivityLauncher;
import com.elleren.connection.ActivityRequest;
import com.elleren.connection.ConfigRepository;
import com.elleren.dashboard.DashBackground;
import com.elleren.dashboard.DashElement;
import com.elleren.dashboard.DashSnapGridView;
import com.elleren.dashboard.DashboardGridManager;
import com.elleren.dashboard.DashboardLayout;
import com.elleren.dashboard.DashboardTouchNotifier;
import com.elleren.dashboard.PageIndicatorCirclesView;
import com.elleren.files.DropboxHelper;
import com.elleren.files.FileType;
import com.elleren.files.SvgIcons;
import com.elleren.fragment.AddWidgetDialog;
import com.elleren.fragment.WidgetSettingsDialog;
import com.elleren.service.CommService;
import com.elleren.tune.TuneFile;
import com.elleren.tune.TuneParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The dashboard UI is built using a DashboardLayout view, which is scrolled horizontally
 * between several pages by adjusting its margins.
 *
 * Some setup tasks must be executed after onWindowFocusChanged() is called, once the
 * display size is known. The layout itself is then applied in applyLayout().
 *
 * Widgets are added, edited, rotated and removed through an action mode, with the
 * dragOverlay grid shown while editing.
 */
public class DashboardActivity extends ElleRenFragmentActivityBase implements ActionMode.Callback,
        DashboardTouchNotifier, ConnectionStatusListener {
    /**
     * Places, rotates, removes and re-lays out widgets inside dashLayout; it is built in onCreate
     * and released in onDestroy.
     */
    DashboardGridManager gridManager;
    DashboardLayout dashLayout;
    /**
     * Snap grid drawn over the dashboard while editing; it is hidden in applyLayout and faded in
     * and out by animateOverlay.
     */
    DashSnapGridView dragOverlay;
    ImageView dashLayoutImage;

    /**
     * Id returned by gridManager.addWidget in openWidgetSettingsAt, passed to the settings dialog
     * as "widgetid".
     */
    int newWidgetId;
    /**
     * Set to the action bar height in pixels on the first measurement, then passed to the grid
     * manager in dp, rounded up.
     */
    int gridHeight;
    /**
     * Zero-based index of the visible page; applyLayout and slidePage set dashLayout's left margin
     * to -selectedPage * screenWidth.
     */
    int selectedPage;
    /**
     * Widget the edit actions work on; it is saved by view id across recreation and replaced by
     * the view that layoutWidget returns.
     */
    DashElement selectedComponent;

    ActionMode actionMode;
    /**
     * 0 shows only the add action and 1 shows delete and edit; onPrepareActionMode reads it after
     * switchToAddActions or switchToEditActions invalidates the mode.
     */
    int actionModeState;
    TextView pollRateView;
    ImageView connectionIconView;
    ImageView loggingIconView;
    PageIndicatorCirclesView pageIndicator;

    /**
     * Result of bindService, so onDestroy unbinds only a connection that was actually made.
     */
    private boolean serviceBound = false;
    /**
     * Null until CommServiceConnection sets it, so most uses below first check it against null.
     */
    CommService commService;
    /**
     * Set when a new widget's settings dialog opens, so the next onLocationPicked moves to the
     * location-picking state rather than restarting the idle timer.
     */
    private boolean awaitingLocation = false; //User flow state variable
    /**
     * Menu item to run again once pendingRequest's activity returns; see onActivityResult.
     */
    private MenuItem pendingMenuItem;
    private ActivityRequest pendingRequest;

    public GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    /**
     * Cleared when the startup dialog is shown, which stops onResume from connecting
     * automatically.
     */
    boolean autoConnectAllowed = true;
    /**
     * Keeps showCommsProblemDialog to one dialog for each activity instance.
     */
    boolean commsAlertShown = false;
    boolean widgetSelectionPending = false;
    boolean slideToPrevious; //True when the last page slide went to the previous page
    /**
     * Guards the one-time measurement in onWindowFocusChanged, because focus can be gained many
     * times.
     */
    private boolean sizeMeasured; //Set once the screen size has been measured

    //Screen and drawing attributes
    int screenWidth;
    /**
     * Height of the content frame, set on the first focus; until then it is zero.
     */
    private int screenHeight;
    /**
     * Full display height in pixels, worked out in onCreate and used to find the space below the
     * dash layout.
     */
    private int displayHeight;
    private int dashboardHeight; //action bar height plus the space below the dash layout
    /**
     * Static, so every instance shares the value last read from the grid_interval dimension
     * resource.
     */
    static int gridInterval; // grid interval in pixels
    int gridRemainder; //action bar height modulo the grid interval
    /**
     * Fixes the page indicator's circle count, the width of dashLayout in applyLayout and the last
     * page slidePage can reach.
     */
    int pageCount = 3; //initialize to 3 pages

    /**
     * Pixels per dp, used to turn screen and grid sizes into dp before they go to the grid
     * manager.
     */
    float density = 1.0f;
    float touchStartX;
    float touchStartY;
    float touchLastX;
    float touchLastY;

    int screenOriginX;
    int screenOriginY;
    /**
     * Moves 30 pixels on each slide: -30 going forward and +30 going back, so it tracks the
     * background image's shift.
     */
    int pageOffset = 0; //Horizontal offset of the background image
    private int rotation = 0; //screen rotation

    Handler messageHandler;
    Handler pollHandler = new PollHandler(this);
    /**
     * Posting message 0 here with a delay is the idle timeout; startIdleTimer, cancelIdleTimer and
     * onDestroyActionMode all remove pending message 0 first, so at most one timeout is queued by
     * them.
     */
    private Handler idleHandler = new IdleHandler(this); //Idle timeout, ie time spent in the action mode without input

    /**
     * Current state of the touch state machine; notifyDownTouch and notifyLongPress pass events to
     * it.
     */
    DashboardState dashState;


    /**
     * Guards showOverlay and hideOverlay so each fade runs only on a real change.
     */
    boolean overlayShown;

    View.OnTouchListener dashTouchListener = new DashTouchListener(this);

    private ServiceConnection commServiceConnection = new CommServiceConnection(this);

    private BroadcastReceiver fileLoadedReceiver = new FileLoadedReceiver(this);
    private BroadcastReceiver sendLogsReceiver = new SendLogsReceiver(this);

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The startup check may show a dialog first, and while it is shown automatic connection is
        // blocked for this instance.
        super.onCreate(savedInstanceState);

        StartupCheck startupCheck = new StartupCheck(this);
        if (startupCheck.shouldShow()) {
            autoConnectAllowed = false;
            startupCheck.createDialog().show();
        }

        // Convert the dp value to pixels and keep it at the class scope
        // for calculating view offsets made relative to the grid.

        gridInterval = (int) getResources().getDimension(R.dimen.grid_interval);

        // Its rotation is read further down and given to the grid manager.
        Display display = getWindowManager().getDefaultDisplay();

        //For consistency with settings and dash sizing pages, use the concept of total screen size including window decorations
        Display d = getWindowManager().getDefaultDisplay();
        // These locals hide the fields of the same names; the fields are set later from the
        // content frame in onWindowFocusChanged.
        int screenWidth = 0;
        int screenHeight = 0;
        displayHeight = 0;

        // Raw size is read through reflection; if that fails, displayHeight comes from getSize, or
        // from getWidth and getHeight when getSize is missing, and the locals stay 0.
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            screenWidth  = (Integer) mGetRawW.invoke(d);
            screenHeight = (Integer) mGetRawH.invoke(d);
        } catch (Exception e) {
            Point size = new Point();
            try{
                d.getSize(size);
            } catch (NoSuchMethodError err){
                size.x = d.getWidth();
                size.y = d.getHeight();
            }
            displayHeight = size.y;
        }
        // Still 0 only when the reflection worked; the raw pair is then matched to orientation,
        // taking the larger side in portrait and the smaller in landscape, so 1080 by 1920 gives
        // 1920 in portrait and 1080 in landscape.
        if (displayHeight == 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (screenWidth>screenHeight) {
                    displayHeight = screenWidth;
                } else {
                    displayHeight = screenHeight;
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (screenWidth<screenHeight) {
                    displayHeight = screenWidth;
                } else {
                    displayHeight = screenHeight;
                }
            } else {
                displayHeight = screenHeight;
            }
        }

        setContentView(R.layout.dashboard_layout);
        dashLayout = (DashboardLayout) findViewById(R.id.dashLayout);
        // The overlay's id is dragdrog_overlay in the layout resource; the name must match as
        // written.
        dragOverlay = (DashSnapGridView) findViewById(R.id.dragdrog_overlay);

        // Lets widgets draw outside the layout's own bounds, which matters while they are dragged
        // or animated.
        dashLayout.setClipChildren(false);

        gridManager = new DashboardGridManager(dashLayout);

        pageIndicator = (PageIndicatorCirclesView) findViewById(R.id.pageIndicator);
        pageIndicator.setPageCount(pageCount);

        // The gesture and scale detectors hand their events to listener objects that get this
        // activity.
        gestureDetector = new GestureDetector(AppState.getContext(), new DashGestureListener(this));
        scaleDetector = new ScaleGestureDetector(this, new DashScaleListener(this));

        // Both receivers are unregistered in onDestroy; the file-loaded one listens for the INI
        // file loaded broadcast.
        registerReceiver(fileLoadedReceiver, new IntentFilter("com.elleren.ACTION_INI_FILE_LOADED"));
        registerReceiver(sendLogsReceiver, new IntentFilter("com.elleren.SEND_LOGS"));

        // Cache the current rotation of the screen and pass it to the grid manager
        rotation = display.getRotation();
        gridManager.setRotation(this.rotation);

        // Save our display density for use later
        density = getResources().getDisplayMetrics().density;
        overlayShown = false;

        dashLayout.setBackgroundDrawable(DashBackground.createDrawable());

        // BIND_AUTO_CREATE creates the service if needed; commService stays null until the
        // connection callback runs.
        serviceBound = bindService(new Intent(this, CommService.class), commServiceConnection, Context.BIND_AUTO_CREATE);

        this.pollRateView = (TextView) findViewById(R.id.pollRate);

        // The state is entered at once, and enter() runs before the static DashboardState.activity
        // is assigned on the next lines.
        toState(DashboardState.IDLE);

        DashboardState.activity = this;
        sizeMeasured = false;
        selectedPage = 0;

        // Shows the connection and logging icons in the custom action bar view and fixes the title
        // container to 110 dp.
        View action_view = actionBar.getCustomView();
        View connectionIcons = action_view.findViewById(R.id.dash_status_icons);
        connectionIcons.setVisibility(View.VISIBLE);

        //dpsToPixels == * by density
        int width170dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        titleContainer.getLayoutParams().width = width170dp;

        connectionIconView = (ImageView) action_view.findViewById(R.id.actionbar_connection_icon);
        loggingIconView = (ImageView) action_view.findViewById(R.id.actionbar_logging_icon);

        // Logging starts as off here; connection status updates change it later through
        // ConnectionStatusUpdater.
        loggingIconView.setImageDrawable(SvgIcons.getDrawable("datalogging_off.svg"));

        // Paired with removeListener in onDestroy so the data logger holds no reference once the
        // activity is gone.
        AppState.getDataLogger().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the touch listener stops the layout from calling into an activity that is being
        // destroyed.
        if(dashLayout!=null){
            dashLayout.setOnTouchListener(null);
        }

        Log.d("DashboardActivity", "onDestroy(). isFinishing() returns "+(isFinishing() ? "true" : "false"));

        // When not finishing, starting the service keeps it alive after the unbind below; when
        // finishing it is stopped only if it is not logging, and if commService is null neither
        // call is made.
        if (!isFinishing()) {
            // Not finishing, so keep the service running
            startService( new Intent(this, CommService.class) );
        } else if (commService != null && !commService.isLogging()) {
            stopService(new Intent(this, CommService.class));
        }

        // Detaches the service's state handler before unbinding, so the service stops sending
        // state to this instance.
        CommService.clearStateHandler();
        if (commServiceConnection != null && serviceBound) {
            unbindService(commServiceConnection);
            serviceBound = false;
        }

        unregisterReceiver(sendLogsReceiver);
        unregisterReceiver(fileLoadedReceiver);

        if (gridManager != null) {
            gridManager.release();
        }

        AppState.getDataLogger().removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DashboardActivity", "onPause(). isFinishing() returns "+(isFinishing() ? "true" : "false"));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the page kept in selectedPage, which may have been restored from saved state.
        pageIndicator.setSelectedPage(selectedPage);

        //Check preference and force orientation.
        String desiredOrientation = AppSettings.getString(R.string.prefkey_dashboard_orientation);

        // Each forced value maps to a fixed orientation and any other stored value to the sensor;
        // a null preference leaves the requested orientation as it is.
        if (desiredOrientation != null) {
            if (desiredOrientation.equals("FORCE_LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (desiredOrientation.equals("FORCE_PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (desiredOrientation.equals("FORCE_REVERSE_LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (desiredOrientation.equals("FORCE_REVERSE_PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // Keeps the screen awake only while the content view is shown, as the preference asks.
        boolean preventSleep = AppSettings.getBoolean(R.string.prefkey_prevent_sleep_mode);
        View content = findViewById(android.R.id.content);
        content.setKeepScreenOn(preventSleep);

        // Check if we have a valid ECU configuration to connect to
        boolean ecuConfigAvailable = ConfigRepository.INSTANCE.isConfigured();

        boolean autoConnSelected = AppSettings.getBoolean(R.string.prefkey_auto_connect_is_selected);

        boolean preconnected = false;
        boolean connected = false;
        if (commService != null) {
            preconnected = commService.isConnecting();
            connected = commService.isConnected();
        }
        // Connects only when the startup dialog did not block it, an ECU configuration exists,
        // auto-connect is selected, the service is bound and no connection is open or opening.
        if (autoConnectAllowed && ecuConfigAvailable && autoConnSelected
                && commService != null && !preconnected && !connected) {
            requestConnect();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Use a 32-bit window format.
        Window win = getWindow();
        // RGBA_8888 gives the window 8 bits for each channel, including alpha.
        win.setFormat(PixelFormat.RGBA_8888);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Focus arrives only after the views are laid out, so the frame and layout sizes read here
        // are real.
        if (hasFocus) {

            boolean isConnected = false;
            if (!sizeMeasured) {
                // Sanity check, only do this once.
                sizeMeasured = true;

                FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
                screenHeight = frame.getHeight();
                screenWidth= frame.getWidth();
                gridManager.setScreenSize(screenWidth, screenHeight);
                dragOverlay.setScreenWidth(screenWidth);
                dragOverlay.setTopOffset(actionBar.getHeight());
                // The action bar height sets where the grid starts, and the overlay's top offset
                // matches it.
                gridHeight = this.actionBar.getHeight();

                // need absolute coordinates on the screen
                int[] dashLayoutCoords = new int[2];
                // Absolute screen position of dashLayout, kept as the origin for touch
                // coordinates.
                dashLayout.getLocationOnScreen(dashLayoutCoords);
                screenOriginX = dashLayoutCoords[0];
                screenOriginY = dashLayoutCoords[1];

                // Space between the bottom of the dash layout and the bottom of the display
                int bottomDif = displayHeight - dashLayout.getMeasuredHeight();
                if (bottomDif < 0) {
                    bottomDif = 0;
                }

                // With a 168 pixel action bar and 120 below, dashboardHeight is 288 and each
                // vertical offset is 144.
                dashboardHeight = gridHeight + (bottomDif);

                dragOverlay.setVerticalOffset(dashboardHeight / 2);
                // Example: 168 % 40 is 8, the part of the action bar height left over past a whole
                // grid step.
                gridRemainder = gridHeight % gridInterval;
                gridManager.setVerticalOffset(dashboardHeight / 2);

                // Only read during the first measurement; on later focus gains isConnected stays
                // false.
                isConnected = AppState.isConnected();
            }

            boolean resetDefault = AppSettings.getBoolean(R.string.prefkey_reset_dash_to_default);

            // The layout is built only when connected at first measurement or when the
            // reset-to-default preference is set.
            if(isConnected || resetDefault){
                applyLayout();
            }
        }
    }

    // Save selected page / component across recreation.
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The selected widget is stored by view id, so it can be found again among the recreated
        // views.
        super.onSaveInstanceState(savedState);
        if (selectedComponent != null) {
            savedState.putInt("currentlySelectedComponent", ((View) selectedComponent).getId());
        }
        savedState.putInt("selectedPage", selectedPage);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The id is looked up again in the new view tree; selectedPage takes effect when
            // onResume and applyLayout use it.
            selectedComponent = ((DashElement) findViewById(savedInstanceState.getInt("currentlySelectedComponent")));
            selectedPage = savedInstanceState.getInt("selectedPage");
        }
    }
    /**
     * Needs the sizes measured in onWindowFocusChanged, since every dimension below comes from
     * them.
     */
    final void applyLayout() {
        // The grid manager works in dp, so the pixel sizes are divided by density, for example
        // 1080 pixels at density 3 gives 360.
        int width = (int) (screenWidth / density);
        int height = (int) (screenHeight / density);

        ((FrameLayout.LayoutParams) dragOverlay.getLayoutParams()).setMargins(0, actionBar.getHeight(), 0, 0);
        dragOverlay.setVisibility(View.GONE);
        dragOverlay.requestLayout();
        dragOverlay.setGridInterval(gridInterval);

        dashLayoutImage = (ImageView) findViewById(R.id.dashLayoutImage);

        dashLayout.setTouchNotifier(this);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams((pageCount + 1) * screenWidth, screenHeight * 2);
        // A negative left margin brings the selected page into view, for example page 2 on a 1080
        // pixel screen gives -2160.
        layoutParams.setMargins((-selectedPage * screenWidth), 0, 0, 0);
        dashLayout.setLayoutParams(layoutParams);

        // The touch listener is attached only now, after the layout has a size and a touch
        // notifier.
        dashLayout.setOnTouchListener(dashTouchListener);

        // Sizes go in dp; the grid height is rounded up, while dashboardHeight stays in pixels.
        gridManager.loadLayout(AppState.getInstance().getCurrentDefinition(), this, width, height,
                (int) Math.ceil(gridHeight / density), dashboardHeight, (gridInterval / density));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu.
        getSupportMenuInflater().inflate(R.menu.option_menu, menu);

        // The alert item is shown and enabled only while the data logger has an alert.
        MenuItem menuAlertItem = menu.findItem(R.id.alert);
        if (menuAlertItem != null) {
            menuAlertItem.setEnabled(AppState.getDataLogger().isAlertAvailable());
            menuAlertItem.setVisible(AppState.getDataLogger().isAlertAvailable());
        }

        // The logging item reads stop or start from the service's state and works only while
        // connected; with no service bound it reads start and is disabled.
        MenuItem itemDL = menu.findItem(R.id.datalogging);
        if (commService != null && commService.isLogging()) {
            itemDL.setTitle(R.string.stop_logging);
        } else {
            itemDL.setTitle(R.string.start_logging);
        }
        itemDL.setEnabled(commService != null && commService.isConnected());

        // Update the title of the connect menu item as required.
        MenuItem itemCn = menu.findItem(R.id.connect);
        // The connect item offers cancel while connecting, disconnect while connected, and connect
        // otherwise.
        if (commService != null && (commService.isConnecting() || commService.isConnected())) {
            if (commService.isConnecting()) {
                itemCn.setTitle(R.string.cancel_connection);
            } else {
                itemCn.setTitle(R.string.disconnect);
            }
        } else {
            itemCn.setTitle(R.string.connect);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.connect) {
            // When the launcher gives a request, its activity must run first and this item is kept
            // so onActivityResult can run it again; with no request the action runs now.
            ActivityLauncher launcher = ConfigRepository.INSTANCE.getActivityLauncher();
            if (launcher != null) {
                ActivityRequest request = launcher.createRequest(this);
                if (request != null){
                    if (item!= null) {
                        pendingMenuItem = item;
                    }
                    pendingRequest = request;
                    startActivityForResult(request.getIntent(), request.getRequestCode());
                } else {
                    pendingMenuItem = null;
                    pendingRequest = null;
                    if (commService != null && (commService.isConnecting() || commService.isConnected())) {
                        // Message 4 goes to messageHandler when a connection is open or opening;
                        // otherwise a connect request is posted.
                        Message stopMessage = Message.obtain();
                        stopMessage.what = 4;
                        messageHandler.sendMessage(stopMessage);
                    } else if (commService != null) {
                        requestConnect();
                    }
                }
            }
            return true;
        } else if (itemId == R.id.datalogging) {

            // Starting the service before logging keeps it running after unbind, and onDestroy
            // does not stop a service that is logging.
            if (commService.isLogging()) {
                commService.stopLogging();
                stopService(new Intent(this, CommService.class));
            } else {
                startService(new Intent(this, CommService.class));
                commService.startLogging();
                requestLogStart();
            }
            return true;

        } else if (itemId == R.id.ecu_settings) {
            startActivity(new Intent(this, ECUSettingsActivity.class));
            return true;

        } else if (itemId == R.id.app_settings) {
            startActivity(new Intent(this, AppSettingsActivity.class));
            return true;

        } else if (itemId == R.id.tuning) {
            startActivity(new Intent(this, TuningMenuActivity.class));
            return true;

        } else if (itemId == R.id.viewlogs) {
            startActivity(new Intent(this, LogFileListActivity.class));
            return true;

        } else if (itemId == R.id.status || itemId == R.id.alert) {
            startActivity(new Intent(this, StatusPageActivity.class));
            return true;

        } else if (itemId == R.id.load_tune) {
            Intent tunePickerIntent;
            // When Dropbox is linked the Dropbox picker opens at its tune folder, otherwise the
            // local picker opens at the tune directory.
            boolean is_db_installed = DropboxHelper.INSTANCE.isDropboxLinked();
            if (is_db_installed) {
                // use a filepicker that wraps the dropbox capabilities in
                // a filepicker style interface.
                tunePickerIntent = new Intent(this, DBFilePickerActivity.class);
                tunePickerIntent.putExtra("file_path", DropboxHelper.getDropboxPath(FileType.MSQ));
            } else {
                tunePickerIntent = new Intent(this, FilePickerActivity.class);
                tunePickerIntent.putExtra("file_path", DropboxHelper.getTuneDirectory().getAbsolutePath());
            }
            tunePickerIntent.putExtra("File picker", "Select a tune file (.msq)");
            // The picker is held to that folder and shows only .msq files.
            tunePickerIntent.putExtra("lock_in_folder", true);
            ArrayList<String> extensions = new ArrayList<String>();
            extensions.add(".msq");
            tunePickerIntent.putExtra("accepted_file_extensions", extensions);
            // Request code 2 ties the picked path back to the tune-loading case in
            // onActivityResult.
            startActivityForResult(tunePickerIntent, 2);
            return true;

        } else if (itemId == R.id.save_tune) {
            // The tune is saved through the bound service; the empty string is the only argument
            // the task gets.
            new TuneTask(this, TuneOperation.SAVE, commService).execute("");
            return true;
        } else if (itemId == R.id.about) {

            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        // Unknown option
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2 with RESULT_OK and a file_path extra loads a tune; other results
        // fall through to the pending-request check.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 2:
                    if(intent.hasExtra("file_path")) {
                        String path = intent.getStringExtra("file_path");

                        try {
                            //If tune signature and connection signature match
                            InputStream inputStream = DropboxHelper.INSTANCE.openFile(FileType.MSQ, path);

                            TuneFile tuneFile = new TuneFile(null, this, path);
                            TuneParser tuneParser = new TuneParser();
                            String tuneSignature = tuneParser.readSignature(inputStream, path);
                            String connectionSignature = AppState.getConnection().getSignature();

                            // If the signatures differ, a yes/no dialog shows both and the
                            // listener decides whether to load; if they match the tune loads at
                            // once.
                            if (!tuneSignature.equals(connectionSignature)) {
                                TuneMismatchListener mismatchListener = new TuneMismatchListener(this, tuneFile);
                                AlertDialog.Builder sureToResetDialog = new AlertDialog.Builder(this);
                                sureToResetDialog.setMessage(String.format(getResources().getString(R.string.tune_signature_mismatch), tuneSignature, connectionSignature));
                                sureToResetDialog.setPositiveButton(R.string.yes, mismatchListener);
                                sureToResetDialog.setNegativeButton(R.string.no, mismatchListener);
                                sureToResetDialog.show();
                            } else {
                                loadTune(tuneFile);
                            }
                        } catch (FileNotFoundException e){
                            e.printStackTrace();
                            Toast.makeText(this, "Unable to open " + path, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs whatever the result code; if the launcher then returns no request, the replay
        // clears both pending fields, otherwise it stores a new request.
        if(pendingRequest!=null
                && pendingRequest.getRequestCode()==requestCode
                && pendingMenuItem != null){
            //Repeat the menu action that had to wait for the requested activity
            onOptionsItemSelected(pendingMenuItem);
        }
    }

    /**
     * Static entry point for the mismatch listener once the user has confirmed loading.
     */
    static void loadConfirmedTune(DashboardActivity activity, TuneFile tuneFile) {
        activity.loadTune(tuneFile);
    }

    private void loadTune(TuneFile tuneFile) {
        // The load runs in a TuneTask given the file's path and the bound service.
        new TuneTask(this, TuneOperation.LOAD, this.commService).execute(tuneFile.getPath());
    }

    // Shows the communication problems dialog once.
    static void showCommsProblemDialog(DashboardActivity activity, Context context) {
        // The flag is set before the dialog is built, so later calls on this instance do nothing.
        if (!activity.commsAlertShown) {
            activity.commsAlertShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.comms_problems).setTitle(R.string.app_name)
                    .setPositiveButton(R.string.bt_ok, new CommsProblemOkListener(activity, context))
                    .setNegativeButton(R.string.bt_cancel, new CommsProblemCancelListener(activity));
            builder.create().show();
        }
    }

    @Override
    public void onConnectionStatusChanged(ConnectionStatus status) {
        // Status can arrive off the main thread, so the update is posted to the UI thread.
        runOnUiThread(new ConnectionStatusUpdater(this, status));
    }

    @Override
    public void onNotifyPollRateUpdate() {}

    /**
     * Posts message 2 to messageHandler after the service has started logging.
     */
    final void requestLogStart() {
        Message message = Message.obtain();
        message.what = 2;
        messageHandler.sendMessage(message);
    }

    /**
     * Posts message 3; onResume and the connect menu item both connect through here.
     */
    final void requestConnect() {
        Message message = Message.obtain();
        message.what = 3;
        messageHandler.sendMessage(message);
    }

    static void showOverlay(DashboardActivity activity) {
        // Edit mode on dashLayout follows the overlay's visibility.
        if (!activity.overlayShown) {
            activity.overlayShown = true;
            activity.animateOverlay(true);
            activity.dashLayout.editMode = true;
        }
    }

    /**
     * Hiding the overlay also leaves edit mode and returns the state machine to IDLE.
     */
    static void hideOverlay(DashboardActivity activity) {
        if (activity.overlayShown) {
            activity.overlayShown = false;
            activity.animateOverlay(false);
            activity.dashLayout.editMode = false;
            activity.toState(DashboardState.IDLE);
        }
    }

    private void animateOverlay(boolean in) {
        AlphaAnimation aa;
        // Both directions fade over 300 ms; the listener on each animation gets this activity.
        if (!in) {
            // Not in, it's out.
            aa = new AlphaAnimation(1.0f, 0.0f);

            //1/3rd of a second for animation
            aa.setDuration(300);
            aa.setAnimationListener(new FadeOutListener(this));
            dragOverlay.startAnimation(aa);
        } else {
            // Not out, it's in  ;)
            aa = new AlphaAnimation(0.0f, 1.0f);

            //1/3rd of a second for animation
            aa.setDuration(300);
            aa.setAnimationListener(new FadeInListener(this));
            dragOverlay.startAnimation(aa);
        }
    }
    /**
     * Any pending timeout is removed first, so the 8 second timeout restarts instead of piling up.
     */
    final void startIdleTimer() {
        idleHandler.removeMessages(0);
        idleHandler.sendMessageDelayed(
                Message.obtain(idleHandler, 0, null), 8000);
    }
    final void cancelIdleTimer() {
        idleHandler.removeMessages(0);
    }

    static void startEditActionMode(DashboardActivity activity) {
        // The activity is its own callback, and the returned mode is kept so finishEditActionMode
        // and the switch methods can reach it.
        activity.actionMode = activity.startActionMode(activity);
    }

    static void finishEditActionMode(DashboardActivity activity) {
        if (activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }

    static void switchToAddActions(DashboardActivity activity) {
        // Invalidating only on a real change makes the mode run onPrepareActionMode again and swap
        // the visible actions.
        if (activity.actionModeState != 0) {
            activity.actionModeState = 0;
            if (activity.actionMode != null) {
                activity.actionMode.invalidate();
            }
        }
    }

    static void switchToEditActions(DashboardActivity activity) {
        if (activity.actionModeState != 1) {
            activity.actionModeState = 1;
            if (activity.actionMode != null) {
                activity.actionMode.invalidate();
            }
        }
    }

    //---------------------------------
    //  ActionMode.Callback methods		|
    //---------------------------------
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_dash_edit_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // menu_rotation is hidden in both states, and any other state value leaves the menu as it
        // was inflated.
        switch (this.actionModeState) {
            case 0:
                menu.findItem(R.id.menu_delete).setVisible(false);
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_add).setVisible(true);
                menu.findItem(R.id.menu_rotation).setVisible(false);
                break;
            case 1:
                menu.findItem(R.id.menu_delete).setVisible(true);
                menu.findItem(R.id.menu_edit).setVisible(true);
                menu.findItem(R.id.menu_add).setVisible(false);
                menu.findItem(R.id.menu_rotation).setVisible(false);
                break;
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Handle selected menu items here
        final int id = item.getItemId();

        // Delete removes the view from the layout and from the grid manager's records, clears the
        // overlay selection and restarts the idle timer.
        if (id == R.id.menu_delete) {
            if (selectedComponent != null) {
                startIdleTimer();
                dashLayout.removeView((View) selectedComponent);
                gridManager.removeWidget((View) selectedComponent);
                dragOverlay.clearSelection();
                return true;
            }
        } else if (id == R.id.menu_edit) {
            // Opening a dialog cancels the idle timer so the timeout cannot fire while the user
            // works in it.
            if (selectedComponent != null) {
                cancelIdleTimer();
                FragmentManager fm = getSupportFragmentManager();
                WidgetSettingsDialog dlg = new WidgetSettingsDialog();

                Bundle args = new Bundle();
                args.putInt("widgetid", ((View) selectedComponent).getId());
                dlg.setArguments(args);
                dlg.show(fm, "fragment_widget_settings_existing");
            }
        } else if (id == R.id.menu_add) {
            cancelIdleTimer();
            FragmentManager fm = getSupportFragmentManager();
            AddWidgetDialog addDlg = new AddWidgetDialog();
            addDlg.show(fm, "fragment_widget_add");
        } else if (id == R.id.menu_rotation) {
            if (selectedComponent != null) {
                // Example: a widget 200 wide and 100 high at margins 40 and 80 is highlighted from
                // 40,80 to 140,280, its rotated footprint.
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) ((View) selectedComponent).getLayoutParams();
                dragOverlay.clearHighlight();
                // Highlight the area with width and height swapped
                dragOverlay.setHighlight(l.leftMargin, l.topMargin,
                        l.leftMargin + ((View) selectedComponent).getHeight(),
                        l.topMargin + ((View) selectedComponent).getWidth());
                dragOverlay.snapHighlight();
                dragOverlay.invalidate();
                gridManager.rotateWidget((View) selectedComponent);
                // The re-laid-out view replaces selectedComponent so later actions use the current
                // view.
                selectedComponent = (DashElement) gridManager.layoutWidget(AppState.getInstance().getCurrentDefinition(),
                        (View) selectedComponent, this);
            }
        }

        // Every action except a delete with a selection returns false.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d("DashboardActivity", "onDestroyActionMode");
        // On closing, the idle message is posted after 250 ms instead of the full timeout.
        if (actionMode != null) {
            Log.d("DashboardActivity", "onDestroyActionMode notnull");
            idleHandler.removeMessages(0);
            idleHandler.sendMessageDelayed(
                    Message.obtain(idleHandler, 0, null), 250);
            actionMode = null;
        }
    }
    //-----------------------------------
    //  End of ActionMode.Callback methods
    //-----------------------------------

    /**
     * Slides the dashboard one page to the previous or next page.
     * Returns false when there is no page in that direction.
     */
    static boolean slidePage(DashboardActivity activity, boolean toPrevious) {
        // Going back from page 0 or forward from the last page returns false without changing
        // anything.
        int imageShift = 30;
        activity.slideToPrevious = toPrevious;
        if (toPrevious && activity.selectedPage > 0) {
            activity.selectedPage--;
            activity.pageIndicator.setSelectedPage(activity.selectedPage);
        } else {
            if (activity.selectedPage >= activity.pageCount - 1 || toPrevious) {
                return false;
            }
            activity.selectedPage++;
            activity.pageIndicator.setSelectedPage(activity.selectedPage);
        }
        // The new page slides in from one screen width away: from the left when going back and
        // from the right when going forward.
        int startX = activity.slideToPrevious ? -activity.screenWidth : activity.screenWidth;
        TranslateAnimation pageAnimation = new TranslateAnimation(startX, 0.0f, 0.0f, 0.0f);
        pageAnimation.setDuration(250);
        pageAnimation.setAnimationListener(new SlideAnimationListener(activity));
        float imageStartX = activity.pageOffset;
        int previousOffset = activity.pageOffset;
        int imageStep = activity.slideToPrevious ? 30 : -30;
        // The background image moves 30 pixels against the direction of travel, for example from 0
        // to -30 going from page 0 to page 1.
        TranslateAnimation imageAnimation = new TranslateAnimation(imageStartX, imageStep + previousOffset, 0.0f, 0.0f);
        activity.pageOffset += !activity.slideToPrevious ? -30 : imageShift;
        imageAnimation.setDuration(300);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.dashLayout.getLayoutParams();
        // The margin is set at once, and the 250 ms translation only animates the move.
        layoutParams.setMargins(-(activity.selectedPage * activity.screenWidth), 0, 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        activity.dashLayout.setLayoutParams(layoutParams);
        activity.dashLayout.startAnimation(pageAnimation);
        if (activity.dashLayoutImage != null) {
            activity.dashLayoutImage.startAnimation(imageAnimation);
        }
        // Holds the image at its end position once its 300 ms animation finishes.
        imageAnimation.setFillAfter(true);
        // Both the app state and the overlay are told the page changed.
        AppState.setPageChanged(true);
        activity.dragOverlay.setPageChanged(true);
        return true;
    }

    /**
     * Touch notifications from the dashboard children, passed on to the current state.
     */
    @Override
    public final boolean notifyDownTouch(View view, MotionEvent event) {
        Log.d("DashboardActivity", "touchevent: child has notified DashboardActivity of down touch event");
        dashState.onDownTouch(view, event);
        Log.d("DashboardActivity", "touchevent: returning false from notifyDownTouch, so child View may consume remaining events");
        // Returning false leaves the rest of the gesture to the child view.
        return false;
    }
    @Override
    public final boolean notifyLongPress(View view, MotionEvent event) {
        Log.d("DashboardActivity", "touchevent: child has notified DashboardActivity of LongPress event");
        dashState.onLongPress(view, event);
        return false;
    }

    /**
     * Changes to the new state and lets it set itself up.
     */
    public final void toState(DashboardState state) {
        Log.d("DashboardActivity", "toState(): " + state.name());
        dashState = state;
        // dashState is assigned before enter() runs, so code called from enter() sees the new
        // state.
        dashState.enter();
    }

    public final void selectWidgetById(int id) {

        // Unknown ids are ignored; the widget is laid out again and the returned view becomes the
        // selection.
        if (dashLayout.findViewById(id) != null) {
            selectedComponent = (DashElement) gridManager.layoutWidget(AppState.getInstance().getCurrentDefinition(),
                    dashLayout.findViewById(id), this);
            dashLayout.findViewById(id).requestLayout();
        }
    }
    public final void openWidgetSettingsAt(int x){
        cancelIdleTimer();
        // A new widget is added at x, and its id goes to the settings dialog so the user sets it
        // up before placing it.
        newWidgetId = gridManager.addWidget(0, "", x);
        FragmentManager fm = getSupportFragmentManager();
        WidgetSettingsDialog dlg = new WidgetSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("widgetid", newWidgetId);
        dlg.setArguments(args);
        dlg.show(fm, "fragment_widget_settings_existing");
        awaitingLocation = true;
    }
    public final void onLocationPicked(){
        // Only the first call after openWidgetSettingsAt enters the location-picking state; any
        // other call restarts the idle timer.
        if(awaitingLocation){
            toState(DashboardState.AWAIT_ADD_WIDGET_LOCATION);
            awaitingLocation = false;
        } else {
            startIdleTimer();
        }
    }
}
