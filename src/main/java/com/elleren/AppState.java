/*
 * Process-wide application state that every screen reaches through static accessors backed by the
 * single instance recorded in onCreate. onCreate logs startup details and initializes settings,
 * Dropbox and the Initializer, in that order, before building the connection manager and data
 * logger and loading definitions. Definitions are kept as one current EcuConfig plus those parsed
 * from the configured entries. switchDefinition swaps the current one under a priority rule.
 * postMessage hands UiMessage objects to whatever Handler the UI registered. The static accessors
 * depend on onCreate having run first.
 */
package com.elleren;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elleren.comms.UiMessage;
import com.elleren.connection.ConnectionManager;
import com.elleren.datalog.ConnectionStatus;
import com.elleren.definition.DefinitionEntry;
import com.elleren.definition.DefinitionLoader;
import com.elleren.definition.EcuConfig;
import com.elleren.dropbox.DropboxHelper;
import com.elleren.ecu.DefinitionParser;
import com.elleren.ecu.TuningSession;
import com.elleren.logging.AppLog;
import com.elleren.startup.Initializer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppState extends Application
{
	/** Highest priority that has switched in the current definition so far. */
	private int priority = 0;

	/** The current definition and loader. */
	private EcuConfig currentDefinition;

	/**
	 * Only stored and returned by the accessors below; nothing in this class reads it.
	 */
	private DefinitionLoader definitionLoader;

	/** Definitions loaded from the configured definition entries. */
	private ArrayList extraDefinitions;

	/** Weak references to every definition that has been switched in. */
	private List weakDefinitions;

	/**
	 * Entries from AppSettings, replaced on every loadDefinitions call; findLoader searches it, so
	 * it must be loaded before getConnectedDefinitions runs.
	 */
	private ArrayList definitionList;

	private ConnectionManager connectionManager;
	private ConnectionStatus dataLogger;

	/**
	 * Set at the start of onCreate so the static accessors below can reach the fields of this
	 * object.
	 */
	private static AppState instance;
	/**
	 * Registered by the UI through setHandler; while it is null, postMessage drops messages.
	 */
	private static Handler handler;

	/**
	 * Both flags are only stored and returned here; the activities decide what they mean.
	 */
	private static boolean activeFlag = false;

	private static boolean pausedFlag = false;

	/** The time we started up. */
	private static long startTime = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		AppLog.getInstance().log("Startup");

		// A failed version lookup only logs its message, so startup continues.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppLog.getInstance().log(String.format("Installed version: %s", pinfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.getInstance().log(e.getLocalizedMessage());
		}

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Writes every stored preference key and value to the app log for diagnostics.
		for (Map.Entry<String, ?> entry: appPrefs.getAll().entrySet())
		{
			AppLog.getInstance().log("SharedPreference:" + entry.getKey() + ":" + entry.getValue());
		}

		// Settings and Dropbox are initialized before loadDefinitions, which reads entries from
		// AppSettings and checks their files through DropboxHelper.
		AppSettings.INSTANCE.init();
		DropboxHelper.INSTANCE.init();

		// Starts with an EcuConfig built with -1, so getAllDefinitions always has a first element
		// before any switch.
		currentDefinition = new EcuConfig(-1);

		extraDefinitions = new ArrayList();
		weakDefinitions = new ArrayList();

		connectionManager = new ConnectionManager();
		dataLogger = new ConnectionStatus();

		Initializer.INSTANCE.init();
		loadDefinitions();

		// Guarded so that the first recorded start time is kept if onCreate runs again in the same
		// process.
		if (startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
	}

	public static boolean isConnected()
	{
		return instance.connectionManager.isConnected();
	}

	/**
	 * Returns true only when it reset the connection and called connect; it does not wait for the
	 * connection to come up.
	 */
	public static boolean reconnectIfNeeded()
	{
		boolean kicked = false;
		if (isConnected() == false)
		{
			instance.connectionManager.resetConnection();
			instance.connectionManager.connect();
			kicked = true;
		}
		return kicked;
	}

	public static void broadcastAction(String action)
	{
		instance.sendBroadcast(new Intent(action));
	}

	public static Context getContext()
	{
		return instance;
	}

	public static AppState getInstance()
	{
		return instance;
	}

	public static void setHandler(Handler handler)
	{
		AppState.handler = handler;
	}

	/**
	 * Takes a pooled Message and carries the UiMessage in obj; the handler's thread receives it.
	 */
	public static void postMessage(UiMessage msg)
	{
		if (handler != null)
		{
			Message m = Message.obtain();
			m.obj = msg;
			handler.sendMessage(m);
		}
	}

	public final synchronized EcuConfig getCurrentDefinition()
	{
		return currentDefinition;
	}

	/**
	 * Indexes the combined list, so 0 is the current definition and 1..n are the loaded ones; with
	 * two loaded, get(2) returns the second loaded definition.
	 */
	public final synchronized EcuConfig getDefinition(int i)
	{
		// Do a bit of type conversion here
		return (EcuConfig)getAllDefinitions().get(i);
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching the stored
	 * definitions.
	 */
	public final synchronized List getAllDefinitions()
	{
		List result = new ArrayList();

		// Add the current definition first
		result.add(currentDefinition);

		// now add the loaded definitions
		result.addAll(extraDefinitions);
		return result;
	}

	/**
	 * Keeps definitions with no matching entry, such as the initial -1 definition, and those whose
	 * entry is enabled.
	 */
	public final synchronized List getConnectedDefinitions()
	{
		List result = new ArrayList();
		for (EcuConfig definition : (List<EcuConfig>)getAllDefinitions())
		{
			DefinitionEntry entry = findLoader(definition);
			if (entry == null || entry.isEnabled())
				result.add(definition);
		}
		return result;
	}

	private synchronized void setCurrentDefinition(EcuConfig definition)
	{
		this.currentDefinition = definition;
	}

	/**
	 * Accepts only when p is at least the highest priority accepted so far; e.g. after priority 5,
	 * p=3 returns false and p=5 succeeds. The old definition is cleaned up before the swap, and
	 * the new one loads its dialogs and is added to weakDefinitions.
	 */
	public final synchronized boolean switchDefinition(EcuConfig definition, int p)
	{
		// Bump the priority so we know who is the boss.
		if (p >= priority)
		{
			priority = p;

			//Clean up current definition.
			if (getCurrentDefinition() != null)
				getCurrentDefinition().cleanUp();

			// Swap in the new def
			setCurrentDefinition(definition);

			// Load dialogs for the definition
			definition.loadDialogs();

			// Add to the weak def list
			weakDefinitions.add(new WeakReference(definition));

			// Sign it off
			return true;
		}
		return false;
	}

	public final DefinitionLoader getDefinitionLoader()
	{
		return definitionLoader;
	}

	public final void setDefinitionLoader(DefinitionLoader loader)
	{
		definitionLoader = loader;
	}

	/**
	 * Returns our only instance of the connection.
	 */
	public static TuningSession getConnection()
	{
		return instance.connectionManager;
	}

	/**
	 * Returns our only instance of the logger.
	 */
	public static ConnectionStatus getDataLogger()
	{
		return instance.dataLogger;
	}

	public static boolean isDebuggable()
	{
		// Tests the FLAG_DEBUGGABLE bit of the application flags.
		return (0 != (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static void setActiveFlag(boolean f)
	{
		activeFlag = f;
	}

	public static boolean isActiveFlag()
	{
		return activeFlag;
	}

	public static void setPausedFlag(boolean pausedFlag)
	{
		AppState.pausedFlag = pausedFlag;
	}

	public static boolean isPausedFlag()
	{
		return pausedFlag;
	}

	/**
	 * Matches by reference identity and returns the first entry that holds this exact definition,
	 * or null.
	 */
	private DefinitionEntry findLoader(EcuConfig def)
	{
		for (Iterator i = definitionList.iterator(); i.hasNext();)
		{
			DefinitionEntry entry = (DefinitionEntry)i.next();

			if (entry.getDefinition() == def)
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Parses each entry whose file exists in Dropbox, links the result to its entry, and replaces
	 * extraDefinitions in one assignment at the end.
	 */
	public final void loadDefinitions()
	{
		definitionList = AppSettings.loadDefinitionEntries();
		ArrayList tempDefList = new ArrayList();

		for (Iterator i = definitionList.iterator(); i.hasNext();)
		{
			DefinitionEntry entry = (DefinitionEntry)i.next();
			EcuConfig def = null;

			// A new parser is created for each entry.
			DefinitionParser kii = new DefinitionParser(null);

			if (DropboxHelper.INSTANCE.fileExists(entry.getPath()))
			{
				String path = entry.getPath();
				try
				{
					def = kii.parse(path,
							0,
							true);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// def is still null after an IOException, so a failed parse leaves the entry
				// without a definition and adds nothing.
				if (def != null)
				{
					entry.setDefinition(def);
					tempDefList.add(def);
				}
			}
			else
			{
				Log.e("AppState", "Couldn't load definition file at " + entry.getPath() + " for device " + entry.getDeviceName());
			}
		}

		extraDefinitions = tempDefList;
	}

	public final ArrayList getDefinitionEntries()
	{
		return definitionList;
	}

	public static long getStartTime()
	{
		return startTime;
	}
}
