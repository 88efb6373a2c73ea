/*
 * Holds everything parsed from one ECU definition and turns each realtime data frame into updated
 * channel and computed values. What it holds includes channels, computed live values, settings,
 * tables, menus, gauges and page buffers. setRtmSize sizes the frame buffers and the per-byte
 * channel rows, and addNumericChannel and addScaledChannel then place each channel on the rows its
 * bytes cover. Frames go to setRtmBytes, which copies them under the shared lock and wakes
 * RtmThread; that thread runs processRtmData, which updates only channels whose bytes changed,
 * refreshes dependent live values, then calls change listeners and RTM listeners. sortVariables
 * reorders and renumbers live values so each comes before the values that depend on it. Calls must
 * come in order: setRtmSize before channels are added, setPageCount before setPageSize, and
 * startRtmThread before frames are sent.
 */
package com.elleren.ecu;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elleren.CrashLogger;
import com.elleren.cache.GaugeCache;
import com.elleren.dashboard2.DeadGauge;
import com.elleren.dashboard2.Gauge;
import com.elleren.dashboard2.Indicator;
import com.elleren.dashboard2.PlaceholderIndicator;
import com.elleren.definition.IniError;
import com.elleren.dialog3.DialogRegistry;
import com.elleren.ecu.config.BaseChannel;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.IndexComparator;
import com.elleren.ecu.config.LiveValue;
import com.elleren.ecu.config.NumericChannel;
import com.elleren.ecu.config.TextPair;
import com.elleren.ecu.config.Trackable;
import com.elleren.ecu.config.TimeChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.ecu.config.BitChannel;
import com.elleren.ecu.config.ScaledChannel;
import com.elleren.ecu.definition.GaugeDefinition;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.ecu.definition.ViewDefinition;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.expression.Evaluable;
import com.elleren.log.DebugLog;
import com.elleren.protocol.CommandFormat;
import com.elleren.session.TuneSynchroniser;
import com.elleren.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This Controller class is the central hub for all things ECU.
 * Most other things end up pointing back to this class such as all of the configuration items.
 */
@SuppressLint("DefaultLocale")
public class Controller implements Evaluable {
    private static final String LOG_TAG = Controller.class.getName();
    /**
     * Shared by every instance, so each controller gets a distinct id that describe() reports: the
     * first one created gets 0, the next 1, and so on.
     */
    private static final AtomicLong idCounter = new AtomicLong(0);
    private final long id = idCounter.getAndIncrement();
    /**
     * Returned by findDataElement for the name "timeNow", in place of any channel or live value
     * with that name.
     */
    private final TimeChannel timeChannel = new TimeChannel("__time");
    private final String ecuName;
    private final String name;
    private final GaugeCache cache = new GaugeCache();
    private final List<IniError> iniErrors = new ArrayList<>();
    private final RtmThread rtmThread;
    private String description = "";
    /**
     * Default realtime query; setQuery replaces it with the unescaped form of the definition's
     * text.
     */
    private String query = "Q";
    private String version;
    private String baseSignature;
    private boolean started;
    private boolean ready;
    private boolean active;
    /**
     * When true, the next processRtmData pass sets every channel from the frame whether or not its
     * bytes changed and refreshes every live value, then clears the flag; markRebuildRequired and
     * notifyLoaded set it.
     */
    private boolean rebuildRequired = false;
    private int mode = 0;
    private int pageCount;
    private int pollInterval = 50;
    /**
     * Only a recorded size: the frame buffers keep their one-element start and channelRows stays
     * null until setRtmSize runs, so this default sizes nothing by itself.
     */
    private int rtmSize = 39;
    private boolean sendEnabled = true;
    /**
     * Set by RtmThread for the length of a processing pass; setRtmBytes waits while it is true so
     * a frame is not copied over rtmBuffer mid-pass.
     */
    private volatile boolean rtmProcessing = false;
    private boolean debug = false;
    private boolean newSerialProtocol = false;
    private int counter = 0;
    private int canId;
    /**
     * One array per frame byte offset listing the channels that read that byte, in the order they
     * were added; null until setRtmSize, so adding channels or processing frames before then
     * throws.
     */
    private NumericChannel[][] channelRows;
    private ArrayList<NumericChannel> numericChannels = new ArrayList<>();
    private ArrayList<LiveValue> liveValues = new ArrayList<>();
    private ArrayList<Setting> settings = new ArrayList<>();
    private ArrayList<ValueBase> variables = new ArrayList<>();
    private ArrayList<BaseChannel> baseChannels = new ArrayList<>();
    private ArrayList<TextPair> textPairs = new ArrayList<>();
    private ArrayList<TableDefinition> tableDefinitions = new ArrayList<>();
    private ArrayList<ViewDefinition> viewDefinitions = new ArrayList<>();
    private ArrayList<String> uniqueNames = new ArrayList<>();
    private ArrayList<OptionMenu> optionMenus = new ArrayList<>();
    private ArrayList<KeyValue> keyValues = new ArrayList<>();
    private ArrayList<ReferenceTable> referenceTables = new ArrayList<>();
    private ArrayList<LoggerDefinition> loggerDefinitions = new ArrayList<>();
    private ArrayList<Placeholder> placeholders = new ArrayList<>();
    private ArrayList<GaugeDefinition> gaugeDefinitions = new ArrayList<>();
    /**
     * Last value seen at each frame offset; processRtmData compares each incoming byte with it to
     * decide which channels to update, and setRtmSize resets it to zeros.
     */
    private byte[] previousRtm = new byte[1];
    /**
     * Latest frame, written by setRtmBytes and read by RtmThread, both while holding lock.
     */
    private byte[] rtmBuffer = new byte[1];
    private ArrayList<String> extraNames = new ArrayList<>();
    /**
     * Raw page contents; setPageCount replaces the outer array and setPageSize allocates each
     * page's bytes, with previousPages kept the same shape.
     */
    private byte[][] rtmPages = new byte[1][1];
    private byte[][] previousPages = new byte[1][1];
    private Page[] pages = new Page[1];
    /**
     * Guarded by its own monitor rather than lock, so listeners can be added or removed without
     * taking lock; they only wait while callbacks are running.
     */
    private volatile ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    /**
     * TreeSet with IndexComparator: both the order values are drained in and the dropping of a
     * value already queued come from that comparator, not from equals.
     */
    private TreeSet<LiveValue> pendingUpdates = new TreeSet<>(new IndexComparator());
    /**
     * Dependents registered by resolveVariable whose source was already marked changed; merged
     * into pendingUpdates on every processRtmData pass.
     */
    private TreeSet<LiveValue> changedVariables = new TreeSet<>(new IndexComparator());
    /**
     * Guarded by lock, which RtmThread also holds while calling each listener.
     */
    private ArrayList<RtmListener> rtmListeners = new ArrayList<>();
    private Sentinel sentinel;
    private DialogRegistry dialogRegistry;
    /**
     * Table handed out by getTempTable while no reference table exists; addReferenceTable copies
     * its contents into the next real table and clears it.
     */
    private ReferenceTable tempTable;
    /**
     * Starts with the template "R" set in the constructor until setCommandTemplate parses another.
     */
    private CommandFormat commandFormat = new CommandFormat();
    private TuneSynchroniser tuneSynchroniser;
    private int blockingFactor;
    private int pageActivationDelay;
    private int interWriteDelay;
    private boolean writeBlocks;
    private boolean tsWriteBlocks;
    private boolean bigEndian = true;
    private String versionInfo = "";
    private String lastResponse;
    private boolean requiresNativeLink;
    private boolean prefersNativeLink;
    private boolean tuneSaved;
    private boolean useCelsius;
    /**
     * TreeSet keeps the names sorted and drops repeats, so adding a name already present has no
     * effect.
     */
    private final TreeSet<String> settingNames = new TreeSet<>();

    public Controller(String name, String ecuName, int canId) {
        this.name = name;
        this.ecuName = ecuName;
        this.canId = canId;
        // lock must exist before rtmThread runs, since setRtmBytes, the thread's run loop and the
        // RTM listener methods all synchronize on it.
        this.lock = new Object();
        commandFormat.parseTemplate("R");
        tuneSynchroniser = new TuneSynchroniser(this, ecuName);
        // The thread is only created here; startRtmThread starts it.
        rtmThread = new RtmThread();
    }

    private final Object lock;

    /** Add a channel to each row it spans, skipping rows past the end of channelRows.
     * @param channel The channel to add
     * @param startRow The offset that is the starting point
     * @param rowCount The number of rows it spans
     */
    private void addToRows(NumericChannel channel, int startRow, int rowCount) {
        // Example: a two-byte channel at offset 4 is appended to rows 4 and 5; with rtmSize 5
        // there is no row 5, so only row 4 gets it.
        for (int loop = 0; loop < rowCount; loop ++) {
            if (channelRows.length > startRow + loop) {
                // Growing a row by one copy keeps add order, so the first channel placed on a row
                // stays at index 0, which getChannelAt and the grouping in processRtmData rely on.
                NumericChannel[] channels = Arrays.copyOf(channelRows[startRow + loop], channelRows[startRow + loop].length + 1);
                channels[channels.length - 1] = channel;
                channelRows[startRow + loop] = channels;
            }
        }
    }

    public boolean isNewSerialProtocol() {
        return newSerialProtocol;
    }

    /**
     * Each pass finds the first value whose earliest listener sits ahead of it, moves that value
     * to just before the listener and starts over; a pass with no move ends the sort and renumbers
     * indexes to match the new order.
     */
    public void sortVariables() {
        // Pass limit: at most 1000 passes, each moving at most one value, before the sort is
        // treated as failed.
        int index = 1000;
        // Snapshot of the starting order, put back if the sort fails.
        ArrayList<LiveValue> originalValues = new ArrayList<LiveValue>(liveValues);

        // Refresh all values to make sure we can reference them all.
        for (LiveValue value : liveValues) {
            value.refresh();
        }

        // Note by checking each variable can only affect a variable later in the list, that will ensure circular refs are not possible.
        // Note only variables that affect another variable need to be sorted.
        while (index-- > 0) {  // bubble sort
            boolean didSwap = false;

            for (LiveValue value : liveValues) {
                if (value.getListeners().size() == 0) {
                    continue;
                }

                LiveValue earliestListener = null;
                for (LiveValue listener : value.getListeners()) {
                    if (earliestListener == null || liveValues.indexOf(earliestListener) > liveValues.indexOf(listener)) {
                        earliestListener = listener;
                    }
                }

                // Example: with [B, A] and B listening to A, A's earliest listener B is at 0,
                // before A at 1, so A is removed and inserted at 0, giving [A, B].
                if (liveValues.indexOf(earliestListener) < liveValues.indexOf(value)) {
                    liveValues.remove(value);
                    // Removing value cannot shift earliestListener, because the listener sits
                    // before it, so this index is still where value must go.
                    liveValues.add(liveValues.indexOf(earliestListener), value);
                    didSwap = true;
                    // The list was changed inside its own for-each loop, so the scan must stop
                    // here; continuing would make the iterator throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            if (!didSwap) {
                Log.d(LOG_TAG, "+-----------------------------------------------------+");
                Log.d(LOG_TAG, "Bubble sort success; computed variable order now:");

                if (originalValues.size() > 0) {
                    // New indexes start from the first original value's index, so the range stays
                    // the same; values numbered from 0 by addLiveValue become 0, 1, 2 in sorted
                    // order.
                    int offset = originalValues.get(0).getIndex();

                    for (LiveValue value : liveValues) {
                        StringBuilder builder = new StringBuilder();
                        for (LiveValue test : value.getListeners()) {
                            builder.append(test.name).append(" ");
                        }
                        Log.d(LOG_TAG, value.name + " affecting " + builder.toString());
                        value.setIndex(offset++);
                    }
                }

                Log.d(LOG_TAG, "+-----------------------------------------------------+");
                return;
            }
        }

        // Reached when values keep moving for all 1000 passes, as with two values that each list
        // the other; the original list is put back with its indexes untouched.
        Log.d(LOG_TAG, "Bubble sort FAILED possibly due to circular references!");
        liveValues = originalValues;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isReady() {
        return ready;
    }

    public void copyRtmToPrevious(int pageNumber) {
        // Copies previousPages[pageNumber].length bytes; setPageSize gives both arrays of a page
        // the same length.
        System.arraycopy(rtmPages[pageNumber], 0, previousPages[pageNumber], 0, previousPages[pageNumber].length);
    }

    public void copyPreviousToRtm() {
        // Restores every page from its copy; each page must have been sized by setPageSize first,
        // since setPageCount leaves the byte arrays null.
        for (int page = 0; page < previousPages.length; page++) {
            System.arraycopy(previousPages[page], 0, rtmPages[page], 0, previousPages[page].length);
        }
    }

    /** Resolves each setting's target variable and sets its byte size from its units.
     *
     */
    public void computeSizes() {
        // Units decide the size, ignoring case: "float" gives 4 and "double" 8, "int" takes the
        // size of the resolved numeric channel or otherwise 4, and any other unit leaves the type
        // as it was.
        for (Setting setting : settings) {
            DataElement variable = ConstantRegistry.INSTANCE.resolve(setting.getName(), this);
            // The target is set even when the lookup returns null.
            setting.setTarget(variable);
            if (setting.getUnits().equalsIgnoreCase("float")) {
                setting.setType(4);
            } else if (setting.getUnits().equalsIgnoreCase("double")) {
                setting.setType(8);
            } else if (setting.getUnits().equalsIgnoreCase("int")) {
                if (numericChannels.contains(variable)) {
                    setting.setType(variable.getSize());
                } else if (liveValues.contains(variable)) {
                    setting.setType(4);
                } else {
                    setting.setType(4);
                }
            }
        }
    }

    public void removeObserver(ChangeListener listener) {
        // Detaches the listener from each live value and numeric channel; registrations made
        // through addChangeListener are left alone.
        for(LiveValue value:liveValues) {
            value.removeObserver(listener);
        }
        for(NumericChannel channel:numericChannels) {
            channel.removeObserver(listener);
        }
    }

    public ViewDefinition getLastViewDefinition() {
        // Returns the definition added most recently, or null when none has been added; the other
        // getLast methods below follow the same rule.
        if (viewDefinitions.size() > 0) {
            return viewDefinitions.get(viewDefinitions.size() - 1);
        } else {
            return null;
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        synchronized(changeListeners) {
            changeListeners.remove(listener);
        }
    }

    public LoggerDefinition getLastLoggerDefinition() {
        if (loggerDefinitions.size() > 0) {
            return loggerDefinitions.get(loggerDefinitions.size() - 1);
        } else {
            return null;
        }
    }

    public int getCounter() {
        return counter;
    }

    public GaugeDefinition getLastGaugeDefinition() {
        if (gaugeDefinitions.size() > 0) {
            return gaugeDefinitions.get(gaugeDefinitions.size() - 1);
        } else {
            return null;
        }
    }

    public int getCanId() {
        return canId;
    }

    public ReferenceTable getTempTable() {
        // Prefers the newest reference table; only when none exists is the "TMP" table created,
        // once, and reused on later calls until addReferenceTable consumes it.
        if (referenceTables.size() > 0) {
            return referenceTables.get(referenceTables.size() - 1);
        } else {
            if (tempTable == null) {
                tempTable = new ReferenceTable("TMP", "TMP");
            }
            return tempTable;
        }
    }

    public int getMode() {
        return mode;
    }

    public OptionMenu getLastOptionMenu() {
        if (optionMenus.size() > 0) {
            return optionMenus.get(optionMenus.size() - 1);
        }
        return null;
    }

    public GaugeCache getCache() {
        return cache;
    }

    public TableDefinition getLastTableDefinition() {
        if (tableDefinitions.size() > 0) {
            return tableDefinitions.get(tableDefinitions.size() - 1);
        }
        return null;
    }

    public ValueBase findVariable(String name) {
        // Linear search by exact, case-sensitive name; the first match wins and null means no
        // variable has that name.
        for (int loop = 0; loop < variables.size(); loop++) {
            if (variables.get(loop).name.equals(name)) {
                return variables.get(loop);
            }
        }
        return null;
    }

    public final void reloadTune() {
        // The constructor always creates a synchroniser and nothing here replaces it, so the check
        // only matters if that changes.
        if (tuneSynchroniser != null) {
            tuneSynchroniser.loadTune();
        }
    }

    public List<ValueBase> getVariables() {
        return variables;
    }

    public void removeRtmListener(RtmListener listener) {
        synchronized(lock) {
            rtmListeners.remove(listener);
        }
    }

    public List<String> getUniqueNames() {
        return uniqueNames;
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public KeyValue findKeyValue(String key) {
        // First key that equals the argument exactly, or null when none does.
        for (KeyValue keyValue : keyValues) {
            if (keyValue.getKey().equals(key)) {
                return keyValue;
            }
        }

        return null;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public ViewDefinition findViewDefinition(String name) {
        for (ViewDefinition view : viewDefinitions) {
            if (view.getName().equals(name)) {
                return view;
            }
        }

        return null;
    }

    public void setCanId(int canId) {
        // %02d pads the id to at least two digits, so 5 is logged as 05; the format uses the
        // default locale, which the class-level lint suppression covers.
        DebugLog.debug(LOG_TAG, String.format("Setting CanID for %s|%s to %02d", ecuName, name, canId));
        this.canId = canId;
    }

    public String getName() {
        return this.name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public com.elleren.dashboard2.Gauge findGauge(final String title) {
        // Falls back to DeadGauge.getInstance(this) instead of null, so callers can use the result
        // without a null check.
        for(Gauge gauge:cache.getGauges()) {
            if (gauge.getTitle().equals(title)) {
                return gauge;
            }
        }

        return DeadGauge.getInstance(this);
    }

    /**
     * pageNumber must be below the count given to setPageCount: the length check guards only the
     * two byte arrays, and pages[pageNumber] is indexed regardless. Both arrays are replaced with
     * zeroed buffers, so earlier page contents are dropped.
     */
    public void setPageSize(int pageNumber, int length) {
        if (rtmPages.length > pageNumber) {
            rtmPages[pageNumber] = new byte[length];
            previousPages[pageNumber] = new byte[length];
        }

        pages[pageNumber].setSize(length);
    }

    public String describe() {
        // For the first controller created this gives "com.elleren.ecu.Controller Id: 0".
        return Controller.class.getName() + " Id: " + id;
    }

    public void markRebuildRequired() {
        rebuildRequired = true;
    }

    public Indicator findIndicator(final String text) {
        // Same fallback rule as findGauge: PlaceholderIndicator.getInstance(this) is returned when
        // no indicator text matches.
        for(Indicator indicator:cache.getIndicators()) {
            if (indicator.getText().equals(text)) {
                return indicator;
            }
        }

        return PlaceholderIndicator.getInstance(this);
    }

    public void markStarted() {
        started = true;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public byte[][] getRtmPages() {
        return rtmPages;
    }

    public void setDialogRegistry(DialogRegistry dialogRegistry) {
        this.dialogRegistry = dialogRegistry;
    }

    public ArrayList<Setting> getSettings() {
        return settings;
    }

    public void setNewSerialProtocol(boolean newSerialProtocol) {
        this.newSerialProtocol = newSerialProtocol;
        if (newSerialProtocol) {
            DebugLog.debug("New serial protocol is enabled for this controller.");
        }
    }

    public DialogRegistry getDialogRegistry() {
        return dialogRegistry;
    }

    public void setPageCount(int pageCount) {
        // Replaces all page arrays: each Page object is created at once, while each page's byte
        // arrays stay null until setPageSize.
        this.pageCount = pageCount;
        rtmPages = new byte[pageCount][];
        previousPages = new byte[pageCount][];
        pages = new Page[pageCount];
        for (int loop = 0; loop < pageCount; loop++) {
            pages[loop] = new Page();
        }
    }

    public String getEcuName() {
        return ecuName;
    }

    public void setPollInterval(int interval) {
        pollInterval = interval;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setQuery(String query) {
        this.query = StringUtils.unescape(query);
    }

    public BaseChannel findBaseChannel(String name) {
        for (int loop = 0; loop < baseChannels.size(); loop++) {
            if (baseChannels.get(loop).name.equals(name)) {
                return baseChannels.get(loop);
            }
        }
        return null;
    }

    public void setRtmBytes(byte[] buffer) {
        // Waits in 500 ms steps while a pass is running, then copies the frame and wakes the
        // thread; an interrupt during the wait drops the frame.
        synchronized (lock) {
            while (rtmProcessing) {
                try {
                    Log.d(LOG_TAG, "setRtmBytes process thread ready, waiting 500");
                    lock.wait(500);
                } catch (InterruptedException e) {
                    CrashLogger.logException(e);
                    return;
                }
            }

            // Copies rtmBuffer.length bytes, the size set by setRtmSize, so buffer must be at
            // least that long; extra bytes are ignored.
            System.arraycopy(buffer, 0, rtmBuffer, 0, rtmBuffer.length);
            // Wakes RtmThread from lock.wait(); if the thread is not waiting at that moment, the
            // frame stays in rtmBuffer until the next wake-up.
            lock.notifyAll();
        }
    }

    public TextPair findTextPair(String name) {
        for (int loop = 0; loop < textPairs.size(); loop++) {
            if (textPairs.get(loop).getName().equals(name)) {
                return textPairs.get(loop);
            }
        }
        return null;
    }

    public void setCommandTemplate(String commandTemplate) {
        commandFormat.parseTemplate(commandTemplate);
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setRtmSize(int rtmSize) {
        // Must run before any channel is added: channelRows is rebuilt with empty rows, so
        // channels placed earlier are no longer found by offset. The fresh previousRtm is all
        // zeros, so on the first frame every nonzero byte counts as changed.
        this.rtmSize = rtmSize;

        previousRtm = new byte[rtmSize];
        rtmBuffer = new byte[rtmSize];

        channelRows = new NumericChannel[rtmSize][];
        for (int loop = 0; loop < rtmSize; loop++) {
            channelRows[loop] = new NumericChannel[0];
        }
    }

    public Page[] getPages() {
        return pages;
    }

    public void setVersion(String signature) {
        version = signature;
    }

    public GaugeDefinition findGaugeDefinition(String key) {
        for (GaugeDefinition definition : gaugeDefinitions) {
            if (definition.getKey().equals(key)) {
                return definition;
            }
        }

        return null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<IniError> getIniErrors() {
        return iniErrors;
    }

    public void setSentinel(Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    public void addVariable(ValueBase expression) {
        // The index is the variable's position in the list, starting at 0, which findVariable does
        // not use but callers of getIndex can.
        expression.setIndex(variables.size());
        variables.add(expression);
    }

    public String getQuery() {
        return query;
    }

    public void setBaseSignature(String baseSignature) {
        this.baseSignature = baseSignature;
    }

    public void addUniqueName(String name) {
        // The contains check keeps names unique at the cost of a scan per add.
        if (!uniqueNames.contains(name)) {
            uniqueNames.add(name);
        }
    }

    /**
     * Returns the first channel added to that row, and null for offsets outside channelRows or
     * rows that no channel covers.
     */
    public NumericChannel getChannelAt(int offset) {
        return (offset >= 0 && offset < channelRows.length && channelRows[offset].length > 0) ? channelRows[offset][0] : null;
    }

    public void setDescription(String description) {
        this.description = StringUtils.unescape(description);
    }

    public void addKeyValue(KeyValue keyValue) {
        keyValues.add(keyValue);
    }

    public List<NumericChannel> getNumericChannels() {
        return numericChannels;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void addViewDefinition(ViewDefinition currentDefinition) {
        viewDefinitions.add(currentDefinition);
    }

    public DataElement findDataElement(String name) {
        DataElement element = null;

        // Numeric channels are searched first and live values second, so a live value named like a
        // channel is the one returned; "timeNow" always gives timeChannel and an unknown name
        // gives null.
        for (int loop = 0; loop < numericChannels.size(); loop++) {
            if (numericChannels.get(loop).name.equals(name)) {
                element = numericChannels.get(loop);
                break;
            }
        }

        for (int loop = 0; loop < liveValues.size(); loop++) {
            if (liveValues.get(loop).name.equals(name)) {
                element = liveValues.get(loop);
                break;
            }
        }

        if (name.equals("timeNow")) {
            element = timeChannel;
        }

        return element;
    }

    public int getViewDefinitionCount() {
        return viewDefinitions.size();
    }

    public void addLiveValue(String expression, String units) {
        // A new live value gets the current list size as its index; one already known by that name
        // is appended again rather than recreated, so it can appear twice in liveValues.
        int index = liveValues.size();

        LiveValue liveValue = (LiveValue)findDataElement(expression);
        if (liveValue == null) {
            liveValue = new LiveValue(this, expression, units, index);
        }

        liveValues.add(liveValue);
    }

    public List<ReferenceTable> getReferenceTables() {
        return referenceTables;
    }

    public int getGaugeDefinitionCount() {
        return gaugeDefinitions.size();
    }

    public void addExtraName(String name) {
        extraNames.add(name);
    }

    public byte[][] getPreviousPages() {
        return previousPages;
    }

    public int getOptionMenuCount() {
        return optionMenus.size();
    }

    public void addSetting(String name, String value, String units, String label) {
        Setting result = null;

        // A setting with an existing name is appended a second time and this call's value, units
        // and label are not used; otherwise a new setting is created.
        for (Setting setting : settings) {
            if (setting.getName().equals(name)) {
                result = setting;
                break;
            }
        }

        if (result == null) {
            result = new Setting(name, value, units, label, this);
        }

        settings.add(result);
    }

    public CommandFormat getCommandFormat() {
        return commandFormat;
    }

    public int getTableDefinitionCount() {
        return tableDefinitions.size();
    }

    public void addLoggerDefinition(LoggerDefinition currentDefinition) {
        loggerDefinitions.add(currentDefinition);
    }

    public int getRtmSize() {
        return rtmSize;
    }

    public void startRtmThread() {
        // A Java thread can only be started once, so the state check makes repeat calls do
        // nothing, including calls after stopRtmThread.
        if (rtmThread.getState() == Thread.State.NEW) {
            rtmThread.start();
        }
    }

    public void addRtmListener(RtmListener listener) {
        synchronized(lock) {
            rtmListeners.add(listener);
        }
    }

    public List<OptionMenu> getOptionMenus() {
        return optionMenus;
    }

    public void stopRtmThread() {
        if (rtmThread != null) {
            // Clears the run flag and interrupts the thread so it leaves lock.wait() and its loop
            // ends.
            rtmThread.setRunning(false);
        }
    }

    public void addChangeListener(ChangeListener listener) {
        synchronized(changeListeners) {
            changeListeners.add(listener);
        }
    }

    public String getVersion() {
        return version;
    }

    public void addBaseChannel(BaseChannel baseChannel) {
        // The index is the channel's position in baseChannels, starting at 0.
        baseChannel.setIndex(baseChannels.size());
        baseChannels.add(baseChannel);
    }

    public TableDefinition findTableByTitle(String title) {
        for (TableDefinition table : tableDefinitions) {
            if (table.getTitle().equals(title)) {
                return table;
            }
        }

        return null;
    }

    public void addTextPair(TextPair pair) {
        textPairs.add(pair);
    }

    public TableDefinition findTableByName(String name) {
        for (TableDefinition table : tableDefinitions) {
            if (table.getName().equals(name)) {
                return table;
            }
        }

        return null;
    }

    public void addGaugeDefinition(GaugeDefinition currentDefinition) {
        gaugeDefinitions.add(currentDefinition);
    }

    public ValueBase getTpsMax() {
        return findVariable("tpsMax");
    }

    public void addIniError(IniError iniError) {
        iniErrors.add(iniError);
    }

    public ValueBase getTpsMin() {
        return findVariable("tpsMin");
    }

    /**
     * offset goes to the channel unchanged, while order is its position in numericChannels. The
     * channel fills getByteCount() rows from its offset.
     */
    public void addNumericChannel(String name, String type, int offset, String bits) {
        int order = numericChannels.size();

        // A channel already known by that name is reused and appended again; the name must resolve
        // to a BitChannel or to nothing, since the cast throws otherwise.
        NumericChannel channel = (BitChannel)findDataElement(name);
        if (channel == null) {
            channel = new BitChannel(this, name, type, offset, bits, order);
        }

        numericChannels.add(channel);
        // Uses the channel's own offset and type, so a reused channel keeps the rows from its
        // first definition; a two-byte type at offset 10 fills rows 10 and 11.
        addToRows(channel, channel.offset, channel.type.getSize());
    }

    public TuneSynchroniser getTuneSynchroniser() {
        return tuneSynchroniser;
    }

    public void addScaledChannel(String name, String type, int offset, String units, String scale, String translate) {
        int order = numericChannels.size();

        // Same reuse rule as addNumericChannel, with the name required to resolve to a
        // ScaledChannel or to nothing.
        ScaledChannel channel = (ScaledChannel)findDataElement(name);
        if (channel == null) {
            channel = new ScaledChannel(this, name, type, offset, units, scale, translate, order);
        }

        numericChannels.add(channel);
        // Sized from dataType here, where addNumericChannel uses type.
        addToRows(channel, channel.offset, channel.dataType.getSize());
    }

    public Sentinel getSentinel() {
        return sentinel;
    }

    public void addReferenceTable(ReferenceTable referenceTable) {
        // Entries gathered in the TMP table before any real table existed are copied into this
        // one, and the TMP table is dropped so the next getTempTable returns this table.
        if (tempTable != null) {
            referenceTable.copyFrom(tempTable);
            tempTable = null;
        }

        referenceTables.add(referenceTable);
    }

    public Trackable resolveVariable(String variableName, DataElement dependentVariable) {
        // Lookup order is ConstantRegistry, then variables, base channels and text pairs, with the
        // first non-null result used; numeric channels and live values are not searched here.
        Trackable element = ConstantRegistry.INSTANCE.resolve(variableName, this);

        if (element == null) {
            element = findVariable(variableName);
        }

        if (element == null) {
            element = findBaseChannel(variableName);
        }

        if (element == null) {
            element = findTextPair(variableName);
        }

        if (element == null) {
            android.util.Log.w(LOG_TAG, "getVariableForName can't find " + variableName);
        }

        // Registers the dependent as a listener of the element, and queues it in changedVariables
        // when the element is already marked changed so the next pass refreshes it; the casts
        // require a LiveValue dependent and a DataElement element.
        if (dependentVariable != null && element != null) {
            if (element.isChanged()){
                changedVariables.add((LiveValue)dependentVariable);
            }
            ((DataElement)element).addListener((LiveValue)dependentVariable);
        }

        return element;
    }
    public void addPlaceholder(Placeholder placeholder) {
        placeholders.add(placeholder);
    }

    public String getBaseSignature() {
        return baseSignature;
    }

    public void addOptionMenu(OptionMenu optionMenu) {
        optionMenus.add(optionMenu);
    }

    public String getDescription() {
        return description;
    }

    public void addTableDefinition(TableDefinition currentDefinition) {
        tableDefinitions.add(currentDefinition);
    }

    public boolean isStarted() {
        return started;
    }

    public void addPendingUpdates(List<LiveValue> linked) {
        // Queued for the next processRtmData pass, with repeats dropped by the set's comparator.
        pendingUpdates.addAll(linked);
    }

    /**
     * Compares each frame byte with previousRtm and groups consecutive offsets whose rows start
     * with the same channel; when a group ends, its channels are set from the frame if any of its
     * bytes changed or a rebuild is pending. Live values are then refreshed and change listeners
     * called. In normal flow it runs on RtmThread while holding lock.
     */
    static void processRtmData(Controller controller, byte[] rtmBuffer) {
        NumericChannel[] changedElements = null;

        boolean isChanged = false;
        for (int loop = 0; loop < controller.previousRtm.length; loop++) {
            if (changedElements != null && changedElements.length > 0) {
                // The group ends when this row is empty or starts with a different channel than
                // the previous one. Example: a channel covering offsets 2 and 3 with a change at
                // offset 2 is set once, at offset 4.
                if (controller.channelRows[loop].length == 0 || changedElements[0] != controller.channelRows[loop][0]) {
                    if (isChanged || controller.rebuildRequired) {
                        for (NumericChannel element : changedElements) {
                            element.setFromBytes(rtmBuffer);
                        }
                    }

                    isChanged = false;
                }
            }

            // The row is recorded only after the check above, so that check always compares
            // against the previous offset's row.
            changedElements = controller.channelRows[loop];
            if (controller.previousRtm[loop] != rtmBuffer[loop]) {
                controller.previousRtm[loop] = rtmBuffer[loop];
                isChanged = true;
            }
        }

        // The last group has no following row to close it, so it is flushed here.
        if (changedElements != null) {
            if (isChanged || controller.rebuildRequired) {
                for (NumericChannel element : changedElements) {
                    element.setFromBytes(rtmBuffer);
                }
            }
        }

        controller.pendingUpdates.addAll(controller.changedVariables); // Add any that are changed from channels.

        // A rebuild refreshes every live value in list order and leaves pendingUpdates untouched
        // for a later pass.
        if (controller.rebuildRequired) {
            controller.rebuildRequired = false;
            for (LiveValue value : controller.liveValues) {
                value.refresh();
            }
        } else {
            // Drains the queue from its first element; each refresh may return linked values,
            // which are queued and handled in the same loop.
            while (controller.pendingUpdates.size() > 0) {
                LiveValue value = controller.pendingUpdates.first();
                controller.pendingUpdates.remove(value);

                List<LiveValue> linked = value.refresh();
                if (linked != null) {
                    controller.pendingUpdates.addAll(linked);
                }
            }
        }

        // Callbacks run on the calling thread; from RtmThread that is while lock is held, so
        // setRtmBytes blocks until they return.
        synchronized(controller.changeListeners) {
            for (ChangeListener callback : controller.changeListeners) {
                callback.onChanged();
            }
        }
    }

    /**
     * Called once a tune has been loaded into the page buffers: every value is refreshed on the
     * next pass and the change listeners are told now.
     */
    public void notifyLoaded() {
        // The flag makes the next frame set every channel and refresh every live value even if no
        // byte changed.
        markRebuildRequired();
        synchronized(changeListeners) {
            for (ChangeListener callback : changeListeners) {
                callback.onChanged();
            }
        }
    }

    /**
     * The definition's setting flags that are switched on, as written to an MSQ's settings.
     */
    public java.util.Set<String> getSettingNames() {
        return settingNames;
    }

    public void addSettingName(String name) {
        settingNames.add(name);
    }

    public boolean isSendEnabled() {
        return sendEnabled;
    }

    public interface RtmListener {
        void onRtmProcessed();
    }

    class RtmThread extends Thread {
        private boolean running = true;

        RtmThread() {
            super();
            setName("RtmProcessDaemonThread");
            // Daemon thread, so it does not keep the process alive.
            setDaemon(true);
        }

        public void setRunning(boolean running) {
            this.running = running;
            // The interrupt pulls the thread out of lock.wait(); the empty catch then lets the
            // loop test running again.
            interrupt();
        }

        @Override
        public void run() {
            while (running) {
                synchronized(lock) {
                    try {
                        // Waiting releases lock so setRtmBytes can copy a frame in; each wake-up
                        // processes whatever rtmBuffer holds at that moment.
                        lock.wait();
                        rtmProcessing = true;
                        processRtmData(Controller.this, rtmBuffer);
                        // RTM listeners are called after every pass, under lock, so add and remove
                        // calls wait until they finish.
                        for (RtmListener listener : rtmListeners) {
                            listener.onRtmProcessed();
                        }
                        rtmProcessing = false;
                        // Wakes one thread waiting on lock, such as setRtmBytes waiting for the
                        // pass to end.
                        lock.notify();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public void setBlockingFactor(int blockingFactor) {
        this.blockingFactor = blockingFactor;
    }

    public int getBlockingFactor() {
        return blockingFactor;
    }

    public void setPageActivationDelay(int pageActivationDelay) {
        this.pageActivationDelay = pageActivationDelay;
    }

    public void setInterWriteDelay(int interWriteDelay) {
        this.interWriteDelay = interWriteDelay;
    }

    public int getInterWriteDelay() {
        return interWriteDelay;
    }

    public void setWriteBlocks(boolean writeBlocks) {
        this.writeBlocks = writeBlocks;
    }

    public boolean getWriteBlocks() {
        return writeBlocks;
    }

    public void setTsWriteBlocks(boolean tsWriteBlocks) {
        this.tsWriteBlocks = tsWriteBlocks;
    }

    public boolean getTsWriteBlocks() {
        return tsWriteBlocks;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public void setUseCelsius(boolean useCelsius) {
        this.useCelsius = useCelsius;
    }

    public boolean isCelsius() {
        return useCelsius;
    }

    public boolean isFahrenheit() {
        // useCelsius starts false, so Fahrenheit is reported until setUseCelsius(true).
        return !useCelsius;
    }

    /**
     * Whether the project holds a tune for this controller: one saved this session, or its
     * "<ecuName>.msq" in the project directory.
     */
    public boolean hasProjectTune() {
        // A saved tune short-circuits the check; otherwise a new MsqLoader is built on each call
        // to test for the file.
        return tuneSaved || new com.elleren.msq.MsqLoader(ecuName + ".msq", this).fileExists();
    }

    public void markTuneSaved() {
        tuneSaved = true;
    }

    public int getPageActivationDelay() {
        return pageActivationDelay;
    }

    /**
     * The INI versionInfo query; empty when the definition has none.
     */
    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    /**
     * The controller's answer to the versionInfo query.
     */
    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Whether each message must, or should, be written in one piece rather than paced byte by byte.
     * No definition line sets these yet, so messages are paced.
     */
    public boolean requiresNativeLink() {
        return requiresNativeLink;
    }

    public boolean prefersNativeLink() {
        return prefersNativeLink;
    }
}
