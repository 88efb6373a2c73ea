/*
 * Hosts the tuning screen, where a sliding or fixed menu picks a section of the current project's
 * ECU definition and a pager shows panel pages built for that section. onTuningSelected resolves
 * the selection, sets the title and calls buildPanels, which creates the pages through PageFactory
 * and attaches special panels by view id. Edits travel outward as commands posted to the
 * application handler; setCurrentPage posts a burn of the page being left, plus any pending
 * channel change, before switching. The burn and undo menu items are passed on to every registered
 * TuningPageListener. The selection is kept in the saved state and rebuilt when the window first
 * gains focus, and CommService is bound in onCreate and unbound in onDestroy.
 */
package com.elleren.tuningui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.activity.ElleRenFragmentActivityBase;
import com.elleren.command.BurnPageCommand;
import com.elleren.command.SendTextCommand;
import com.elleren.command.TimedCommand;
import com.elleren.command.WriteConstantCommand;
import com.elleren.comms.service.CommService;
import com.elleren.dialog3.DialogContainer;
import com.elleren.dialog3.DialogRegistry;
import com.elleren.dialog3.TableRefItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.EcuChannel;
import com.elleren.ecu.KeyValue;
import com.elleren.ecu.definition.GaugeDefinition;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.ecu.definition.ViewDefinition;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.ecu.config.ValueBase;
import com.elleren.sensor.SensorLocationTracker;
import com.elleren.project.persisted.Project;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.curve.CalibrateTpsDialogFragment;
import com.elleren.tuningui.curve.NumericEntryDialog;
import com.elleren.tuningui.curve.TpsCalibrationDialog;
import com.elleren.tuningui.curve.TuningMenuFragment;
import com.elleren.tuningui.panel.ActionGroupBinder;
import com.elleren.tuningui.panel.ClockPanel;
import com.elleren.tuningui.panel.ReqFuelPanel;
import com.elleren.tuningui.panel.TpsCalibrationPanel;
import com.elleren.tuningui.panel.TriggerOffsetPanel;
import com.elleren.tuningui.panel.TuningFieldBinder;
import com.elleren.tuningui.pages.PageFactory;
import com.elleren.tuningui.pages.UiPage;
import com.elleren.shapes.TriangleShape;
import com.elleren.tuningui.state.TuningSelection;
import com.elleren.tuningui.view.PanelPagerAdapter;
import com.elleren.tuningui.view.TuningFormViewPager;
import com.elleren.widget.pagerindicator.DrawablePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single host for the menu fragment, the pager, the tuning fragments, the numeric and
 * TPS dialogs and the panels, which all call back through these interfaces.
 */
public class TuningActivity extends ElleRenFragmentActivityBase implements
		TuningMenuFragment.OnTuningSelectListener, ViewPager.OnPageChangeListener,
		BaseTuningFragment.TuningFragmentHost, NumericEntryDialog.NumericEntryListener,
		TpsCalibrationDialog.TpsCalibrationCallback, TuningEventListener {

	public static final int DEFAULT_VALUE = 0;
	private static final String TAG4 = TuningActivity.class.getName();
	/**
	 * Null until onCreateOptionsMenu runs; it is enabled when a page change or pending change
	 * leaves something to burn, and disabled again after the burn item is pressed.
	 */
	private MenuItem burnItem;
	private MenuItem undoItem;
	private DrawablePageIndicator pageIndicator;
	// the current open page, -1 for no page
	private int currentPage;
	/**
	 * Created in onCreate or lazily by addListener; refreshListeners and onOptionsItemSelected
	 * iterate it directly, so they rely on one of those having run first.
	 */
	private ArrayList<TuningPageListener> listeners;
	private CommService commService;
	/**
	 * Holds the result of bindService so that onDestroy unbinds only a connection that was
	 * actually made.
	 */
	private boolean serviceBound;
	/**
	 * Replaced on every selection and used by each posted command; null when there is no current
	 * project or the namespace is unknown.
	 */
	private Controller ecuDefinition;
	private TuningFormViewPager formViewPager;
	/**
	 * This triple names the current selection; onSaveInstanceState writes it out and
	 * onWindowFocusChanged replays it through onTuningSelected.
	 */
	private String ecuNamespace;
	private String dialogName;
	private String pageName;
	/**
	 * Touch mode captured by enterActionMode and put back by restoreMenuState.
	 */
	private int savedMenuMode;
	private ActionMode actionMode;
	private android.view.View menuAnchorView;
	/**
	 * Set only when the sliding menu is built; updateMenuAnchor uses it as a margin above and
	 * below the menu.
	 */
	private int arrowHeight;
	/**
	 * Set once the selector arrow has been cleared, so that repeated out-of-range anchor updates
	 * clear and redraw only once.
	 */
	private boolean menuHidden;
	/**
	 * Package-private so that MenuOpenTask can reach it; null when the layout already contains a
	 * menu_frame.
	 */
	SlidingMenu slidingMenu;
	private TextView titleView;
	/**
	 * The fragment that started the current action mode; it is asked to refresh when the mode
	 * finishes.
	 */
	private BaseTuningFragment actionModeCallback;
	private String ecuDefinitionIndex;
	/**
	 * A channel change set by a panel, posted as a TimedCommand by the next burnPendingPage and
	 * then cleared.
	 */
	private EcuChannel pendingChange;
	/**
	 * Guards the replay in onWindowFocusChanged so that a saved selection is rebuilt only once.
	 */
	private boolean sectionLoaded = false;
	/**
	 * Remembered when a dialog is opened so that the dialog callbacks (onEntered, onCalibrate) can
	 * pass the result back to the binder that asked.
	 */
	private TuningFieldBinder numericTarget;
	private TuningFieldBinder tpsTarget;

	/** Defines callbacks for service binding, passed to bindService() */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder is CommService's in-process LocalBinder.
			commService = ((CommService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			commService = null;
		}
	};

	/**
	 * Posts a burn for the open page, if there is one, then posts any pending channel change, and
	 * finally marks no page open. For example, with currentPage 2 and a pending change it posts
	 * BurnPageCommand for page 2 and then a TimedCommand, so a second call finds nothing to post.
	 */
	private void burnPendingPage() {
		if (currentPage > -1) {
			ElleRenApplication.postToHandler(new BurnPageCommand(null,
					ecuDefinition, currentPage));
			Log.d(TAG4, "Burning page " + currentPage);
		} else {
			Log.d(TAG4, "No page to burn");
		}
		if (pendingChange != null) {
			ElleRenApplication.postToHandler(new TimedCommand(null,
					ecuDefinition, pendingChange));
			pendingChange = null;
		}
		currentPage = -1;
	}

	/**
	 * Builds the pager content for one selection: pages come from PageFactory, are inflated to the
	 * pager's current size, have panels bound to them, lose merged pages and are handed to the
	 * adapter.
	 */
	private void buildPanels(LayoutInflater inflater, String ecuDefinitionIndex,
			String table, String tuningType) {
		Log.d(TAG4, String.format("createDialog(inflater,%s,%s,%s)",
				ecuDefinitionIndex, table, tuningType));
		final View rootView = findViewById(R.id.viewpager);
		int containerWidth = rootView.getWidth();
		int containerHeight = rootView.getHeight();
		Log.d(TAG4, String.format("containerWidth=%d, containerHeight=%d",
				containerWidth, containerHeight));
		// The pages are sized from the pager's measured size, so this needs layout to have
		// finished; that is why a saved selection is replayed only after the window gains focus.
		if (containerWidth == 0 || containerHeight == 0) {
			throw new AndroidRuntimeException(
					"TuningFormViewPager needs to be child of container that already has layout width and height");
		}

		Log.d(TAG4, "Inflate panels");
		List<UiPage> uiPages = PageFactory.createPages(ecuDefinitionIndex,
				null, table, tuningType, null, TableRefItem.Position.UNDEFINED);

		Log.d(TAG4, "Create views");
		PageFactory.inflateAll(uiPages, containerWidth, containerHeight, this);

		Log.d(TAG4, "Bind controllers");
		Context context = inflater.getContext();
		for (UiPage uiPage : uiPages) {
			if (uiPage.shouldInflate()) {
				// Looked up again from the current project by namespace for each page, and this
				// local hides the field of the same name.
				Controller ecuDefinition = ElleRenApplication
						.getCurrentProject().getECUDefinitionProvider()
						.getEcu(ecuDefinitionIndex);
				// The root view id of each page picks the panel type; pages whose id matches no
				// case are left with only what PageFactory gave them.
				switch (uiPage.getView().getId()) {
				case R.id.tuning_ui_form_special_trigwiz:
					TriggerOffsetPanel tap = new TriggerOffsetPanel();
					tap.init(this, (ViewGroup) uiPage.getView(), context,
							ecuDefinition, tuningType);
					uiPage.addComponent(tap);
					break;
				case R.id.tuning_ui_form_special_rtc:
					ClockPanel cp = new ClockPanel();
					cp.init(this, (ViewGroup) uiPage.getView(), context,
							ecuDefinition, tuningType);
					uiPage.addComponent(cp);
					break;
				case R.id.tuning_ui_form_special_tps:
					TpsCalibrationPanel tcp = new TpsCalibrationPanel();
					tcp.init(this, (ViewGroup) uiPage.getView(), context,
							ecuDefinition, tuningType);
					uiPage.addComponent(tcp);
					break;
				case R.id.tuning_ui_form_special_reqfuel:
					ReqFuelPanel rfp = new ReqFuelPanel();
					rfp.init(this, (ViewGroup) uiPage.getView(), context,
							ecuDefinition, tuningType);
					uiPage.addComponent(rfp);
					break;
				case R.id.tuning_ui_form_regular_user_defined:
					ActionGroupBinder agp = new ActionGroupBinder();
					agp.init(this, (ViewGroup) uiPage.getView(), context,
							ecuDefinition, tuningType);
					uiPage.addComponent(agp);
				default:
					break;
				}
			}
		}
		Log.d(TAG4, "Optimise and merge");

		// Runs after binding, so the panels are already attached to every page before merged pages
		// are removed.
		PageFactory.removeMergedPages(uiPages);
		// Reattaches the indicator that onTuningSelected detached before the rebuild.
		pageIndicator.setViewPager(formViewPager);
		pageIndicator.setPageChangeListener(new ViewPager.SimpleOnPageChangeListener());

		// Create dynamic panels
		PanelPagerAdapter adapter = (PanelPagerAdapter) formViewPager
				.getAdapter();
		adapter.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener());
		adapter.setPanels(uiPages);
		// Redraws the indicator only after the adapter holds the new pages, so its drawables match
		// the new page count.
		pageIndicator.updateDrawables();
	}

	/**
	 * Iterate all the listeners and tell them to refresh their views
	 */
	private void refreshListeners() {
		// Runs through the list of TuningPageListeners and makes each reload its data.
		for (TuningPageListener l : listeners)
			l.refresh();
	}

	public void addListener(TuningPageListener listener) {
		if (listeners == null)
			listeners = new ArrayList<TuningPageListener>();
		listeners.add(listener);
	}

	/**
	 * @return the burnItem
	 */
	public MenuItem getBurnItem() {
		return burnItem;
	}

	public boolean hasSlidingMenu() {
		return slidingMenu != null;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Switches the page the same way onPageSelected does, then tells each listener that a new page
	 * is visible.
	 */
	@Override
	public void onPageChangedAndNotify(int position) {
		setCurrentPage(position);
		if (listeners != null) {
			for (TuningPageListener l : listeners)
				l.onSelectionChanged();
		}
	}

	@Override
	public void showNumericEntry(TuningFieldBinder voltsTableBinder,
			String title, String initialValue) {
		// Kept so that onEntered can send the typed text back to this binder.
		numericTarget = voltsTableBinder;
		FragmentManager fm = getSupportFragmentManager();
		NumericEntryDialog numericEntryDialogFragment = new NumericEntryDialog();
		Bundle args = new Bundle();
		args.putString("value", initialValue);
		args.putString("caption", title);
		numericEntryDialogFragment.setArguments(args);
		numericEntryDialogFragment.show(fm, "numeric_entry_dialog");
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPage(position);
	}

	/**
	 * Burns only when the page really changes: moving from page 1 to page 3 posts a burn for page
	 * 1, while calling again with 3 posts nothing, and the burn item is enabled either way.
	 */
	public void setCurrentPage(int position) {
		Log.d(TAG4, "Constant value changed at page " + position);
		if (position != currentPage)
			burnPendingPage();
		this.currentPage = position;
		burnItem.setEnabled(true);
	}

	/**
	 * Undoes enterActionMode: it finishes any action mode, shows the indicator, allows swiping
	 * again and puts back the saved touch mode.
	 */
	public void restoreMenuState() {
		if (actionMode != null)
			actionMode.finish();
		pageIndicator.setVisibility(View.VISIBLE);
		formViewPager.setSwipeEnabled(true);
		if (slidingMenu != null)
			slidingMenu.setTouchModeAbove(savedMenuMode);
	}

	@Override
	public void showTpsEntry(TuningFieldBinder tpsAnalogTableBinder,
			String adcField) {
		// Kept so that onCalibrate can pass the chosen limits to this binder.
		tpsTarget = tpsAnalogTableBinder;
		FragmentManager fm = getSupportFragmentManager();

		TpsCalibrationDialog numericEntryDialogFragment = new TpsCalibrationDialog();
		Bundle args = new Bundle();
		args.putString("tpsVariableName", adcField);
		// The dialog gets the ECU namespace so that it can find the ADC channel named by
		// tpsVariableName.
		args.putString("ecuDefinitionIndex", ecuDefinitionIndex);
		numericEntryDialogFragment.setArguments(args);
		numericEntryDialogFragment.show(fm, "numeric_entry_dialog");
	}

	@Override
	public void sendValueRequest(KeyValue initialValue) {
		// Sends the key value's text to the ECU through the handler.
		ElleRenApplication.postToHandler(new SendTextCommand(null,
				ecuDefinition, initialValue.getValue()));
	}

	@Override
	public void onValueWritten(ValueBase changedValue) {
		// A dirty value triggers a long toast asking for a power cycle before the write is posted.
		if (changedValue.isDirty()) {
			Toast.makeText(this, R.string.power_cycle_required,
					Toast.LENGTH_LONG).show();
		}
		WriteConstantCommand command = new WriteConstantCommand(null,
				ecuDefinition, changedValue, -1);
		ElleRenApplication.postToHandler(command);

		// Done after posting, so the ECU definition is flagged to be rebuilt to match the written
		// value.
		changedValue.getEcu().markRebuildRequired();
	}

	@Override
	public void onPendingChangeSet(EcuChannel wbAfrChannel) {
		// Only the most recent channel is kept, so a later call replaces an unsent one.
		pendingChange = wbAfrChannel;
		burnItem.setEnabled(true);
	}

	/**
	 * Activity callback telling us that the fragment is now in the foreground
	 */
	@Override
	public void onAttached(int position) {
		// A non-null burn item shows that the options menu exists, so listeners are refreshed only
		// once the menu is ready.
		if (burnItem != null)
			refreshListeners();
		if (undoItem != null)
			undoItem.setEnabled(false);
	}

	/**
	 * Fragment tells us that is in background
	 * 
	 * @param position
	 *            the index of the page
	 */
	@Override
	public void onDetached(int position) {
	}

	/**
	 * Needs the undo item, which exists only after onCreateOptionsMenu.
	 */
	public void setUndoEnabled(boolean enable) {
		undoItem.setEnabled(enable);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Uses a 32-bit window format with a dithered background.
		window.setFormat(PixelFormat.RGBA_8888);
		window.getDecorView().getBackground().setDither(true);
	}

	@Override
	public void onBackPressed() {
		// When an action mode is open the default handling closes it. Otherwise a read-only
		// current fragment swallows the press, a closed sliding menu is opened, and only then does
		// the default back handling run.
		if (actionMode != null) {
			// Close any action modes
			super.onBackPressed();
		} else {
			BaseTuningFragment pagerFragment = (BaseTuningFragment) formViewPager
					.getFragment(formViewPager.getCurrentItem());
			if (pagerFragment != null && pagerFragment.isReadOnly()) {
				// The fragment handled the press
				return;
			} else if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
				slidingMenu.showMenu(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onCalibrate(int min, int max) {
		// The binder given to showTpsEntry has to be a TpsCalibrationPanel for this cast to work;
		// with no target nothing happens.
		TpsCalibrationPanel tcp = (TpsCalibrationPanel) tpsTarget;
		if (tcp != null) {
			tcp.applyCalibration(min, max);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved state is not handed on; the selection is restored below
		super.onCreate(null);
		Log.d(TAG4, "onCreate");
		// No page is open yet, so the first setCurrentPage call has nothing to burn.
		currentPage = -1;
		if (listeners == null)
			listeners = new ArrayList<TuningPageListener>();
		setContentView(R.layout.tuning_fragment_layout);

		formViewPager = (TuningFormViewPager) findViewById(R.id.viewpager);
		PanelPagerAdapter pagerAdapter = new PanelPagerAdapter(
				getSupportFragmentManager());
		formViewPager.setAdapter(pagerAdapter);

		titleView = (TextView) findViewById(R.id.title);
		pageIndicator = (DrawablePageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(formViewPager);
		pageIndicator.setPageChangeListener(new ViewPager.SimpleOnPageChangeListener());

		// Without a menu_frame in the layout, a SlidingMenu supplies one through setMenu, so the
		// fragment transaction below has a container in both cases.
		if (findViewById(R.id.menu_frame) == null) {
			// Configure the sliding menu
			slidingMenu = new SlidingMenu(this, null);
			slidingMenu.attachToActivity(this, 0,
					false);
			slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
			slidingMenu.setShadowDrawable(R.drawable.shadow);
			slidingMenu
					.setBehindWidth((int) slidingMenu
							.getContext()
							.getResources()
							.getDimension(
									R.dimen.slidingmenu_behind_width));
			slidingMenu.setFadeDegree(0.35f);
			slidingMenu.setTouchModeAbove(0);
			slidingMenu.setMenu(R.layout.menu_frame);

			// The arrow for the menu anchoring
			ShapeDrawable drawable = new ShapeDrawable(
					new TriangleShape());
			drawable.getPaint().setColor(
					getResources().getColor(R.color.tuning_menu_triangle_right));
			drawable.getPaint().setStyle(Paint.Style.FILL);
			// The selector arrow is a filled triangle drawn once into a bitmap sized by the arrow
			// dimensions and handed to the menu as its selector.
			int arrowWidth = (int) getResources().getDimension(
					R.dimen.tuning_menu_selector_arrow_width);
			arrowHeight = (int) getResources().getDimension(
					R.dimen.tuning_menu_selector_arrow_height);
			Bitmap arrowBitmap = Bitmap.createBitmap(arrowWidth, arrowHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(arrowBitmap);
			drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
			drawable.draw(c);
			slidingMenu.setSelectorBitmap(arrowBitmap);
			slidingMenu.setSelectorEnabled(true);

			// The anchor for the arrow
			menuAnchorView = new View(this);
			// Gives the anchor view a parent; updateMenuAnchor positions it so the menu can point
			// its arrow at it.
			new LinearLayout(this).addView(menuAnchorView);
		}

		// Put the tuning menu into the menu frame
		Fragment mFrag = new TuningMenuFragment();
		// The menu fragment gets the activity's saved state (possibly null) as its arguments.
		mFrag.setArguments(savedInstanceState);
		FragmentTransaction t = getSupportFragmentManager()
				.beginTransaction();
		t.replace(R.id.menu_frame, mFrag, null);
		t.commit();
		// On a warm start remember the selection; it is rebuilt once the window has focus
		if (savedInstanceState != null
				&& savedInstanceState.getString("STATE_DIALOG_NAME") != null) {
			ecuNamespace = savedInstanceState.getString("STATE_ECUDEFINITION_NAMESPACE");
			dialogName = savedInstanceState.getString("STATE_DIALOG_NAME");
			pageName = savedInstanceState.getString("STATE_PAGE");
		}
		// Binding auto-creates the service; commService is filled in later by the connection
		// callback.
		serviceBound = bindService(
				new Intent(this, CommService.class),serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creates the burn and undo items, starts burn disabled and lets listeners update now that
		// the items exist.
		getMenuInflater().inflate(R.menu.tuning_form_menu, menu);
		burnItem = menu.findItem(R.id.burn);
		burnItem.setEnabled(false);
		undoItem = menu.findItem(R.id.undo);
		refreshListeners();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Posts a final burn of the open page and any pending change before releasing the service.
		super.onDestroy();
		// Save user changes
		burnPendingPage();
		// Release the service
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Undo and burn go to every listener; burn also posts the page burn and disables the item
		// until the next change.
		if (item.getItemId() == R.id.undo) {
			for (TuningPageListener l : listeners)
				l.undo();
		} else if (item.getItemId() == R.id.burn) {
			for (TuningPageListener l : listeners)
				l.burn();
			burnPendingPage();
			burnItem.setEnabled(false);
		}
		return true;
	}

	/**
	 * Switches the touch mode depending on whether the given mode is 0; without a sliding menu it
	 * does nothing.
	 */
	public void onSlidingModeChanged(int mode) {
		if (slidingMenu != null) {
			if (mode == 0) {
				slidingMenu.setTouchModeAbove(1);
			} else {
				slidingMenu.setTouchModeAbove(0);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sensor tracker keeps running while the service is logging; otherwise it stops when
		// the screen pauses.
		if (commService == null || !commService.isLogging()) {
			SensorLocationTracker.INSTANCE.stop();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A cold start, or a saved state without a page, opens the sliding menu after 50 ms
		// through MenuOpenTask, so the user starts at the section list.
		if (slidingMenu != null) {
			if (savedInstanceState == null
					|| savedInstanceState.getString("STATE_PAGE") == null) {
				// Open the menu shortly after start
				new android.os.Handler().postDelayed(new MenuOpenTask(this), 50);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are applied on every resume, so preference changes made elsewhere take effect
		// when the user returns.
		applyDisplaySettings(this);
	}

	/**
	 * Starts the phone's sensors and applies "Prevent sleep mode" and "Dashboard orientation". The
	 * main screen does this too.
	 */
	public static void applyDisplaySettings(Activity activity) {
		// Starts sensors, sets keep-screen-on from the preference and maps the orientation
		// preference to a requested orientation.
		SensorLocationTracker.INSTANCE.start();
		activity.findViewById(android.R.id.content).setKeepScreenOn(
				AppPreferences.getBoolean(R.string.prefkey_prevent_sleep_mode));
		activity.findViewById(android.R.id.content).setKeepScreenOn(AppPreferences.getBoolean(R.string.prefkey_prevent_sleep_mode));
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		String orient = AppPreferences.getString(R.string.prefkey_dashboard_orientation);
		// A missing preference is treated as FOLLOW_DEVICE, which becomes
		// SCREEN_ORIENTATION_SENSOR; any value no case matches leaves
		// SCREEN_ORIENTATION_UNSPECIFIED.
		if (orient == null)
			orient = "FOLLOW_DEVICE";
		switch (orient) {
		case ("FORCE_LANDSCAPE"):
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case ("FORCE_PORTRAIT"):
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case ("FORCE_REVERSE_PORTRAIT"):
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case ("FORCE_REVERSE_LANDSCAPE"):
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case ("FOLLOW_DEVICE"):
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			break;
		}
		activity.setRequestedOrientation(orientation);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The menu fragment writes its state into the same bundle, next to the three selection
		// keys that onCreate and onPostCreate read back.
		Fragment mFrag = getSupportFragmentManager().findFragmentById(
				R.id.menu_frame);
		if (mFrag != null) {
			mFrag.onSaveInstanceState(outState);
		}
		outState.putString("STATE_ECUDEFINITION_NAMESPACE", ecuNamespace);
		outState.putString("STATE_DIALOG_NAME", dialogName);
		outState.putString("STATE_PAGE", pageName);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		// Clearing the field lets onBackPressed and onTuningSelected see that no mode is open; the
		// fragment that started it then refreshes.
		actionMode = null;
		if (actionModeCallback != null) {
			actionModeCallback.onTuningRefresh();
		}
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		actionMode = mode;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Replays a selection restored in onCreate the first time the window gains focus, when the
		// pager has a size for buildPanels.
		if (hasFocus && dialogName != null && !sectionLoaded) {
			onTuningSelected(ecuNamespace, dialogName, pageName);
			sectionLoaded = true;
		}
	}

	public void removeListener(TuningPageListener l) {
		listeners.remove(l);
	}

	/**
	 * Starts the contextual action bar with the fragment as its callback and locks navigation:
	 * hides the indicator, stops swiping and stores the menu touch mode before setting it to 2.
	 */
	public void enterActionMode(BaseTuningFragment callback) {
		// Start the CAB with the fragment as its callback
		startSupportActionMode(callback);
		actionModeCallback = callback;
		// Hide sliding menu capability
		pageIndicator.setVisibility(View.INVISIBLE);
		formViewPager.setSwipeEnabled(false);
		if (slidingMenu != null) {
			savedMenuMode = slidingMenu.getTouchModeAbove();
			slidingMenu.setTouchModeAbove(2);
		}
	}

	public void clearMenuContent() {
		if (slidingMenu != null) {
			slidingMenu.setSelectedView(null);
		}
	}

	/**
	 * Moves the arrow anchor to y while it lies within the menu's height plus one arrow height on
	 * each side. With an arrow height of 20 and a menu height of 800, y of 100 shows the arrow at
	 * 100, while y of 900 clears it once and later out-of-range calls do nothing.
	 */
	public void updateMenuAnchor(int y) {
		if (slidingMenu != null) {
			if (y > -arrowHeight && y < slidingMenu.getHeight() + arrowHeight) {
				menuAnchorView.layout(0, y, 0, y + 1);
				slidingMenu.setSelectedView(menuAnchorView);
				slidingMenu.invalidate();
				menuHidden = false;
			} else {
				if (!menuHidden) {
					slidingMenu.setSelectedView(null);
					slidingMenu.invalidate();
					menuHidden = true;
				}
			}
		}
	}

	@Override
	public void showCaltrigDialog(TuningFieldBinder deftrigMainTableBinder,
			String triggerOffsetVariableName, String advanceVariableName) {
		FragmentManager fm = getSupportFragmentManager();
		// The trigger calibration dialog gets the two variable names and the ECU namespace through
		// its arguments.
		CalibrateTpsDialogFragment numericEntryDialogFragment = new CalibrateTpsDialogFragment();
		Bundle args = new Bundle();
		args.putString("triggerOffsetVariableName", triggerOffsetVariableName);
		args.putString("advanceVariableName", advanceVariableName);
		args.putString("ecuDefinitionIndex", ecuDefinitionIndex);
		numericEntryDialogFragment.setArguments(args);
		numericEntryDialogFragment.show(fm, "caltrig_dialog");
	}

	@Override
	public void onTuningSelected(String namespace, String dialogNameIn,
			String pageNameIn) {
		// Stores the selection for saving, ends any action mode and resolves the name against the
		// ECU's panels, tables, views, table titles and gauges.
		Log.d(TAG4, String.format("onTuningSectionSelected(%s, %s, %s)",
				namespace, dialogNameIn, pageNameIn));
		ecuNamespace = namespace;
		dialogName = dialogNameIn;
		pageName = pageNameIn;
		// Finish any action mode
		if (actionMode != null)
			actionMode.finish();
		// Detach the indicator from the pager while the panels are rebuilt
		pageIndicator.setViewPager(null);
		TuningSelection.INSTANCE.setSelection(
				dialogNameIn, pageNameIn);
		Project currentProject = ElleRenApplication.getCurrentProject();
		// Each lookup gives null when there is no project, provider or ECU, so a missing project
		// leaves all five null and nothing is built.
		EcuDefinitionProvider ecuDefinitionProvider = currentProject == null ? null
				: currentProject.getECUDefinitionProvider();
		ecuDefinition = ecuDefinitionProvider == null ? null
				: ecuDefinitionProvider.getEcu(namespace);
		ecuDefinitionIndex = namespace;
		LayoutInflater inflater = getLayoutInflater();
		DialogRegistry dialogs = ecuDefinition == null ? null : ecuDefinition
				.getDialogRegistry();
		DialogContainer panel = dialogs == null ? null : dialogs.findPanel(
				dialogNameIn, pageNameIn);
		TableDefinition table = ecuDefinition == null ? null : ecuDefinition
				.findTableByName(dialogNameIn);
		ViewDefinition view = ecuDefinition == null ? null : ecuDefinition
				.findViewDefinition(dialogNameIn);
		TableDefinition graph = ecuDefinition == null ? null
				: ecuDefinition.findTableByTitle(dialogNameIn);
		GaugeDefinition gauge = ecuDefinition == null ? null : ecuDefinition
				.findGaugeDefinition(dialogNameIn);
		// The title comes from the first match in the order panel, table, view, graph, gauge;
		// reaching the last branch means only the gauge matched.
		if (panel != null || table != null || view != null || graph != null
				|| gauge != null) {
			if (panel != null) {
				titleView.setText(panel.getDescription());
			} else if (table != null) {
				titleView.setText(table.getId());
			} else if (view != null) {
				titleView.setText(view.getTitle());
			} else if (graph != null) {
				titleView.setText(graph.getId());
			} else {
				titleView.setText(gauge.getId());
			}
			buildPanels(inflater, namespace, dialogNameIn, pageNameIn);
		} else {
			// Fall back to a table named after the dialog
			TableDefinition tableDefinition = ecuDefinition == null ? null
					: ecuDefinition.findTableByName(dialogNameIn + "Tbl");
			// With no direct match a table named after the dialog plus "Tbl" is tried, and the
			// pages are built for that table name; if that also fails the title and pages stay as
			// they were.
			if (tableDefinition != null) {
				titleView.setText(tableDefinition.getId());
				buildPanels(inflater, namespace, dialogNameIn + "Tbl", pageNameIn);
			}
		}
		// Sets the touch mode to 1 and slides the content back into view after a selection.
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(1);
			slidingMenu.showContent(true);
		}
		// Set here as well, so a later focus change does not rebuild a selection the user made by
		// hand.
		sectionLoaded = true;
	}

	@Override
	public void onEntered(String data) {
		// Text is dropped when no binder has asked for numeric entry.
		if (numericTarget != null) {
			numericTarget.onValueEntered(data);
		}
	}

	@Override
	public void showInvalidSquirtsError(String message) {
		// A platform alert dialog the user can cancel; its OK button uses the shared listener that
		// does nothing, so pressing it only closes the dialog.
		String title = "Invalid number of squirts per engine cycle";
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title).setCancelable(true)
				.setPositiveButton("OK", DismissDialogListener.INSTANCE);
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}
}
