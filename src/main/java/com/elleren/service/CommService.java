/*
 * Android service that owns the ECU connection state, periodic polling and data logging. onCreate
 * builds the helpers, starts ConnectThread, listens for the INI-loaded broadcast, enters
 * DISCONNECTED and posts StartupTask. setState runs the new ConnectionState's prepare and onEnter
 * hooks and reports the state to the DataLogger. notifyState sends the state and the logging flag
 * to a static UI handler. Polling runs PollTask through pollHandler, and logging opens a DataStore
 * and attaches it to the current definition.
 */
package com.elleren.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elleren.AppState;
import com.elleren.R;
import com.elleren.init.Initializer;
import com.elleren.launcher.ActivityLauncher;
import com.elleren.logging.DataStore;

public class CommService extends Service {
	private static final boolean debugBuild = AppState.isDebuggable();
	private static final int pollDelay = debugBuild ? 3000 : 0;
	long lastTick;
	DataStore logSession = null;
	private boolean loggingActive = false;
	ActivityLauncher logWriter;
	Runnable pollTask;
	final Handler pollHandler = new Handler();
	final Handler startHandler = new Handler();
	final Runnable initTask = new StartupTask(this);
	// indicates, whether polling task is already started
	boolean polling = false;
	boolean stopped = false;
	RequestSender sender;
	DelayedHandler delayedHandler;
	/**
	 * Static so a single handler registered through setStateHandler gets updates from the running
	 * service; null means only the DataLogger is told.
	 */
	static Handler stateHandler;
	// messages worker thread
	Handler workerHandler;

	ConnectionState state;
	private final IBinder binder = new CommBinder(this);
	private ConnectThread connectThread;

	private final Handler messageHandler = new ServiceMessageHandler(this);
	DataLogger appConfig;

	private final BroadcastReceiver iniLoadedReceiver = new IniLoadedReceiver(
			this);
	int pollAttempt;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("CommService", "onCreate()");
		delayedHandler = new DelayedHandler(this);
		sender = new RequestSender(this);
		loggingActive = false;
		connectThread = new ConnectThread(this);
		registerReceiver(iniLoadedReceiver, new IntentFilter(
				"com.elleren.ACTION_INI_FILE_LOADED"));
		connectThread.start();
		// The logger is fetched before the first setState so the DISCONNECTED state is reported to
		// it.
		appConfig = AppState.getDataLogger();
		setState(ConnectionState.DISCONNECTED);
		startHandler.post(initTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("CommService", "onStartCommand()");
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// tell the world we are closing
		setState(ConnectionState.SHUTDOWN);
		super.onDestroy();
		stopLogging();
		if (logWriter != null) {
			logWriter.stop();
		}
		Log.d("CommService", "onDestroy()");
		stateHandler = null;
		// Pending worker messages are removed before the worker looper is quit.
		workerHandler.removeCallbacksAndMessages(null);
		workerHandler.getLooper().quit();
		unregisterReceiver(iniLoadedReceiver);
		appConfig = null;
		Initializer.INSTANCE.reset();
	}

	/**
	 * Listeners are notified only when the state actually changes, but prepare and onEnter run on
	 * every call, so setting the same state again reruns its entry work.
	 */
	public final void setState(ConnectionState newState) {
		Log.d("CommService", "toState(): " + newState.name());
		if (state != newState) {
			state = newState;
			notifyState();
		} else {
			state = newState;
		}
		state.prepare(this);
		// notify new state we have started
		state.onEnter(this);
		if (appConfig != null) {
			state.report(appConfig);
		}
	}

	final void scheduleDelayed(int delayMillis) {
		// Message 0 is delivered to DelayedHandler after delayMillis milliseconds.
		delayedHandler.sendEmptyMessageDelayed(0, delayMillis);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final ConnectionState getState() {
		return state;
	}

	public static void setStateHandler(Handler handler) {
		stateHandler = handler;
	}

	public static void clearStateHandler() {
		stateHandler = null;
	}

	public final Handler getMessageHandler() {
		return messageHandler;
	}

	final void notifyState() {
		if (stateHandler != null) {
			Message msg = Message.obtain();
			// what 10 marks a state update; arg1 is 1 while logging is active and 0 otherwise.
			msg.what = 10;
			msg.obj = state;
			msg.arg1 = loggingActive ? 1 : 0;
			stateHandler.sendMessage(msg);
		}
		if (appConfig != null) {
			state.report(appConfig);
		}
	}

	/**
	 * The first poll runs 100 ms after this call, and lastTick records when polling started.
	 */
	public final void startPolling() {
		pollTask = new PollTask(this);
		lastTick = System.currentTimeMillis();
		pollHandler.postDelayed(pollTask, 100L);
		polling = true;
	}

	// stop polling
	public final void stopPolling() {
		// Removes only the task currently held in pollTask.
		pollHandler.removeCallbacks(pollTask);
		polling = false;
	}



    /**
     * Each session gets a new DataStore, and notifyState then reports the logging flag as 1.
     */
    public final void startLogging()
	{
        logSession = new DataStore();
    	logSession.open();
    	// initialize logging channels in the current ecu definition
    	AppState.getInstance().getCurrentDefinition().attachLogger(logSession);
    	loggingActive = true;
    	notifyState();
		Toast.makeText(this, getString(R.string.logging_started) + " " + logSession.getFileName(), Toast.LENGTH_SHORT).show();
	}

	public final void stopLogging()
	{
		AppState.getInstance().getCurrentDefinition().detachLogger(logSession);
		// The session is closed and the toast shown only if logging was active, so the stopLogging
		// call from onDestroy is silent when nothing was being logged.
		if (logSession != null && loggingActive)
		{
			logSession.close();
			Toast.makeText(this, R.string.logging_stopped, Toast.LENGTH_SHORT).show();
		}
		loggingActive = false;
		notifyState();
	}

	public final boolean isLogging()
	{
		return loggingActive;
	}

	public final boolean isConnected()
	{
		// Any state other than these four counts as connected.
		return state != ConnectionState.CONNECTING && state != ConnectionState.DISCONNECTING && state != ConnectionState.DISCONNECTED && state != ConnectionState.RECONNECT_ATTEMPT;
	}

	public final boolean isConnecting()
	{
		return state == ConnectionState.CONNECTING;
	}
}
