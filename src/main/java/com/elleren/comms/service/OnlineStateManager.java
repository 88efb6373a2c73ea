/*
 * Drives the controller connection as a state machine held by a single enum instance. Public
 * calls, connection-handler messages, scheduled retries, event-bus events and command callbacks
 * all become calls on the current ConnectionState, or a direct setState. The normal path is
 * CONNECTING, DETECT_SIGNATURE, PENDING_PROJECT, DETECT_VERSION, START_GO_ONLINE_PROCESS,
 * PENDING_TUNE_VALID and then ONLINE, where an EcuPoller session runs. A lost link goes through
 * RECONNECT_ATTEMPT straight back to ONLINE. Each state keeps the manager in its own field, set on
 * entry, and all states share the static retryCount.
 */
package com.elleren.comms.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.command.CommandListener;
import com.elleren.command.ConfigTextCommand;
import com.elleren.command.SignatureQueryCommand;
import com.elleren.error.AggregateCommandRetryError;
import com.elleren.error.TuneConfigurationError;
import com.elleren.event.BooleanEvent;
import com.elleren.event.ErrorEvent;
import com.elleren.event.EventBus;
import com.elleren.event.NotifyEvent;
import com.elleren.event.StringEvent;
import com.elleren.file_io.FileManager;
import com.elleren.io.CommandExecutor;
import com.elleren.io.EcuPoller;
import com.elleren.io.StatsListener;
import com.elleren.burst.SerialConnection;
import com.elleren.burst.UsbConnectionManager;
import com.elleren.log.DebugLog;
import com.elleren.notification.ConnectionStatus;
import com.elleren.notification.StatusSource;
import com.elleren.session.TuneSyncer;

import java.lang.ref.WeakReference;

/*
 * OnlineStateManager is the head of the Online service
 * general modes are:
 * DISCONNECTED
 * DISCONNECTING
 * CONNECTING - opening the connection
 * CONNECTED_NO_COMMS
 * RECONNECT_ATTEMPT - retrying after the link was lost
 * DETECT_SIGNATURE - querying the controller signature
 * PENDING_PROJECT - waiting for configured project
 * DETECT_VERSION - running auto-detect on firmware version
 * START_GO_ONLINE_PROCESS - version detection finished, tune is being prepared
 * PENDING_TUNE_VALID - waiting for the tune to be ready
 * PENDING_USER_TUNE_CHANGE_COMPLETE - user changed bin file
 * CONNECTED_CONFIG_ERROR - tune configuration error
 * ONLINE - all set. Can be in logging
 * SHUTDOWN
 */
public enum OnlineStateManager implements StatsListener {
    /**
     * Field initialisers run before the constructor body. So both handlers and the listener bridge
     * exist, and the bus registrations are made, before the first setState. The handlers use the
     * no-argument Handler constructor, so they bind to the looper of the thread that first touches
     * INSTANCE, and that thread must have one.
     */
    INSTANCE;

    private static final String TAG = "OnlineStateManager";

    /**
     * Handles connection messages; holds the manager weakly.
     */
    public static class WeakStateHandler extends Handler {
        private final WeakReference<OnlineStateManager> managerRef;

        WeakStateHandler(final OnlineStateManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(final Message msg) {
            final OnlineStateManager manager = managerRef.get();
            // Codes come from the connection opened with this handler. 1 and 4 report the link
            // ready or not ready, 2 a disconnect and 3 a communication failure.
            switch (msg.what) {
                case 1:
                    manager.state.onCommReady(true);
                    break;

                case 2:
                    manager.setState(ConnectionState.DISCONNECTED);
                    endSession(manager);
                    break;

                case 3:
                    manager.state.onCommFailure();
                    // Runs after the state has reacted, so ONLINE or CONNECTED_CONFIG_ERROR has
                    // already moved to RECONNECT_ATTEMPT. The session is stopped whatever the
                    // state.
                    endSession(manager);
                    break;

                case 4:
                    manager.state.onCommReady(false);
                    break;
            }
        }
    }

    /**
     * Connection states. Each constant overrides the callbacks it reacts to.
     * {@link #retryCount} is shared between the states and reset by some of them on entry.
     */
    enum ConnectionState {
        DISCONNECTED {


            @Override
            public void enter(final OnlineStateManager manager) {
                DebugLog.debug(TAG, "entry DISCONNECTED");
                // Nulling the connection makes the next CONNECTING fetch a fresh one from
                // UsbConnectionManager.
                manager.connection = null;
                endSession(manager);
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showDisconnected();
            }
        },
        DISCONNECTING {

            @Override
            public void enter(final OnlineStateManager manager) {
                DebugLog.debug(TAG, "entry DISCONNECTING");
                // service is null before setService and after shutdown, and logging is then left
                // alone. Otherwise the service is cast to CommService.
                if (manager.service != null) {
                    ((CommService) manager.service).stopLogging();
                }
                endSession(manager);
                if (manager.connection != null) {
                    manager.connection.disconnect();
                }
                // The nested setState leaves DISCONNECTED current, so the outer setState's final
                // notify shows the disconnected display. DISCONNECTING itself shows nothing.
                manager.setState(DISCONNECTED);
            }

        },
        CONNECTING {
            private OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry CONNECTING");
                // Connecting needs both an unlocked file store and a current project. If either is
                // missing, the state drops back to DISCONNECTED without touching the connection.
                final boolean fsUnlocked = FileManager.INSTANCE.isUnlocked();
                final boolean gotProject = ElleRenApplication.getProjectManager().getCurrentProject() != null;
                final boolean pass = fsUnlocked && gotProject;
                DebugLog.debug(
                        "MissionControl",
                        String.format("go() %b %b %b", fsUnlocked, gotProject, pass));
                if (!pass) {
                    owner.setState(DISCONNECTED);
                    return;
                }
                // Kept for onCommReady, which gets no manager parameter. It is only set once the
                // checks pass.
                this.owner = owner;
                // An existing connection is reused. After DISCONNECTED it is null, so a new one is
                // fetched.
                if (owner.connection == null) {
                    owner.connection = (UsbConnectionManager.INSTANCE.getConnection());
                }
                if (owner.connection != null) {
                    // Readiness arrives later as message 1 or 4 on messageHandler and is handled
                    // in onCommReady.
                    owner.connection.connect(owner.messageHandler);
                    owner.poller = new CommandExecutor(owner.connection, owner.listener);
                } else {
                    DebugLog.debug(TAG, "No connection");
                    owner.setState(DISCONNECTED);
                }
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showConnecting();
            }

            @Override
            public void onCommReady(boolean status) {
                if (!status) {
                    // A not-ready report retries after 2000 ms (onPoll), as RECONNECT_ATTEMPT
                    // does; disconnect() cancels it.
                    owner.scheduleRetry(2000);
                } else {
                    owner.setState(DETECT_SIGNATURE);
                }
            }

            // Entry runs directly rather than through setState, so the display is not refreshed.
            // The stored connection is opened again and a new CommandExecutor replaces the old one.
            @Override
            public void onPoll(final OnlineStateManager manager) {
                enter(manager);
            }
        },
        /**
         * Uses every default: no entry work, no display update and isActive false, though
         * isConnected counts it as connected.
         */
        CONNECTED_NO_COMMS {
        },
        RECONNECT_ATTEMPT {
            StatusSource status;
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry RECONNECTED");
                retryCount = 0;
                this.owner = owner;
                endSession(owner);
                // The first try runs after 10 ms through LoopHandler and onPoll. For example, the
                // display shows attempt 0 and retryCount becomes 1. A not-ready reply then
                // schedules the next try 2000 ms later, which shows 1.
                this.owner.scheduleRetry(10);
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                // setState calls notifyEngine before enter, so the display is captured here for
                // onPoll instead of being updated on entry.
                status = engine;
            }

            @Override
            public void onCommReady(boolean status) {
                if (!status) {
                    owner.scheduleRetry(2000);
                } else {
                    // A reconnect goes straight to ONLINE, skipping the signature, project and
                    // version checks. ONLINE's entry then restarts the poll session.
                    owner.setState(ONLINE);
                }
            }

            @Override
            public void onPoll(final OnlineStateManager manager) {
                ((ConnectionStatus) status).showReconnecting(retryCount);
                retryCount++;
                // Reuses the stored connection. The result comes back as handler message 1 or 4.
                manager.connection.connect(manager.messageHandler);
            }
        },
        DETECT_SIGNATURE {
            private OnlineStateManager owner;
            SignatureQueryCommand signatureQuery;
            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry DETECT_SIGNATURE");

                this.owner = owner;
                retryCount = 0;
                Log.d(TAG, "DETECT_SIGNATURE state is sending query commands");
                signatureQuery = new SignatureQueryCommand(owner.listener);
                // The query runs on the application handler and reports through the listener
                // bridge. onComplete leads to onDetectDone, and exhausted retries lead to
                // onVersionError.
                ElleRenApplication.postToHandler(signatureQuery);
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showReadingSignature();
            }

            // Exhausted retries mean a silent or unknown ECU: the link is closed.
            @Override
            public void onVersionError() {
                owner.setState(DISCONNECTING);
            }

            @Override
            public void onDetectDone() {
                final String version = signatureQuery.getSignature();
                // The signature is published as a StringEvent before the state changes.
                // PENDING_PROJECT then waits for a BooleanEvent, which is routed to
                // onProjectValid.
                EventBus.INSTANCE.post(new StringEvent(this, version));
                owner.setState(PENDING_PROJECT);
            }


        },
        PENDING_PROJECT {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                this.owner = owner;
                DebugLog.debug(TAG, "entry PENDING_PROJECT");
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showInitialising("");
            }

            @Override
            public void onProjectValid(final boolean valid) {
                DebugLog.debug("CONNECTED_PENDING_PROJECT onProjectValidForController " + valid);
                if (valid) {
                    owner.setState(DETECT_VERSION);
                } else {
                    // An invalid project does not leave the state. The signature event is sent
                    // again and the state keeps waiting for the next BooleanEvent.
                    ElleRenApplication.getProjectManager().sendSignatureEvent();
                }
            }
        },
        DETECT_VERSION {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry DETECT_VERSION");

                this.owner = owner;
                // Without a main ECU definition there is nothing to query, so the link is closed.
                if (ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu() == null) {
                    this.owner.setState(DISCONNECTING);
                }
                // If the ECU definition doesn't support version reading - don't try.
                else if (ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu().getVersionInfo().equals("")) {
                    this.owner.setState(START_GO_ONLINE_PROCESS);
                }
                else {
                    // The result comes back through the listener bridge as onComplete or
                    // onRetriesExhausted.
                    ElleRenApplication.postToHandler(new ConfigTextCommand(this.owner.listener, ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu()));
                }
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showReadingVersion();
            }

            @Override
            public void onVersionError() {
                Log.e(CommService.TAG, "Couldn't get version info");
                // A version failure is not fatal: both outcomes continue to tune sync.
                owner.setState(START_GO_ONLINE_PROCESS);
            }

            @Override
            public void onDetectDone() {
                owner.setState(START_GO_ONLINE_PROCESS);
            }


        },
        START_GO_ONLINE_PROCESS {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry START_GO_ONLINE_PROCESS");

                this.owner = owner;
                ElleRenApplication.getCurrentProject()
                        .getTuneManager()
                        .startSync();
                // Moves on right after starting the sync. The completion, forwarded by the
                // listener bridge as onReady, is handled by whichever of this state or
                // PENDING_TUNE_VALID is current.
                owner.setState(PENDING_TUNE_VALID);
            }

            @Override
            public void onReady() {
                owner.setState(ONLINE);
            }
        },
        PENDING_TUNE_VALID {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry PENDING_TUNE_VALID");
                this.owner = owner;
            }

            @Override
            public void onReady() {
                owner.setState(ONLINE);
            }
        },
        PENDING_USER_TUNE_CHANGE_COMPLETE {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry PENDING_USER_TUNE_CHANGE_COMPLETE");
                this.owner = owner;
            }

            @Override
            public void onReady() {
                owner.setState(ONLINE);
            }

            // The executor reads isActive, so commands can still be submitted while the user's
            // tune change completes. The poll session is stopped and restarts when onReady
            // re-enters ONLINE.
            @Override
            public boolean isActive() {
                return true;
            }
        },
        ONLINE {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry ONLINE");
                this.owner = owner;
                retryCount = 0;
                // With a service attached, an ongoing log is switched online. Otherwise logging
                // starts only if the auto-log preference is set.
                if (owner.service != null) {
                    if (((CommService) this.owner.service).isLogging()) {
                        ((CommService) this.owner.service).goOnline();
                    } else if (AppPreferences.getBoolean(R.string.prefkey_auto_log_is_selected)) {
                        CommService.getInstance().startLogging();
                    }
                }
                // A new EcuPoller session starts each time ONLINE is entered, including after a
                // reconnect or a tune change.
                startSession(owner);
            }

            @Override
            public void notifyEngine(StatusSource engine) {
                ((ConnectionStatus) engine).showConnected();
            }

            @Override
            public void onLinkLost() {
                // The link is closed before RECONNECT_ATTEMPT connects the same connection object
                // again.
                owner.connection.disconnect();
                owner.setState(RECONNECT_ATTEMPT);
            }


            @Override
            public void onCommFailure() {
                // Unlike onLinkLost, this does not disconnect the connection; it only takes an
                // active log offline.
                if (owner.service != null && ((CommService) owner.service).isLogging()) {
                    ((CommService) owner.service).goOffline();
                }
                owner.setState(RECONNECT_ATTEMPT);
            }

            @Override
            public void onUserTuneChange() {
                endSession(owner);
                owner.setState(PENDING_USER_TUNE_CHANGE_COMPLETE);
            }

            @Override
            public void onProjectChange(final OnlineStateManager manager) {
                // Uses the stored owner, not the parameter. PENDING_PROJECT then waits for a new
                // project-validity event.
                endSession(owner);
                owner.setState(PENDING_PROJECT);
            }

            @Override
            public void onConfigError() {
                owner.setState(CONNECTED_CONFIG_ERROR);
            }

            // Only this state and PENDING_USER_TUNE_CHANGE_COMPLETE let the executor run commands.
            @Override
            public boolean isActive() {
                return true;
            }
        },
        CONNECTED_CONFIG_ERROR {
            OnlineStateManager owner;

            @Override
            public void enter(final OnlineStateManager owner) {
                DebugLog.debug(TAG, "entry CONNECTED_CONFIF_ERROR");
                this.owner = owner;
                retryCount = 0;
                // The poll session stops and commands are refused. isConnected still reports true,
                // though, so disconnect() works from here.
                endSession(owner);
            }

            // Empty, so the display keeps whatever the previous state showed.
            @Override
            public void notifyEngine(StatusSource engine) {
            }

            @Override
            public void onLinkLost() {
                owner.connection.disconnect();
                owner.setState(RECONNECT_ATTEMPT);
            }

            @Override
            public void onCommFailure() {
                if (owner.service != null && ((CommService) owner.service).isLogging()) {
                    ((CommService) owner.service).goOffline();
                }
                owner.setState(RECONNECT_ATTEMPT);
            }

            @Override
            public void onProjectChange(final OnlineStateManager manager) {
                endSession(owner);
                owner.setState(PENDING_PROJECT);
            }
        },
        SHUTDOWN {
            @Override
            public void enter(final OnlineStateManager manager) {
                // The connection is disconnected but not cleared, and no further state follows.
                // connect() ignores this state, because it only acts from DISCONNECTED.
                DebugLog.debug(TAG, "entry SHUTDOWN");
                endSession(manager);
                if (manager.connection != null) {
                    manager.connection.disconnect();
                }
            }
        };
        /**
         * Shared by all states. It is reset on entry to RECONNECT_ATTEMPT, DETECT_SIGNATURE,
         * ONLINE and CONNECTED_CONFIG_ERROR. Only RECONNECT_ATTEMPT's onPoll increments it, and
         * that method shows it as the attempt number.
         */
        static int retryCount;

        /**
         * Set up the state. Called each time the state is set.
         *
         * @param manager State manager
         */
        public void enter(final OnlineStateManager manager) {
            DebugLog.debug(TAG, "default entry " + name());
        }

        /**
         * The default shows nothing. setState calls this on a state change and again after enter.
         */
        public void notifyEngine(final StatusSource engine) {
        }

        /**
         * The tune is ready.
         */
        public void onReady() {
            // do nothing
        }

        /**
         * Request to tune version could not be completed.
         */
        public void onVersionError() {
            // do nothing
        }

        /**
         * Detection run is completed.
         */
        public void onDetectDone() {

        }

        public void onLinkLost() {
            // do nothing
        }

        /**
         * Reached from handler messages 1 and 4. Only CONNECTING and RECONNECT_ATTEMPT react.
         */
        public void onCommReady(final boolean status) {
        }

        /**
         * If active state, drops to a reconnect attempt.
         */
        public void onCommFailure() {
            // do nothing
        }

        /**
         * The user started changing the tune.
         */
        public void onUserTuneChange() {
            // do nothing
        }

        /**
         * Only ONLINE and CONNECTED_CONFIG_ERROR react. In any other state, requestProjectReload
         * does nothing.
         */
        public void onProjectChange(final OnlineStateManager manager) {
        }

        public void onProjectValid(final boolean valid) {
            // do nothing
        }

        /**
         * Called when a scheduled retry fires.
         *
         * @param manager manager link
         */
        public void onPoll(final OnlineStateManager manager) {
        }

        public void onConfigError() {
        }

        /**
         * Can commands be submitted
         *
         * @return true if can execute commands
         */
        public boolean isActive() {
            return false;
        }

    }

    /**
     * Receives events and command callbacks and forwards them to the current state.
     *
     */
private class ListenerBridge
        implements
        BooleanEvent.BooleanListener,
        ErrorEvent.ErrorListener,
        NotifyEvent.NotifyListener,
        CommandListener,
        TuneSyncer.SyncCallbacks,
        CommandExecutor.ExecutorCallback {

    /**
     * Created once as a field of the singleton, so the three event types are registered as the
     * instance is built.
     */
    ListenerBridge() {
        EventBus.INSTANCE.register(
                BooleanEvent.class,
                this);
        EventBus.INSTANCE.register(
                ErrorEvent.class,
                this);
        EventBus.INSTANCE.register(
                NotifyEvent.class,
                this);
    }

    @Override
    public void onValueChanged(final boolean valid) {
        // Every state receives this, but only PENDING_PROJECT acts on project validity.
        state.onProjectValid(valid);
    }

    @Override
    public void onSyncDone() {
        state.onReady();
    }

    @Override
    public void onNotify() {
        // Acts whatever the current state, even SHUTDOWN. The connection is closed here, and
        // DISCONNECTED's entry then clears it.
        if (connection != null)
            connection.disconnect();
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onRetriesExhausted(final AggregateCommandRetryError e) {
        // Shared by both detection commands. The current state decides whether it is a signature
        // failure or a version failure.
        state.onVersionError();
    }

    @Override
    public void onTuneLoadStart() {
        state.onUserTuneChange();
    }

    @Override
    public void onComplete() {
        // In DETECT_SIGNATURE this leads to PENDING_PROJECT; in DETECT_VERSION it leads to tune
        // sync.
        state.onDetectDone();
    }

    @Override
    public void onFinished() {
        // Forwarded as link loss. Only ONLINE and CONNECTED_CONFIG_ERROR react, by reconnecting.
        state.onLinkLost();
    }

    @Override
    public void onError(final TuneConfigurationError message) {
        state.onConfigError();
    }

    @Override
    public boolean isConnected() {
        // Tells the command executor whether commands may run. It is true only in ONLINE and
        // PENDING_USER_TUNE_CHANGE_COMPLETE.
        return state.isActive();
    }
}

    @SuppressLint("HandlerLeak")
    private class LoopHandler extends Handler {
        @Override
        public void handleMessage(final Message message) {
            // Delivered to whatever state is current when the delay ends. States other than
            // RECONNECT_ATTEMPT and CONNECTING ignore onPoll, so a retry still pending after
            // leaving those states does nothing.
            state.onPoll(OnlineStateManager.this);
        }
    }

    interface ServiceLink {
    }

    private static void startSession(final OnlineStateManager owner) {
        // Polls every ECU of the current project and reports rates back to this manager as its
        // StatsListener.
        owner.ecuSession =
                new EcuPoller(ElleRenApplication.getCurrentProject()
                        .getECUDefinitionProvider().getEcus());
        owner.ecuSession.setRateListener(owner);
        owner.ecuSession.start();
    }

    static void endSession(final OnlineStateManager owner) {
        // Stops the poller but keeps it, so a later call reaches stop again. Does nothing before
        // the first session exists.
        if (owner.ecuSession != null) {
            owner.ecuSession.stop();
        }
    }
    /**
     * Null only until the constructor's first setState.
     */
    private ConnectionState state;
    private final LoopHandler stepHandler = new LoopHandler();
    private final ListenerBridge listener = new ListenerBridge();
    private final StatusSource engine = ElleRenApplication.getDataStore();
    private SerialConnection connection;
    private CommandExecutor poller;
    /**
     * Set by setService and cleared by shutdown. States cast it to CommService when it is not
     * null.
     */
    private ServiceLink service;

    private EcuPoller ecuSession;

    private final WeakStateHandler messageHandler = new WeakStateHandler(this);

    OnlineStateManager() {
        setState(ConnectionState.DISCONNECTED);
    }

    private void setState(final ConnectionState newState) {
        DebugLog.debug(TAG, "toState() enter state " + newState.name());
        // Entry runs even when the current state is set again, so setService repeats
        // DISCONNECTED's cleanup. notifyEngine runs on a change and again after enter, against
        // whatever state is current by then. That can differ when enter chains into another
        // setState, as DISCONNECTING does into DISCONNECTED.
        if (state != newState) {
            state = newState;
            if (engine != null) {
                state.notifyEngine(engine);
            }
        }
        state.enter(this);
        if (engine != null) {
            state.notifyEngine(engine);
        }
    }

    /**
     * Pushes the current state to the status display.
     */
    @Override
    public void refreshEngine() {
        if (engine != null) {
            state.notifyEngine(engine);
        }
    }


    void scheduleRetry(final int interval) {
        // Each call queues one what-0 message on LoopHandler, with the delay in milliseconds.
        stepHandler.sendEmptyMessageDelayed(0, interval);
    }

    /**
     * Attempt to connect to controller
     */
    public void connect() {
        // Ignored in every state but DISCONNECTED, including SHUTDOWN and RECONNECT_ATTEMPT.
        if (state == ConnectionState.DISCONNECTED) {
            setState(ConnectionState.CONNECTING);
        }
    }

    /**
     * Initiate disconnect request.
     */
    public void disconnect() {
        // isConnected excludes RECONNECT_ATTEMPT, so a disconnect request made during a reconnect
        // does nothing.
        if (state == ConnectionState.CONNECTING || isConnected()) {
            setState(ConnectionState.DISCONNECTING);
        }
    }

    /**
     * Callbacks for tune synchronisation events.
     */
    public TuneSyncer.SyncCallbacks getListener() {
        // The bridge handed to tune sync, so that sync completion reaches the current state as
        // onReady.
        return listener;
    }

    public boolean isConnected() {
        // True in the detection, pending, online and config-error states and in
        // CONNECTED_NO_COMMS. This is broader than isActive, which gates commands.
        return state != ConnectionState.CONNECTING &&
                state != ConnectionState.DISCONNECTING &&
                state != ConnectionState.DISCONNECTED &&
                state != ConnectionState.RECONNECT_ATTEMPT &&
                state != ConnectionState.SHUTDOWN;
    }

    public boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    public void setValue(final float newValue) {
        if (engine != null) {
            ((ConnectionStatus) engine).setProgress(newValue);
        }
    }

    public void requestProjectReload() {
        // Only ONLINE and CONNECTED_CONFIG_ERROR handle this; they end the session and return to
        // PENDING_PROJECT.
        state.onProjectChange(this);
    }

    public void setService(final ServiceLink serviceLink) {
        service = serviceLink;
        // Enters DISCONNECTED again even if already there, so the connection is cleared and any
        // session is stopped.
        setState(ConnectionState.DISCONNECTED);
    }

    public void shutdown() {
        // Cleared first, so no state entered from here on calls into the service.
        service = null;
        setState(ConnectionState.SHUTDOWN);
        if(poller != null) {
            // The command executor stops after SHUTDOWN's entry has disconnected the link.
            poller.stop();
        }
    }
}
