/*
 * Synchronises the controller's tune with the project's .msq file through a state machine held in
 * SyncState. A start method stores the callback and progress monitor and enters a state. Each
 * state's onEnter starts its work: a page read, a page write, a save through MsqSaveIntentService,
 * or waiting for a dialog. Events such as onLoaded, onComplete or the user's dialog choice then
 * move it on. Each finished flow closes the progress, calls the callback and returns to IDLE.
 * importTuneFile and loadLocalTune work on the tune file directly, using TuneSyncer's lock.
 */
package com.elleren.session;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.elleren.ElleRenApplication;
import com.elleren.pagesync.ReadAllPagesOperation;
import com.elleren.pagesync.WriteAllPagesOperation;
import com.elleren.diff.DifferenceReport;
import com.elleren.ecu.Controller;
import com.elleren.error.TuneLoadError;
import com.elleren.error.TuneSyncError;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;
import com.elleren.msq.MsqLoader;
import com.elleren.msq.MsqSaveIntentService;
import com.elleren.dialog.TuneDifferenceDialog;
import com.elleren.progress.ProgressMonitor;
import com.elleren.progress.TaskProgress;
import com.elleren.ui.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is responsible for state transitions and starting up the various
 * controllers to synchronise the current in memory tune with the tune file.
 */
public class TuneSynchroniser implements TuneDifferenceDialog.TuneDifferenceListener {
    private static final String LOG_TAG = TuneSynchroniser.class.getName();

    private final Controller controller;
    private final AutoSaveScheduler autoSaveScheduler;

    /**
     * Monitor for the running flow; the start methods set it, and it is nulled right after done(),
     * so every new flow needs a monitor passed in.
     */
    private ProgressMonitor progress;

    /**
     * Listener for the running flow; the states always cast it to TuneSyncer, so callers must pass
     * one.
     */
    private SyncListener callback;

    private final String tuneName;

    /**
     * Changed only through setState, which also runs the new state's onEnter.
     */
    SyncState state;

    private String pendingFileName;

    /**
     * Field initializers, including messageHandler, run before this body, so the handler exists
     * before any state can use it; IDLE's onEnter is the default no-op.
     */
    public TuneSynchroniser(Controller controller, String tuneName) {
        this.controller = controller;
        this.tuneName = tuneName;
        autoSaveScheduler = new AutoSaveScheduler(tuneName);
        setState(SyncState.IDLE);
    }

    public interface SyncListener {
        void onSyncFinished();

        void onSyncError(Exception caught);
    }

    /**
     * Each constant overrides only the events it handles; the defaults do nothing, so an event
     * that reaches a state not expecting it, such as onComplete during
     * AWAIT_TUNE_DIFF_USER_DECISION, is dropped.
     */
    enum SyncState {
        IDLE,
        /**
         * Passes straight through: its onEnter picks a read state, whose onEnter starts the read,
         * all within the setState call made by startSync.
         */
        PERFORM_SYNC {
            @Override
            public void onEnter(TuneSynchroniser m) {
                if (m.controller.hasProjectTune()) {
                    DebugLog.debug("Synchroniser - have project tune. Load ECU->RAM");
                    m.setState(SyncState.LOAD_ECU_TO_RAM_WITH_PROJECT_TUNE);
                } else {
                    DebugLog.debug("Synchroniser - don't have project tune. Load ECU->RAM");
                    m.setState(SyncState.LOAD_ECU_TO_RAM_NO_PROJECT_TUNE);
                }
            }  
        },
        /**
         * Used when there is no project tune: the controller's tune is read and then saved as the
         * project tune.
         */
        LOAD_ECU_TO_RAM_NO_PROJECT_TUNE {
            @Override
            public void onEnter(TuneSynchroniser m) {
                startTuneRead(m, "Load tune from controller");
            }

            @Override
            public void onLoaded(TuneSynchroniser m) {
                m.setState(SyncState.SAVE_PROJECT_TUNE);
            }

            @Override
            public void onError(TuneSynchroniser m, Exception ex) {
                ((TaskProgress) m.progress).done();
                m.progress = null;
                // Closes the monitor and wraps the cause in a TuneSyncError so the callback sees
                // which step failed.
                TuneSyncError tfe = new TuneSyncError("Unable to read tune data from ECU", ex);
                ((TuneSyncer) m.callback).onSyncError(tfe);
                m.setState(SyncState.IDLE);                
            }    
        },
        /**
         * Used when a project tune exists: the controller's tune is read so it can be compared.
         */
        LOAD_ECU_TO_RAM_WITH_PROJECT_TUNE {
            @Override
            public void onEnter(TuneSynchroniser m) {
                startTuneRead(m, "Verify project tune with " + m.controller.getEcuName() + " controller");
            }

            @Override
            public void onLoaded(TuneSynchroniser m) {
                // When the report shows changes, the progress stays open because the state the
                // user then picks reuses the same monitor.
                DifferenceReport diff = new DifferenceReport(m.controller);
                if (diff.getChanged()) {
                    BackgroundExecutor.showDialog(TuneDifferenceDialog.newInstance(m));
                    m.setState(SyncState.AWAIT_TUNE_DIFF_USER_DECISION);
                } else {
                    // Notify view that the process is complete.
                    ((TaskProgress) m.progress).done();
                    m.progress = null;
                    ((TuneSyncer) m.callback).onSyncFinished();
                    m.setState(SyncState.IDLE);                
                }
            }

            @Override
            public void onError(TuneSynchroniser m, Exception ex) {
                ((TaskProgress) m.progress).done();
                m.progress = null;
                TuneSyncError tfe = new TuneSyncError("Unable to read tune data from ECU", ex);
                ((TuneSyncer) m.callback).onSyncError(tfe);
                m.setState(SyncState.IDLE);                
            }
        },
        /**
         * Saves to the project directory as tuneName plus ".msq"; MsqSaveIntentService answers
         * through messageHandler, which leads to onComplete.
         */
        SAVE_PROJECT_TUNE {
            @Override
            public void onEnter(TuneSynchroniser m) {
                ((TaskProgress) m.progress).updateTaskName("Saving current tune");
                m.controller.copyPreviousToRtm();
                // For tuneName "CurrentTune" and project directory /x/proj this gives
                // /x/proj/CurrentTune.msq.
                String destinationFileName = ElleRenApplication.getCurrentProject().getDirectory().getAbsolutePath() + "/" + m.tuneName + ".msq";
                Intent intent = new Intent(ElleRenApplication.getAppContext(), MsqSaveIntentService.class);
                intent.putExtra("INTENT_EXTRA_DEFINITION_INDEX", m.controller.getEcuName());
                intent.putExtra("INTENT_EXTRA_FILENAME", destinationFileName);
                intent.putExtra("messenger", new Messenger(m.messageHandler));
                ElleRenApplication.getAppContext().startService(intent);
                m.controller.markTuneSaved();
            }

            // messageHandler has already closed and nulled the progress before calling this, so
            // only the callback and the state remain.
            @Override
            public void onComplete(TuneSynchroniser m) {
                ((TuneSyncer) m.callback).onSyncFinished();
                m.setState(SyncState.IDLE);
            }
        },
        /**
         * Waits for TuneDifferenceDialog, whose buttons call writeLocalTuneToEcu or
         * updateLocalTuneFromEcu; onEnter is empty because the dialog is shown before this state
         * is entered.
         */
        AWAIT_TUNE_DIFF_USER_DECISION {
            @Override
            public void onEnter(TuneSynchroniser m) {

            }
            
            @Override
            public void onUpdateEcuChosen(TuneSynchroniser m) {
                m.setState(SyncState.WRITE_LOCAL_TUNE_TO_CONTROLLER);
            }

            @Override
            public void onUpdateProjectChosen(TuneSynchroniser m) {
                m.setState(SyncState.UPDATE_LOCAL_TUNE_FROM_CONTROLLER);
            }
        },
        WRITE_LOCAL_TUNE_TO_CONTROLLER {
            @Override
            public void onEnter(TuneSynchroniser m) {
                writeTuneToController(m);
            }

            @Override
            public void onWriteSuccess(TuneSynchroniser m) {
                Log.d(LOG_TAG, "WriteAllPagesHelper success");
                // Notify view that the process is complete.
                ((TaskProgress) m.progress).done();
                m.progress = null;
                ((TuneSyncer) m.callback).onSyncFinished();
                m.setState(SyncState.IDLE);
            }

            @Override
            public void onWriteError(TuneSynchroniser m, Exception ex) {
                ((TaskProgress) m.progress).updateTaskName("Error!");
                ((TaskProgress) m.progress).done();
                m.progress = null;
                TuneSyncError tfe = new TuneSyncError("Unable to write tune data to ECU", ex);
                ((TuneSyncer) m.callback).onSyncError(tfe);
                m.setState(SyncState.IDLE);
            }
        },
        /**
         * Runs the same save sequence as SAVE_PROJECT_TUNE, entered when the user picks
         * update_project.
         */
        UPDATE_LOCAL_TUNE_FROM_CONTROLLER {
            @Override
            public void onEnter(TuneSynchroniser m) {
                ((TaskProgress) m.progress).updateTaskName("Saving current tune");
                // Sync 'previous' data to 'current' data.
                m.controller.copyPreviousToRtm();
                String destinationFileName = ElleRenApplication.getCurrentProject().getDirectory().getAbsolutePath() + "/" + m.tuneName + ".msq";
                Intent intent = new Intent(ElleRenApplication.getAppContext(), MsqSaveIntentService.class);
                intent.putExtra("INTENT_EXTRA_DEFINITION_INDEX", m.controller.getEcuName());
                intent.putExtra("INTENT_EXTRA_FILENAME", destinationFileName);
                intent.putExtra("messenger", new Messenger(m.messageHandler));
                ElleRenApplication.getAppContext().startService(intent);
                m.controller.markTuneSaved();
            }

            @Override
            public void onComplete(TuneSynchroniser m) {
                ((TuneSyncer) m.callback).onSyncFinished();
                m.setState(SyncState.IDLE);
            }
        },
        /**
         * Saves to the caller's pendingFileName rather than the project path, and finishes with
         * releaseTuneHandle rather than onSyncFinished.
         */
        MANUAL_TUNE_SAVE {
            @Override
            public void onEnter(TuneSynchroniser m) {
                // String.replace removes every occurrence, not just a prefix; with external
                // storage at /sdcard, /sdcard/tunes/a.msq is shown as /tunes/a.msq.
                final String shortFileName = m.pendingFileName.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
                ((TaskProgress) m.progress).updateTaskName(shortFileName);
                Intent intent = new Intent(ElleRenApplication.getAppContext(), MsqSaveIntentService.class);
                intent.putExtra("INTENT_EXTRA_DEFINITION_INDEX", m.controller.getEcuName());
                intent.putExtra("INTENT_EXTRA_FILENAME", m.pendingFileName);
                intent.putExtra("messenger", new Messenger(m.messageHandler));
                ElleRenApplication.getAppContext().startService(intent);
                m.controller.markTuneSaved();
            }

            @Override
            public void onComplete(TuneSynchroniser m) {
                ((TuneSyncer) m.callback).releaseTuneHandle();
                m.setState(SyncState.IDLE); 
            }
        };
        
        public void onComplete(TuneSynchroniser m) { }
        public void onEnter(TuneSynchroniser m) { }
        public void onError(TuneSynchroniser m, Exception ex) { }
        public void onLoaded(TuneSynchroniser m) { }
        public void onUpdateEcuChosen(TuneSynchroniser m) { }
        public void onUpdateProjectChosen(TuneSynchroniser m) { }
        public void onWriteSuccess(TuneSynchroniser m) { }
        public void onWriteError(TuneSynchroniser m, Exception ex) { }

        /**
         * Shared by both read states; it restarts the monitor at 0% under the given task name
         * before the read begins.
         */
        static void startTuneRead(TuneSynchroniser m, String taskName) {
            ((TaskProgress) m.progress).beginTask(taskName);
            ((TaskProgress) m.progress).setPercentDone(0);
            new ReadAllPagesOperation(new ErrorForwarder(m), m.controller, m.progress).start();
        }
        
        static void writeTuneToController(TuneSynchroniser m) {
            ((TaskProgress) m.progress).beginTask("Writing tune to controller");
            ((TaskProgress) m.progress).setPercentDone(0);
            new WriteAllPagesOperation(new SuccessForwarder(m), m.controller, m.progress).start();
        }
    }

    // Values below 100 are progress percentages; anything else signals that the save has finished.
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // For example, what 42 sets 42%, and what 100 closes and nulls the progress and then
            // passes onComplete to the current state; the main looper runs this, so those
            // transitions happen on the main thread.
            if (msg.what < 100) {
                ((TaskProgress) progress).setPercentDone(msg.what);
            } else {
                ((TaskProgress) progress).done();
                progress = null;
                state.onComplete(TuneSynchroniser.this);
            }
        }
    };

    /**
     * The field is assigned before onEnter, so a nested setState inside onEnter, as in
     * PERFORM_SYNC, leaves the inner state current.
     */
    private void setState(SyncState state) {
        Log.d(LOG_TAG, "toState(): " + state.name());

        this.state = state;
        state.onEnter(this);
    }

    /**
     * Loads the tune from the local storage, if the tune file exists.
     */
    void loadLocalTune(ProgressMonitor progress) {
        // When the file is absent it does nothing and leaves the monitor alone; otherwise the
        // loader gets TuneSyncer.getLock(), the object importTuneFile synchronises on.
        MsqLoader loader = new MsqLoader(tuneName + ".msq", this.controller);
        if (loader.fileExists()) {
            DebugLog.debug("loading local msq");
            TaskProgress prog = (TaskProgress) progress;
            prog.beginTask("Reading tune file");
            prog.setPercentDone(0);

            loader.load(prog, TuneSyncer.getLock());
        }
    }

    public void loadTune() {
        // Only tells the auto-save scheduler that a constant changed; it starts no read and
        // changes no state.
        autoSaveScheduler.onConstantChanged();
    }

    public void writeLocalTuneToEcu() {
        // Acts only in AWAIT_TUNE_DIFF_USER_DECISION; in any other state the default no-op ignores
        // it, and the same holds for updateLocalTuneFromEcu.
        state.onUpdateEcuChosen(this);
    }

    public void updateLocalTuneFromEcu() {
        state.onUpdateProjectChosen(this);
    }

    /**
     * Replaces the project tune file in four steps: a parse check, a copy to a ".tmp" sibling,
     * deletion of the old file, then a rename; null or empty paths are rejected before the lock is
     * taken.
     */
    void importTuneFile(String filePath) throws TuneLoadError {
        if (filePath == null || filePath.equals("")) {
            throw new TuneLoadError("Supplied tune file path is empty.");
        }

        // The lock is held for the whole replacement, so other code synchronising on it never sees
        // the gap between the delete and the rename.
        synchronized (TuneSyncer.getLock()) {
            String projectName = ElleRenApplication.getCurrentProject().getName();
            FileManager fm = FileManager.INSTANCE;
            File importTune = fm.getProjectFile(projectName, tuneName + ".msq");

            // Test if we can open the file we are supposed to replace our current tune with.
            try (InputStream in = fm.openSdCardFile(filePath)) {
                // The source is read and parsed first, so a source that cannot be read or parsed
                // fails before the existing project tune is touched.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new InputStreamReader(in, "ISO-8859-1")));
            } catch (IOException | ParserConfigurationException | SAXException e) {
                throw new TuneLoadError("Specified tune file could not be opened.");
            }

            // The copy goes to a sibling temp file, so the old tune stays in place until the copy
            // succeeds; a failed copy deletes the partial temp file.
            File tempTune = new File(importTune.getPath() + ".tmp");

            try (OutputStream destinationStream = new FileOutputStream(tempTune);
                 InputStream sourceStream = fm.openSdCardFile(filePath)) {
                fm.copyStream(sourceStream, destinationStream);
                destinationStream.flush();                                                
            } catch (IOException ex) {
                tempTune.delete();
                throw new TuneLoadError("Problem occurred replacing project tune with new tune file.", ex);
            }

            // What File.renameTo does when the target exists depends on the platform, so the old
            // file is removed first.
            if (importTune.exists()) {
                importTune.delete();
                importTune = fm.getProjectFile(projectName, tuneName + ".msq");
            }

            if (!tempTune.renameTo(importTune)) {
                throw new TuneLoadError("Problem occurred replacing project tune with new tune file.");
            }
        }
    }

    /**
     * Each start method sets callback and progress before setState, because the state's onEnter
     * reads them at once.
     */
    void startManualTuneSave(SyncListener callback, String fileName, ProgressMonitor progress) {
        this.callback = callback;
        this.progress = progress;
        this.pendingFileName = fileName;
        setState(SyncState.MANUAL_TUNE_SAVE);
    }

    void startSync(SyncListener callback, ProgressMonitor progress) {
        this.callback = callback;
        this.progress = progress;
        setState(SyncState.PERFORM_SYNC);
    }
    
    /**
     * Skips the read and the comparison and writes the local tune straight to the controller.
     */
    void startWriteLocalTune(SyncListener callback, ProgressMonitor progress) {
        this.callback = callback;
        this.progress = progress;
        setState(SyncState.WRITE_LOCAL_TUNE_TO_CONTROLLER);
    }    
}
