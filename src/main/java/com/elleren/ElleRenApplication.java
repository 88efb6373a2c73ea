/*
 * Application entry point that keeps process-wide state behind static accessors: the instance used
 * as the app context, the project manager, the tune syncer, an optional UI handler and a cached
 * background thread pool. onCreate sets the instance first, starts crash reporting, builds the
 * managers and location tracking, logs device details, and then queues initBackgroundServices.
 * That background task copies default assets, loads or creates the project, logs preferences and
 * configures the image loader. Other classes reach the context and the current project only
 * through these statics, so they depend on onCreate having already run.
 */
package com.elleren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.elleren.command.ControllerCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Metadata;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;
import com.elleren.notification.ConnectionStatus;
import com.elleren.notification.StatusSource;
import com.elleren.comms.service.OnlineStateManager;
import com.elleren.project.persisted.Project;
import com.elleren.sensor.SensorLocationTracker;
import com.elleren.session.ProjectManager;
import com.elleren.session.TuneSyncer;
import com.elleren.svgutil.SvgImageDownloader;
import com.elleren.util.NamedThreadFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.DecimalFormatSymbols;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ElleRenApplication extends MultiDexApplication
{
    private static final String              TAG                = ElleRenApplication.class.getName();

    /**
     * Uses the locale's decimal separator, so the result is "-0123456789." in a dot locale and
     * "-0123456789," in a comma locale.
     */
    public static final String               NUMERIC_CHARS      = "-0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator();

    /**
     * Assigned on the main thread in onCreate and read by initBackgroundServices on a pool thread;
     * volatile makes that write visible to the other thread.
     */
    private static volatile ProjectManager   projectManager     = null;

    private Metadata       ecuDefinitions;
    private ConnectionStatus dataStore;
    private static ElleRenApplication instance;
    private static transient TuneSyncer      commsManager;

    private static Handler                   uiHandler;

    private static boolean                   startupDone;

    private static long                      startTime          = 0L;

    private static boolean                   debugging;

    /*
     * Cached thread pool so each task runs immediately, creating a new thread
     * if necessary.
     */
    private static final ExecutorService     backgroundExecutor = Executors.newCachedThreadPool(new NamedThreadFactory());



    /**
     * If no handler is set, the command is dropped. Otherwise it is sent as the message's obj for
     * the handler to unpack.
     */
    public static void postToHandler(ControllerCommand command)
    {
        if (uiHandler != null)
        {
            final Message msg = Message.obtain();
            msg.obj = command;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Logs the default shared preferences in sorted key order, then the separate store kept by
     * AppPreferences.
     */
    private void logPreferences()
    {
        final SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Map<String, ?> prefsMap = defSharedPrefs.getAll();
        for (final String key : new TreeSet<>(prefsMap.keySet()))
        {
            DebugLog.debug("SharedPreference:" + key + ":" + prefsMap.get(key));
        }
        AppPreferences.INSTANCE.logAllPreferences();
    }

    /**
     * Null until onCreate assigns the instance.
     */
    public static Context getAppContext()
    {
        return instance;
    }

    public static ProjectManager getProjectManager()
    {
        return projectManager;
    }

    public static Project getCurrentProject()
    {
        return projectManager.getCurrentProject();
    }

    public static long getStartTime()
    {
        return startTime;
    }



    public static ExecutorService getExecutor()
    {
        return backgroundExecutor;
    }

    public static boolean isDebugging()
    {
        return debugging;
    }

    public static ElleRenApplication getInstance()
    {
        return instance;
    }

    public Metadata getEcuDefinitions() {
        return ecuDefinitions;
    }

    /**
     * Returns null if there is no current project or no definition provider, instead of throwing.
     */
    public static Controller getEcuDefinition()
    {
        final Project project = ElleRenApplication.getCurrentProject();
        final EcuDefinitionProvider provider = project != null ? project.
                getECUDefinitionProvider() : null;
        return provider != null ? provider.getMainEcu() : null;
    }


    /**
     * Creates the ConnectionStatus the first time it is asked for, then returns that same object
     * on later calls.
     */
    public static StatusSource getDataStore()
    {
        if (instance.dataStore == null)
        {
            instance.dataStore = new ConnectionStatus();
        }
        return instance.dataStore;
    }

    public static TuneSyncer getCommsManager()
    {
        return commsManager;
    }

    /**
     * Runs on the background executor. Default assets are copied before the project loads, and
     * preferences are logged only after the load has been started.
     */
    private void initBackgroundServices()
    {
        {
            // Copy the default files from the assets
            FileManager.INSTANCE.copyDefaultAssets();
        }

        // Kick off the default project load
        projectManager.loadOrCreateProject();
        // Log settings
        logPreferences();
        // Set up image loading
        final ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.getApplicationContext());

        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO serves the most recently requested images first.
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        // A custom downloader so the image loader can also load SVG sources.
        configBuilder.imageDownloader(new SvgImageDownloader(getApplicationContext()));

        ImageLoader.getInstance().init(configBuilder.build());

    }

    public static void sendAppBroadcast(final String intentActionString)
    {
        Log.d(TAG, "Sending " + intentActionString);
        getInstance().sendBroadcast(new Intent(intentActionString));
    }

    public static void setDebugging(boolean enabled)
    {
        debugging = enabled;
    }

    /**
     * Quits the previous handler's looper before replacing it, so only one of these loopers stays
     * running.
     */
    public static void setHandler(final Handler uiHandler)
    {
        if (ElleRenApplication.uiHandler != null)
        {
            ElleRenApplication.uiHandler.getLooper().quit();
        }

        ElleRenApplication.uiHandler = uiHandler;
    }

    /**
     * The first call only records that startup has happened. Later calls show the previously
     * loaded notification for the current project, unless it is still initialising or loading.
     */
    public static void onStartupActivity()
    {
        DebugLog.debug("setStartupActivity() " + startupDone);
        if (startupDone)
        {
            final Project project = ElleRenApplication.getCurrentProject();
            if (project != null)
            {

                if (!project.isInitialisingOrLoading())
                {
                    project.createPreviouslyLoadedNotification();
                }
            }
        }
        startupDone = true;
    }



    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before anything else so that getAppContext works for AppPreferences, BuildFlags
        // and the managers created below.
        instance = this;
        CrashLogger.init();
        DebugLog.debug("/////// Application start ///////");

        commsManager = new TuneSyncer(OnlineStateManager.INSTANCE.getListener());
        projectManager = new ProjectManager();

        SensorLocationTracker.INSTANCE.start();

        // Log some info
        try
        {
            DebugLog.debug(String.format("Installed version: %s", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            DebugLog.debug(String.format("Model:%s\nBrand:%s\nOS version:%s\nSDK version:%d", Build.MODEL, Build.BRAND, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            DebugLog.debug(e.getLocalizedMessage());
        }

        // Queued only after projectManager exists, because initBackgroundServices calls it
        // straight away.
        backgroundExecutor.execute(this::initBackgroundServices);
        // The static guard keeps the first start time for the whole life of the process.
        if (startTime == 0L)
        {
            startTime = System.currentTimeMillis();
        }
    }

    public void setEcuDefinitions(Metadata metadata){
        ecuDefinitions = metadata;
    }

}
