/*
 * Runs the Android service that owns the data-logging session and forwards lifecycle events to
 * OnlineStateManager and MqttManager. onCreate publishes the service as the static instance and
 * registers it with OnlineStateManager. It also turns project-initialise broadcasts into reload
 * requests, and starts MQTT on the shared executor when the preference is on. startLogging creates
 * a DataLogger, attaches it to the current ECU definition, marks the data store busy, goes
 * foreground and takes a timed wake lock. stopLogging undoes these steps and reports the session
 * duration, and onDestroy calls it before shutting the other parts down.
 */
package com.elleren.comms.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.analytics.Analytics;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.datalog.DataLogger;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.log.DebugLog;
import com.elleren.notification.ConnectionStatus;
import com.elleren.project.persisted.Project;
import com.elleren.sensor.SensorLocationTracker;

public class CommService extends Service implements OnlineStateManager.ServiceLink {
	static final String TAG = CommService.class.getName();
	private PowerManager.WakeLock wakeLock;
	private long startTime;
	/**
	 * Set in onCreate, so callers without a binding can reach the running service through
	 * getInstance.
	 */
	private static CommService instance;

	/**
	 * Stays null until the first startLogging; each start replaces it with a new DataLogger, and
	 * stopLogging keeps the old one.
	 */
	private DataLogger dataLog = null;
	/**
	 * Guards closeAll in stopLogging, so a stop without an active session, such as the one from
	 * onDestroy, closes nothing and shows no toast.
	 */
	private boolean logging = false;
	private final IBinder binder = new LocalBinder();

	public static CommService getInstance() {
		return instance;
	}

	// -------------------------------------------------------------------------------------------------------------
	// Service logic
	// -------------------------------------------------------------------------------------------------------------
	public boolean isEcuConnected() {
		return OnlineStateManager.INSTANCE.isConnected();
	}


	public boolean isEcuReady() {
		return OnlineStateManager.INSTANCE.isConnecting();
	}


	public boolean isLogging() {
		return logging;
	}


	/**
	 * Needs startLogging to have run at least once, because dataLog is only created there.
	 */
	public void goOffline() {
		dataLog.writeFinalValues();
		dataLog.mark("Going offline");
	}


	public void goOnline() {
		dataLog.mark("Going online");
	}


	public void startLogging() {
		// Read by stopLogging to time the session; zero means no session is being timed.
		startTime = System.currentTimeMillis();

		dataLog = new DataLogger();
		dataLog.startLog();

		// Connect datalogger up to the current ECU definition
		Controller ecuController = ElleRenApplication.getEcuDefinition();
		// With no ECU definition loaded, the logger is still started but is not attached as an RTM
		// listener.
		if (ecuController != null) {
			ecuController.addRtmListener(dataLog);
		}

		logging = true;
		Toast.makeText(this, getString(R.string.logging_started) + " " + dataLog.getTextLogFileName(), Toast.LENGTH_SHORT).show();
		((ConnectionStatus) ElleRenApplication.getDataStore()).setBusy(true);

		Intent dashIntent = new Intent(this, DashboardActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, dashIntent, 0);
		String notificationChannelId = getString(R.string.app_name);
		// Notification channels exist only from Android O onward; on earlier versions the
		// builder's channel id has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = getSystemService(android.app.NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,  notificationChannelId);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setContentText("Datalog in progress");
		builder.setSmallIcon(com.elleren.R.drawable.icon_logging_notification);
		builder.setOngoing(true);
		builder.setContentIntent(pendIntent);

		// Keeps the service in the foreground while logging; stopForeground(true) in stopLogging
		// removes this notification again.
		startForeground(1337, builder.build());

		// The lock is created once and reused for every later session.
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElleRen:WakeLock");
		}

		try {
			// The timeout of 7,200,000 ms equals 2 hours, so the lock is released by the system
			// after that even if logging continues.
			wakeLock.acquire(7200000); // 2 hours
			DebugLog.debug("WakeLock acquired");
		} catch (Exception e) {
			DebugLog.error("WakeLock acquire exception: " + e.getMessage());
		}
	}


	public void stopLogging() {
		stopForeground(true);

		//Disconnect datalogger from ECU definition
		Project project = ElleRenApplication.getCurrentProject();
		Controller ecuController = null;

		if (project != null) {
			EcuDefinitionProvider ecuDefProvider = project.getECUDefinitionProvider();
			if (ecuDefProvider != null) {
				ecuController = ecuDefProvider.getMainEcu();
			}
		}
		if (ecuController != null) {
			ecuController.removeRtmListener(dataLog);
		}

		// Only an active session is closed, so a second stop neither closes the logger again nor
		// shows another toast.
		if (dataLog != null && logging) {
			dataLog.closeAll();
			Toast.makeText(CommService.this, R.string.logging_stopped, Toast.LENGTH_SHORT).show();
		}

		logging = false;
		((ConnectionStatus) ElleRenApplication.getDataStore()).setBusy(false);

		if (wakeLock != null) {
			// Releasing a lock that is no longer held, for example after its 2-hour timeout,
			// throws, so the release is wrapped to keep the rest of the shutdown going.
			try {
				wakeLock.release();
				DebugLog.debug("WakeLock released");
			} catch (Exception e) {
				DebugLog.error("WakeLock release exception: " + e.getMessage());
			}
		}

		// Example: a start at 1,000,000 ms and a stop at 1,060,000 ms report 60,000 ms. Resetting
		// startTime to 0 stops a later call from reporting the same session again.
		if (startTime > 0) {
			long duration = System.currentTimeMillis() - startTime;
			Analytics.INSTANCE.logLoggingDuration(duration);
			startTime = 0;
		}
	}


	/**
	 * Handles the service binding
	 */
	public class LocalBinder extends Binder {
		public CommService getService() {
			return CommService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final BroadcastReceiver projectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the project-initialise action triggers a reload; other or null actions are
			// ignored.
			if (action != null && action.equals("com.elleren.BROADCAST_ACTION_PROJECT_INITIALISE_START")) {
				OnlineStateManager.INSTANCE.requestProjectReload();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		logging = false;
		instance = this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elleren.BROADCAST_ACTION_PROJECT_INITIALISE_START");
		registerReceiver(projectReceiver, intentFilter);
		DebugLog.debug("/// Service start ///");
		OnlineStateManager.INSTANCE.setService(this);
		MqttManager mqttManager = MqttManager.INSTANCE;
		// MQTT is set up only when the preference is true, and the default is false. setUpMqtt
		// builds its client from brokerUrl, so the URL must already be set through setBrokerUrl.
		if (AppPreferences.getBooleanOrDefault(R.string.prefkey_mqtt_enable, false)) {
			ElleRenApplication.getExecutor().submit(() -> MqttManager.setUpMqtt(mqttManager));
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping logging first closes the log and releases the wake lock before the online
		// state, receiver, location tracker and MQTT are shut down.
		stopLogging();
		OnlineStateManager.INSTANCE.shutdown();
		Log.d(CommService.TAG, "onDestroy()");
		DebugLog.debug("/// Service stop ///");
		unregisterReceiver(projectReceiver);
		SensorLocationTracker.INSTANCE.stop();
		MqttManager.INSTANCE.disconnect();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(CommService.TAG, "onStartCommand()");

		// If the system kills the service, it is not recreated automatically.
		return START_NOT_STICKY;
	}
}
