/*
 * Holds a project's persisted settings and drives the background load of its controller
 * definitions through a small state machine. initialise sets INITIALISING, makes a fresh
 * EcuDefinitionProvider and runs loadDefinitions on the app executor. loadDefinitions parses
 * firmware.ini and then each enabled CAN device with DefinitionParseCallable, adds each Controller
 * to the provider and starts its realtime thread, and ends in VALID or INVALID. invalidate and a
 * later initialise replace the provider, and a load that finds its provider replaced stops its own
 * controllers and quits. mStateLock guards the state, the provider swap and the pending
 * initialised event, and its notifyAll wakes awaitValidity. The remaining methods build file paths
 * from the project name through FileManager.
 */
package com.elleren.project.persisted;

import android.util.Log;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.definition.DefinitionParser;
import com.elleren.ecu.CanChannel;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.file_io.FileCreateException;
import com.elleren.file_io.FileManager;
import com.elleren.file_io.SizedFileInputStream;
import com.elleren.log.DebugLog;
import com.elleren.msq.MsqLoader;
import com.elleren.notification.NotificationManager2;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;
import com.elleren.session.TuneSyncer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A project: one ECU signature, its definition files, tunes, logs and dashboards under
 * ElleRen/Projects/&lt;name&gt;. Saved as elleren.project JSON by ProjectManager, so only the plain
 * fields are persisted; the loaded definitions and the load state are transient.
 */
public class Project {
    /**
     * Package-private so DefinitionParseCallable's Log.d calls can use it.
     */
    static final String LOGTAG = "Project";
    /**
     * Parsed first, under namespace "main" and the main controller CAN id, before any CAN device
     * definition.
     */
    private static final String MAIN_DEFINITION_FILE = "firmware.ini";

    /**
     * Goes UNINITIALISED, then INITIALISING in initialise, then LOADING once the background load
     * starts, and ends in VALID, or in INVALID on a failed load or invalidate; awaitValidity only
     * returns on the last two.
     */
    public enum State {
        UNINITIALISED,
        INITIALISING,
        LOADING,
        VALID,
        INVALID
    }

    private String mName;
    private String mSignature;
    private String mMatchedDefinitionFileName;
    private ECUSpecifics mECUSpecifics;
    private List<CanChannel> mCanDevices = new ArrayList<>();
    private int mMainControllerCanID;
    private Set<String> mFilteredLogEntries = new HashSet<>();

    /**
     * Package-private so DefinitionParseCallable can lock it; transient, so it is never written to
     * the project JSON.
     */
    final transient Object mDefinitionLock = new Object();
    /**
     * Guards mState, the mECUDefinitionProvider swap and mInitialisedEventPending, and is the
     * monitor awaitValidity waits on.
     */
    private final transient Object mStateLock = new Object();
    private transient State mState = State.UNINITIALISED;
    /**
     * Replaced on each initialise and nulled by invalidate; a running loadDefinitions compares its
     * own copy with this field to learn whether its load is still current.
     */
    private transient EcuDefinitionProvider mECUDefinitionProvider;
    /**
     * Set when the initialised event is asked for before the state is VALID; loadDefinitions reads
     * and clears it once its load ends.
     */
    private transient boolean mInitialisedEventPending;

    /** Used by Gson, so the transient fields get their initial values. */
    private Project() {
    }

    public Project(String name, String signature) {
        mName = name;
        mSignature = signature;
        mECUSpecifics = new ECUSpecifics(this, signature);
    }

    public String getName() {
        return mName;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the name alone, and a project with a null name equals nothing, not
        // even itself.
        return o instanceof Project && mName != null && mName.equals(((Project) o).mName);
    }

    @Override
    public int hashCode() {
        // Matches equals: the name's hash, or 0 for a null name.
        return mName != null ? mName.hashCode() : 0;
    }

    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    private void setState(State state) {
        synchronized (mStateLock) {
            mState = state;
            // Wakes every thread blocked in awaitValidity so it can re-check the new state.
            mStateLock.notifyAll();
        }
    }

    public boolean isInitialisingOrLoading() {
        // Reads the state once, so both comparisons test the same value.
        State state = getState();
        return state == State.INITIALISING || state == State.LOADING;
    }

    /**
     * Blocks until the project's definitions have loaded. Must not be called on the UI thread.
     */
    public void awaitValidity() {
        synchronized (mStateLock) {
            // The loop re-checks after each wake-up, so a change to LOADING or a spurious wake-up
            // keeps the caller waiting.
            while (mState != State.VALID && mState != State.INVALID) {
                try {
                    mStateLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; returning here means the state may still be
                    // INITIALISING or LOADING.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Starts loading the project's definitions and tunes in the background: firmware.ini as "main",
     * then each enabled CAN device's definition under its own namespace.
     */
    public void initialise() {
        setState(State.INITIALISING);
        // A new provider makes any load still running from an earlier initialise see that it is
        // stale when it finishes.
        mECUDefinitionProvider = new EcuDefinitionProvider();
        // Covers a project whose ECUSpecifics was never set, such as one built by the no-arg
        // constructor.
        if (mECUSpecifics == null) {
            mECUSpecifics = new ECUSpecifics(this, mSignature);
        }
        ElleRenApplication.sendAppBroadcast("com.elleren.BROADCAST_ACTION_PROJECT_INITIALISE_START");
        // The load runs on the app executor, so initialise returns at once and callers learn of
        // the result through the state.
        ElleRenApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadDefinitions();
            }
        });
    }

    private void loadDefinitions() {
        // Local copy of the provider this load fills; the field may be replaced or nulled while
        // the load runs.
        EcuDefinitionProvider provider = mECUDefinitionProvider;
        // Assumes the notification manager's progress monitor is a TaskProgress, or the cast
        // throws.
        TaskProgress progress = (TaskProgress) NotificationManager2.INSTANCE.getProgressMonitor();
        progress.beginTask("Loading project " + mName);
        setState(State.LOADING);
        try {
            // call() runs on this thread rather than being submitted, so the main definition and
            // then each device are parsed one after another; main passes parseFlags false, devices
            // pass true.
            Controller main = new DefinitionParseCallable(this, MAIN_DEFINITION_FILE, "main", mMainControllerCanID, false,
                    progress.createChildMonitor()).call();
            provider.addEcu(main);
            // Main's realtime thread starts as soon as it is added, before any device definition
            // is parsed.
            main.startRtmThread();
            // For each device the label is the definition file, the name the namespace and the
            // index the CAN id.
            for (CanChannel device : getCanDevices()) {
                if (device.isEnabled()) {
                    Controller controller = new DefinitionParseCallable(this, device.getLabel(), device.getName(), device.getIndex(), true,
                            progress.createChildMonitor()).call();
                    provider.addEcu(controller);
                    controller.startRtmThread();
                }
            }
            boolean current;
            // The check and the VALID state are set under one lock, so invalidate cannot null the
            // provider between them.
            synchronized (mStateLock) {
                current = provider == mECUDefinitionProvider;
                if (current) {
                    setState(State.VALID);
                }
            }
            // A stale load stops the realtime threads it started and returns without touching the
            // state or delivering the pending event; the finally block still ends the progress.
            if (!current) {
                // Invalidated while loading
                for (Controller controller : provider.getEcus()) {
                    controller.stopRtmThread();
                }
                return;
            }
        } catch (Exception e) {
            // Any failure, also one in a device after main was added, sets INVALID; the pending
            // event below is still delivered.
            DebugLog.error("Project load failed", e);
            setState(State.INVALID);
        } finally {
            // Ends the progress task on success, on a stale load and on failure alike.
            progress.done();
        }
        boolean notify;
        // Read and cleared under the lock, so this load delivers a pending event at most once.
        synchronized (mStateLock) {
            notify = mInitialisedEventPending;
            mInitialisedEventPending = false;
        }
        if (notify) {
            ElleRenApplication.getProjectManager().notifyProjectInitialised(this);
        }
    }

    /**
     * Tells the ProjectManager that the project has initialised, now if it has, else when the
     * load ends.
     */
    public void scheduleProjectInitialisedEvent() {
        synchronized (mStateLock) {
            // The flag is also set when the state is INVALID; with no load running it waits for
            // the next load to end.
            if (mState != State.VALID) {
                mInitialisedEventPending = true;
                return;
            }
        }
        ElleRenApplication.getProjectManager().notifyProjectInitialised(this);
    }

    /**
     * Tears the project down: stops the definitions' realtime threads and drops them.
     */
    public void invalidate() {
        EcuDefinitionProvider provider;
        synchronized (mStateLock) {
            // Nulling the field under the lock is what a running loadDefinitions detects as a
            // stale load.
            provider = mECUDefinitionProvider;
            mECUDefinitionProvider = null;
        }
        if (provider != null) {
            for (Controller controller : provider.getEcus()) {
                controller.stopRtmThread();
            }
        }
        // INVALID also wakes awaitValidity waiters.
        setState(State.INVALID);
    }

    /**
     * Starts and at once ends a progress task, leaving only the loaded message.
     */
    public void createPreviouslyLoadedNotification() {
        TaskProgress progress = (TaskProgress) NotificationManager2.INSTANCE.getProgressMonitor();
        progress.beginTask("Project " + mName + " loaded");
        progress.done();
    }

    /**
     * Copies the given INI file (relative to the ElleRen folder) into the project as firmware.ini.
     */
    public void promoteDefinition(String definitionPath) throws FileCreateException {
        // The copy comes first, so if it throws FileCreateException the matched file name stays as
        // it was.
        FileManager.INSTANCE.promoteIniFile(definitionPath, mName);
        // Stores the source path as given, not firmware.ini; the project is not saved here.
        mMatchedDefinitionFileName = definitionPath;
    }

    public String getMatchedDefinitionFileName() {
        return mMatchedDefinitionFileName;
    }

    public EcuDefinitionProvider getECUDefinitionProvider() {
        return mECUDefinitionProvider;
    }

    public ECUSpecifics getECUSpecifics() {
        return mECUSpecifics;
    }

    /**
     * @return the project file opened for reading, else the shared one of that name in ElleRen/ini
     * (AndroidSensors.ini, custom.ini), or null if neither can be opened.
     */
    public SizedFileInputStream getProjectDefinitionFile(String file) {
        try {
            // For project "A" and file "custom.ini" this tries "Projects/A/custom.ini" first, then
            // "ini/custom.ini".
            return FileManager.INSTANCE.openProjectFile("Projects/" + mName + "/" + file);
        } catch (FileNotFoundException e) {
            try {
                return FileManager.INSTANCE.openProjectFile("ini/" + file);
            } catch (FileNotFoundException e2) {
                return null;
            }
        }
    }

    public void loadArrayFromIncFile(String file, int[] target, int max) {
        try {
            // Reads from the project's inc folder into target with max passed through; an
            // IOException is only logged, so the caller cannot tell a failed read from a good one.
            FileManager.INSTANCE.readIntegerLines("Projects/" + mName + "/inc/" + file, target, max);
        } catch (IOException e) {
            DebugLog.error("Failed to read " + file, e);
        }
    }

    public OutputStream getIncFileWriter(String file) throws FileNotFoundException {
        // Opens the file in the project's inc folder for writing.
        return FileManager.INSTANCE.openOutputStream(mName, "inc", file);
    }

    public File getDirectory() {
        return FileManager.INSTANCE.getProjectFile(mName, "");
    }

    public File getLogDirectory() {
        return FileManager.INSTANCE.getProjectFile(mName, "logs");
    }

    public File getTunesDirectory() {
        return FileManager.INSTANCE.getProjectFile(mName, "tunes");
    }

    public Reader getDashboardReader(String dashboardFile) throws IOException {
        return FileManager.INSTANCE.openReader("Projects/" + mName + "/dashboards/" + dashboardFile);
    }

    public Reader getTableDashboardReader(String file) throws FileNotFoundException {
        try {
            return FileManager.INSTANCE.openReader("Projects/" + mName + "/dashboards/table/" + file);
        } catch (java.io.UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException; it is turned into a
            // FileNotFoundException to fit this method's narrower throws clause.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public TuneSyncer getTuneManager() {
        // Returns the application-wide comms manager, the same object for every project.
        return ElleRenApplication.getCommsManager();
    }

    public List<CanChannel> getCanDevices() {
        // Replaces a null list with an empty one, so callers never get null from here.
        if (mCanDevices == null) {
            mCanDevices = new ArrayList<>();
        }
        return mCanDevices;
    }

    public void setCanDevices(List<CanChannel> canDevices) {
        // Stores the list as given; a null is replaced on the next getCanDevices.
        mCanDevices = canDevices;
    }

    public int getMainControllerCanID() {
        return mMainControllerCanID;
    }

    public void setMainControllerCanID(int mainControllerCanID) {
        mMainControllerCanID = mainControllerCanID;
    }

    public Set<String> getFilteredLogEntries() {
        // Same null guard as getCanDevices.
        if (mFilteredLogEntries == null) {
            mFilteredLogEntries = new HashSet<>();
        }
        return mFilteredLogEntries;
    }

    /**
     * Takes the ECU settings from the preferences into the project and saves it.
     */
    public void settingsFromPrefs() {
        // The flags are changed in memory first, so a failed save, which is only logged, leaves
        // them changed but unsaved.
        mECUSpecifics.setFlags(AppPreferences.INSTANCE.getEcuSettings());
        try {
            ElleRenApplication.getProjectManager().saveProject(this);
        } catch (IOException e) {
            DebugLog.error("Failed to save project " + mName, e);
        }
    }

    /**
     * Parses one definition file into a Controller, then loads the matching "<namespace>.msq"
     * tune into it if that file exists.
     */
    static class DefinitionParseCallable implements Callable<Controller> {

        final /* synthetic */ Project project;
        private ProgressMonitor mProgressMonitor;
        private String mDefinitionFileName;
        private String mNamespace;
        private int mCanId;
        private boolean mParseFlags;

        /**
         * parseFlags is passed through to parseDefinition unchanged: false for the main
         * definition, true for CAN devices.
         */
        DefinitionParseCallable(Project project, String definitionFileName, String namespace, int canId, boolean parseFlags, ProgressMonitor progressMonitor) {
            this.project = project;
            this.mDefinitionFileName = definitionFileName;
            this.mNamespace = namespace;
            this.mCanId = canId;
            this.mParseFlags = parseFlags;
            this.mProgressMonitor = progressMonitor;
        }

        public Controller call() throws IOException {
            Controller definition;
            // The whole parse and tune load runs under the project's definition lock, so two of these
            // callables for the same project run one after the other.
            synchronized (this.project.mDefinitionLock) {
                // Assumes the child monitor handed in is a TaskProgress.
                TaskProgress monitor = (TaskProgress) this.mProgressMonitor;
                DefinitionParser parser = new DefinitionParser();
                monitor.updateTaskName("Parsing " + this.mDefinitionFileName);
                Log.d(Project.LOGTAG, "About to parse " + this.mDefinitionFileName);
                definition = parser.parseDefinition(this.mDefinitionFileName, this.mNamespace, this.mCanId, this.mParseFlags, this.mProgressMonitor, this.project);
                // Only the "main" definition gets the two extra ini files. They must be merged before
                // applyUiElements.
                if ("main".equals(this.mNamespace)) {
                    // Passing the project lets the parser find these through
                    // getProjectDefinitionFile, so a copy in the project folder wins over the
                    // shared ini one.
                    parser.parseFile(definition, "AndroidSensors.ini", false, null, this.project);
                    parser.parseFile(definition, "custom.ini", false, null, this.project);
                }
                parser.applyUiElements(definition);
                Log.d(Project.LOGTAG, "Parse complete " + this.mDefinitionFileName);
                Log.d(Project.LOGTAG, definition.describe());
                // Order matters here: references are resolved first, then initialise, then validate.
                definition.computeSizes();
                definition.sortVariables();
                // The definition is marked ready before its tune is loaded.
                definition.setReady(true);

                DebugLog.debug("Project attempting to load " + this.mNamespace + ".msq...");
                // The tune is named after the namespace, so the main definition loads "main.msq"
                // and each device its own name plus ".msq".
                MsqLoader msqFile = new MsqLoader(this.mNamespace + ".msq", definition);
                // A missing msq is not an error. The definition is returned without a tune loaded.
                if (msqFile.fileExists()) {
                    DebugLog.debug("...msq does exist so loading it");
                    monitor.updateTaskName("Loading project tune");
                    // Resets the percentage left over from parsing before the tune load reports
                    // its own progress.
                    monitor.setPercentDone(0);
                    // The lock object from TuneSyncer.getLock is handed to the tune load.
                    Object state = TuneSyncer.getLock();
                    msqFile.load(this.mProgressMonitor, state);
                } else {
                    DebugLog.debug("...but msq does not exist");
                }

                Log.d(Project.LOGTAG, definition.describe());
                monitor.done();
            }
            return definition;
        }
    }
}
