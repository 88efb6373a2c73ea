/*
 * Shows a one-dimensional calibration curve both as a draggable plot and as a list of numeric
 * rows, and writes edits back to the ECU. newInstance takes the curve from an IndicatorPage.
 * onCreate finds the controller and the enable condition and, for fixed curves, derives the axis
 * ranges. onCreateView then builds either an HTML list of errors or the plot, the header row and a
 * BinAdapter. Drags and the long-click dialog push the old value on the shared UndoStack, change
 * the MapValue, call sendToEcu and refresh the rows. selectedBin and seriesIndex are shared by the
 * plot, the row highlight and the prev/next/series buttons.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dialog3.DialogContainer;
import com.elleren.dialog3.TableRefItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.ValueBase;
import com.elleren.ecu.definition.ViewDefinition;
import com.elleren.ecu.provider.EcuDefinitionProvider;
import com.elleren.protocol.CommandSender;
import com.elleren.tuningui.TuningActivity;
import com.elleren.tuningui.TuningEventListener;
import com.elleren.tuningui.TuningPageListener;
import com.elleren.tuningui.pages.IndicatorPage;
import com.elleren.tuningui.view.CurveEditorView;
import com.elleren.util.UndoStack;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewHolder")
public class CurveEditorFragment extends BaseTuningFragment implements CurveEditorView.CurveController,
        TuningPageListener {
    /**
     * Used as the second index in formatValue calls, where every curve value sits at index 0, and
     * as the list divider height.
     */
    public static final int ZERO = 0;
    private static final String TAG5 = CurveEditorFragment.class.getName();
    /**
     * Shared undo history for drags, dialog edits and undo(); each entry records a table and a bin
     * before that value is overwritten.
     */
    private final UndoStack changeTracker = new UndoStack();
    FloatingActionButton editFab;
    private IndicatorPage dialogSource;
    /**
     * True while the row list is shown instead of the plot; toggleViewAs flips it, and
     * updateVisibility and isGridView read it.
     */
    private boolean editing;
    private BinAdapter binAdapter;
    private View controlsView;
    private ViewGroup rootView;
    private ViewDefinition curve;
    private String curveName;
    /**
     * Bin highlighted in both the plot and the list; row clicks, long clicks and the prev/next
     * buttons move it, and the buttons wrap it around.
     */
    private int selectedBin;
    /**
     * Series that the drag handle and the series button act on; onPointDragged writes the new Y
     * value only into this table.
     */
    private int seriesIndex = 0;
    private Controller controller;
    private CurveEditorView curveEditor;
    private ListView binList;
    /**
     * Enable condition for this curve inside its parent dialog, or null when none is found; it
     * drives the disabled flag.
     */
    private TableRefItem condition;
    /**
     * When true, row clicks and long clicks are ignored and rows are drawn in the disabled
     * colours.
     */
    private boolean disabled;

    /**
     * Sets the curve and the source directly on the new instance and also stores the ECU signature
     * and dialog name as arguments, which onCreate reads to find the controller and the condition.
     */
    public static CurveEditorFragment newInstance(IndicatorPage dialogSource) {
        CurveEditorFragment fragment = new CurveEditorFragment();
        fragment.dialogSource = dialogSource;
        fragment.curve = dialogSource.getSource();
        Bundle args = new Bundle();
        args.putString("ecu_definition_namespace", dialogSource.getEcuSignature());
        args.putString("parent_dialog_name", dialogSource.getName());
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Used by the long-click dialog to stack each label and field under the view with the given id
     * inside its RelativeLayout.
     */
    private RelativeLayout.LayoutParams layoutBelow(int id) {
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, id);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        return lp;
    }

    // Each column (X plus every series) gets an equal share of the row width.
    private LinearLayout.LayoutParams binLayoutParams() {
        double columns = curve.getTables().size() + 1;
        // With two series there are three columns, each with weight 33.33; the zero width lets the
        // weight alone decide the size.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) (100.0 / columns));
    }

    /**
     * In editing mode the row list is shown and the plot hidden; the edit controls go INVISIBLE
     * rather than GONE, so they keep their space.
     */
    private void updateVisibility() {
        curveEditor.setVisibility(editing ? View.GONE : View.VISIBLE);
        binList.setVisibility(editing ? View.VISIBLE : View.GONE);
        if (controlsView != null) {
            controlsView.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The axis tick counts come from the curve's digit settings, not from the table widths.
     */
    public int getXBinCount() {
        return curve.getXDigits();
    }

    public int getYBinCount() {
        return curve.getYDigits();
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getBinCountFor(@SuppressWarnings("SameParameterValue") int index) {
        // Takes the shorter of the X table and the chosen series, so every index has both an X and
        // a Y value; widths 16 and 12 give 12.
        return Math.min(curve.getTable().getWidth(), curve.getTables().get(index).getWidth());
    }

    /**
     * Maps an X table value to plot pixels: clamp it to xMin..xMax, subtract xMin, then scale by
     * plotWidth/range. With xMin 500, xMax 7000 and a 650 px plot the scale is 0.1, so 1500 maps
     * to 100.
     */
    public float getXPixel(int index) {
        float range = curve.getXMax() - curve.getXMin();
        float scale = curveEditor.getPlotWidth() / range;
        float data = curve.getTable().getValueAt(index, 0);
        if (data < curve.getXMin()) {
            data = curve.getXMin();
        }
        if (data > curve.getXMax()) {
            data = curve.getXMax();
        }
        data -= curve.getXMin();
        return data * scale;
    }

    @SuppressWarnings("SameParameterValue")
    public float getYPixel(int seriesIndex, int index) {
        float range = curve.getYMax() - curve.getYMin();
        float scale = curveEditor.getPlotHeight() / range;
        float data = curve.getTables().get(seriesIndex).getValueAt(index, 0);
        if (data < curve.getYMin()) {
            data = curve.getYMin();
        }
        if (data > curve.getYMax()) {
            data = curve.getYMax();
        }
        data -= curve.getYMin();
        data *= scale;
        // Flipped because screen Y grows downward: with yMin 0, yMax 100 and a height of 200, the
        // value 25 scales to 50 and is returned as 150.
        data = curveEditor.getPlotHeight() - data;

        return data;
    }

    public String getXLabel(int index) {
        float range = curve.getXMax() - curve.getXMin();
        // Gives evenly spaced tick labels rather than table values: with xDigits 5 and a range of
        // 0..1000, indexes 0..4 give 0, 250, 500, 750 and 1000.
        float data = (range * index / (curve.getXDigits() - 1)) + curve.getXMin();
        return curve.getTable().format(data);
    }

    public String getXTitle(int index) {
        return curve.getFirstLabel() != null ? curve.getFirstLabel() : "...";
    }

    public int getSeriesCount() {
        return curve.getTables().size();
    }

    public String getYLabel(int index) {
        float range = curve.getYMax() - curve.getYMin();
        // Labels run from the top down, so index 0 gives yMax: with yDigits 5 and a range of
        // 0..100, index 0 gives 100 and index 4 gives 0.
        float data = (range * (curve.getYDigits() - 1 - index) / (curve.getYDigits() - 1)) + curve.getYMin();
        return curve.getTableAt(0).format(data);
    }

    public String getSeriesTitle(int seriesIndex) {
        return curve.getLabelAt(seriesIndex) != null ? curve.getLabelAt(seriesIndex) : "...";
    }

    /**
     * Selects the long-pressed bin, then opens a dialog with one field for the X value and one per
     * series; OK hands the fields to applyBinValues.
     */
    public boolean onBinLongClick(MapValue xData, LayoutInflater inflater, String xTitle, int seriesCount,
                                  ArrayList<String> yTitles, AdapterView<?> parent, View view, int pos, long id) {
        if (!disabled && xData != null) {

            // The list has a header row at position 0, so list position 1 is bin 0.
            final int binIndex = pos - 1;
            if (selectedBin != binIndex) {
                curveEditor.setSelectedIndex(binIndex);
                selectedBin = binIndex;
                binAdapter.notifyDataSetChanged();
            }
            final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.curve_bins_editing_dialog, null);
            TextView title = (TextView) inflater.inflate(R.layout.curve_editing_bin_text, null);
            title.setText(xTitle);
            // Fixed ids let each following view be placed below the one before it. The X field is
            // 18938, and each series adds a label and then a field after it, so series 0 uses
            // 18939 and 18940.
            title.setId(18937);
            layout.addView(title);
            final EditText firstEdit = (EditText) inflater.inflate(R.layout.curve_editing_bin_edit, null);
            final String xDataString = xData.formatValue(binIndex, ZERO);
            // A hidden curve locks the X field and a fixed curve locks the Y fields; the same
            // flags stop onPointDragged from changing those values.
            if (curve.isHidden()) {
                firstEdit.setEnabled(false);
            }
            firstEdit.setId(18938);
            firstEdit.setLayoutParams(layoutBelow(18937));
            firstEdit.setKeyListener(DigitsKeyListener.getInstance(ElleRenApplication.NUMERIC_CHARS));
            firstEdit.setText(xDataString);
            layout.addView(firstEdit);

            // Add each of the yDatas
            int viewId = firstEdit.getId();
            final ArrayList<EditText> yEdits = new ArrayList<>();
            for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
                TextView yDataText = (TextView) inflater.inflate(R.layout.curve_editing_bin_text, null);
                yDataText.setText(yTitles.get(seriesIndex));
                yDataText.setId(++viewId);
                yDataText.setLayoutParams(layoutBelow(viewId - 1));
                layout.addView(yDataText);

                EditText yData = (EditText) inflater.inflate(R.layout.curve_editing_bin_edit, null);
                if (curve.isFixed()) {
                    yData.setEnabled(false);
                }
                yData.setId(++viewId);
                yData.setLayoutParams(layoutBelow(viewId - 1));
                yData.setKeyListener(DigitsKeyListener.getInstance(ElleRenApplication.NUMERIC_CHARS));
                yData.setText(curve.getTableAt(seriesIndex).formatValue(binIndex, ZERO));
                layout.addView(yData);
                yEdits.add(yData);
            }
            Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat);
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.curve_edit_values);
            alert.setView(layout);
            alert.setInverseBackgroundForced(true);

            alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> applyBinValues(firstEdit, xData, binIndex, seriesCount, yEdits, dialog, whichButton));
            alert.setNegativeButton(android.R.string.cancel, CancelListener.instance);
            alert.show();
        }
        return false;
    }

    /**
     * Parses with the default-locale NumberFormat. Each changed value is pushed on the undo stack
     * before being overwritten. If any field fails to parse, fields written before it keep their
     * new values and are still sent to the ECU, and the list is refreshed.
     */
    public void applyBinValues(EditText firstEdit, MapValue xData, int binIndex, int seriesCount,
                               ArrayList<EditText> yEdits, DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
        try {
            // First parse the X component
            String value = firstEdit.getText().toString();
            float data = NumberFormat.getNumberInstance().parse(value).floatValue();
            // The comparison keeps unchanged values off the undo stack, so pressing OK without
            // edits only resends the bin.
            if (xData.getValueAt(binIndex, 0) != data) {
                changeTracker.pushArrayValue(xData, binIndex, 0);
                //noinspection ConstantConditions
                ((TuningActivity) getActivity()).setUndoEnabled(true);
                xData.setValue(binIndex, data);
            }

            // Then any YData
            for (int index = 0; index < seriesCount; index++) {
                EditText yDataText = yEdits.get(index);
                value = yDataText.getText().toString();
                float yValue = NumberFormat.getNumberInstance().parse(value).floatValue();
                MapValue yData = curve.getTableAt(index);
                // A null series table is skipped rather than written.
                if (yData != null && yData.getValueAt(binIndex, 0) != yValue) {
                    changeTracker.pushArrayValue(yData, binIndex, 0);
                    //noinspection ConstantConditions
                    ((TuningActivity) getActivity()).setUndoEnabled(true);
                    yData.setValue(binIndex, yValue);
                }
            }

            sendToEcu(binIndex);
            binAdapter.notifyDataSetChanged();
        } catch (NumberFormatException | ParseException nfe) {
            // Unparseable input leaves the remaining values unchanged.
            sendToEcu(binIndex);
            binAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Enters action mode on the activity, shows the plot cursor and wires the prev/next/series
     * buttons; onTuningRefresh hides the cursor and controls again.
     */
    public void onEditClick(@SuppressWarnings("unused") View view) {
        //noinspection ConstantConditions
        ((TuningActivity) getActivity()).enterActionMode(this);
        curveEditor.setCursorVisible(true);
        updateVisibility();
        View controls = rootView.findViewById(R.id.curve_controls);
        controlsView = controls;

        controlsView.findViewById(R.id.previous).setOnClickListener(v -> {
            selectedBin--;
            // Wraps around: stepping back from bin 0 lands on the last bin, for example 9 when
            // there are 10 bins.
            if (selectedBin == -1) {
                selectedBin = getBinCountFor(0) - 1;
            }
            curveEditor.setSelectedIndex(selectedBin);
        });

        controlsView.findViewById(R.id.next).setOnClickListener(v -> {
            selectedBin++;
            if (selectedBin == getBinCountFor(0)) {
                selectedBin = 0;
            }
            curveEditor.setSelectedIndex(selectedBin);
        });

        // With a single series there is nothing to cycle, so the button is hidden but keeps its
        // place.
        if (getSeriesCount() == 1) {
            controlsView.findViewById(R.id.series).setVisibility(View.INVISIBLE);
        } else {
            controlsView.findViewById(R.id.series).setOnClickListener(v -> {
                seriesIndex++;
                // Cycles through series 0..count-1 and back to 0, then applies the selected bin to
                // the plot again.
                if (seriesIndex >= getSeriesCount()) {
                    seriesIndex = 0;
                }
                curveEditor.setSelectedIndex(selectedBin);
            });
        }

        editFab.setVisibility(View.INVISIBLE);

        // TransitionManager needs API 19; older devices just switch visibility.
        if (Build.VERSION.SDK_INT >= 19) {
            TransitionManager.beginDelayedTransition(rootView);
        }
        controls.setVisibility(View.VISIBLE);
    }

    public void onBinClick(@SuppressWarnings("unused") AdapterView<?> parent, @SuppressWarnings("unused") View view,
                           int pos, @SuppressWarnings("unused") long id) {
        if (!disabled) {
            // Unlike a long click, a plain click only moves the selection.
            final int binIndex = pos - 1;
            curveEditor.setSelectedIndex(binIndex);
            selectedBin = binIndex;
            binAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inverts getXPixel/getYPixel to turn a drag position into data values: flip Y back, divide by
     * the scale, add the minimum. With yMin 0, yMax 100 and a height of 200, a drag at y 150 gives
     * 25.
     */
    public void onPointDragged(int index, float x, float y) {
        float xRange = (curve.getXMax() - curve.getXMin());
        float xScale = (curveEditor.getPlotWidth() / xRange);
        float yRange = (curve.getYMax() - curve.getYMin());
        float yScale = (curveEditor.getPlotHeight() / yRange);

        y = curveEditor.getPlotHeight() - y;

        x = curve.getXMin() + x / xScale;
        y = curve.getYMin() + y / yScale;

        boolean changesOccured = false;

        // Change the X value only if it actually moved.
        MapValue xData;
        if (!curve.isHidden() && (xData = curve.getTable()).getValueAt(index, 0) != x) {
            changeTracker.pushArrayValue(xData, index, 0);
            //noinspection ConstantConditions
            ((TuningActivity) getActivity()).setUndoEnabled(true);
            xData.setValue(index, x);
            changesOccured = true;
        }

        // Then we change the one with the handle attached.
        MapValue yData;
        // Only the selected series gets the new Y value, and a fixed curve keeps its Y values.
        if (!curve.isFixed() && (yData = curve.getTableAt(seriesIndex)).getValueAt(index, 0) != y) {
            changeTracker.pushArrayValue(yData, index, 0);
            //noinspection ConstantConditions
            ((TuningActivity) getActivity()).setUndoEnabled(true);
            yData.setValue(index, y);
            changesOccured = true;
        }

        // Nothing is sent when the drag lands on the current values.
        if (changesOccured) {
            sendToEcu(index);

            // binAdapter is created only when onCreateView gets past its checks, so it can be null
            // here.
            if (binAdapter != null) binAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each table's page is selected before its request is posted. The X table goes first, then
     * every series. The controller is marked for a rebuild once at the end.
     */
    public void sendToEcu(int index) {
        //noinspection ConstantConditions
        TuningEventListener tuningEventListener = (TuningEventListener) getActivity();
        tuningEventListener.onPageSelected(curve.getTable().getPage());
        CommandSender.postRequest(controller, curve.getTable(), index);
        for (int dataPlot = 0; dataPlot < curve.getTables().size(); dataPlot++) {
            tuningEventListener.onPageSelected(curve.getTableAt(dataPlot).getPage());
            CommandSender.postRequest(controller, curve.getTableAt(dataPlot), index);
        }
        curve.getTable().getEcu().markRebuildRequired();
    }

    @Override
    public void refresh() {
    }

    /**
     * Restores the most recent change. The page of the restored value is selected, and undo is
     * turned off once the stack is empty. The rows are refreshed even when no activity is
     * attached.
     */
    @Override
    public void undo() {
        if (!changeTracker.isEmpty()) {
            ValueBase replaceableData = changeTracker.undo();
            TuningEventListener tuningEventListener = (TuningEventListener) getActivity();
            if (tuningEventListener != null && replaceableData != null) {
                tuningEventListener.onPageSelected(replaceableData.getPage());
                if (changeTracker.isEmpty()) {
                    //noinspection ConstantConditions
                    ((TuningActivity) getActivity()).setUndoEnabled(false);
                }
            }
            binAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelectionChanged() {
        // Lets the condition check itself again whenever the selection changes; with no condition,
        // nothing happens.
        if (condition != null) {
            condition.notifyListener();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onTuningRefresh() {
        //noinspection ConstantConditions
        ((TuningActivity) getActivity()).restoreMenuState();
        curveEditor.setCursorVisible(false);
        if (Build.VERSION.SDK_INT >= 19) {
            TransitionManager.beginDelayedTransition(rootView);
        }
        rootView.findViewById(R.id.curve_controls).setVisibility(View.INVISIBLE);
        editFab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EcuDefinitionProvider definitionProvider = ElleRenApplication.getCurrentProject().getECUDefinitionProvider();
        if (getArguments() != null) {
            // Looks up the controller by the namespace stored in newInstance.
            controller = definitionProvider.getEcu(getArguments().getString("ecu_definition_namespace"));
        }
        // curveName comes from the curve set in newInstance, before the curve is read again from
        // dialogSource below.
        curveName = curve != null ? curve.getName() : null;

        // Look for a condition associated with this dialog_name, so that the widget can be enabled/disabled accordingly.
        String dialogName = getArguments().getString("parent_dialog_name");
        if (dialogName != null) {
            //noinspection ConstantConditions
            DialogContainer dialogContainer = controller.getDialogRegistry().findPanel(dialogName, "");
            if (dialogContainer != null)
                condition = dialogContainer.findMember(curveName);
        }

        // Determine the minimum and maximum x and y values from the tables
        curve = dialogSource != null ? dialogSource.getSource() : null;
        // For fixed curves the ranges come from the table limits: X from the X table, and Y from
        // the lowest minimum and highest maximum over all series. Series limits of 0..50 and
        // -10..80 give a Y range of -10..80.
        if (curve != null && curve.fixed) {
            curve.setXMin(Float.toString(curve.getTable().getMinimum()));
            curve.setXMax(Float.toString(curve.getTable().getMaximum()));
            // Starting from the extreme values lets the first table set both bounds.
            float yMin = Float.MAX_VALUE;
            float yMax = -Float.MAX_VALUE;

            for (int i = 0; i < curve.getTables().size(); i++) {
                if (yMin > curve.getTableAt(i).getMinimum())
                    yMin = curve.getTableAt(i).getMinimum();
                if (yMax < curve.getTableAt(i).getMaximum())
                    yMax = curve.getTableAt(i).getMaximum();
            }
            curve.setYMin(Double.toString(yMin));
            curve.setYMax(Double.toString(yMax));
        }

        TuningActivity tuningActivity = (TuningActivity) getActivity();
        // Registers for tuning events; onDestroy removes the registration.
        if (tuningActivity != null) tuningActivity.addListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any configuration problem replaces the whole editor with an HTML list of messages in a
        // WebView.
        ArrayList<String> errors = new ArrayList<>();
        if (curve == null) {
            errors.add(getResources().getString(R.string.err_no_curve, curveName));
        } else {
            ArrayList<String> fieldErrors = new ArrayList<>();
            if (curve.getTable() == null) {
                fieldErrors.add("Missing XAxis variable");
            }
            // Each missing series adds its own message, so two missing series give two entries.
            for (MapValue yaxis : curve.getTables()) {
                if (yaxis == null) {
                    fieldErrors.add("Missing YAxis variable");
                }
            }
            errors.addAll(fieldErrors);
        }
        if (errors.size() > 0) {
            final WebView webView = new WebView(getActivity());
            StringBuilder html = new StringBuilder();
            //noinspection ConstantConditions
            html.append(getActivity().getString(R.string.err_curve_defn_header)).append("<ul>");
            for (String msg : errors) {
                html.append("<li>").append(msg).append("</li>");
            }
            html.append("</ul>");
            //noinspection deprecation
            webView.loadData(html.toString(), "text/html", "UTF-8");
            return wrapWithTitle(container, inflater, webView, dialogSource != null ? dialogSource.getSourceName() : curveName);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.curveeditor, null);
        curveEditor = rootView.findViewById(R.id.curveEditView);
        curveEditor.bindController(this);

        View root = rootView;

        binAdapter = new BinAdapter();
        binList = root.findViewById(R.id.curve_editor_value_bins_list);

        LinearLayout binHeader = (LinearLayout) inflater.inflate(R.layout.valuebins_bit, null);
        LinearLayout.LayoutParams binLayoutParams = binLayoutParams();

        // Set here first so the header and the background take the disabled colour; it is worked
        // out again below, when the condition listener is attached.
        disabled = condition != null && !condition.isActive();
        if (disabled) {
            binHeader.setBackgroundColor(getResources().getColor(R.color.curveeditor_disabled_overlay_background));
            root.setBackgroundColor(getResources().getColor(R.color.curveeditor_disabled_overlay_background));
        }

        TextView zText = binHeader.findViewById(R.id.valuebin_x);
        MapValue xData = curve.getTable();
        if (xData != null && xData.getLabel() != null) {
            zText.setText(xData.getLabel().toUpperCase(Locale.ENGLISH));
        }
        zText.setTypeface(null, Typeface.BOLD);
        zText.setLayoutParams(binLayoutParams);
        zText.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_header_text));
        // Titles are read back from the header, so the long-click dialog shows the same
        // upper-cased labels, or the layout's own text when a table has no label.
        String xTitle = zText.getText().toString();
        ArrayList<String> yTitles = new ArrayList<>();

        // Add each of the yDatas
        int seriesCount = curve.getTables().size();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            TextView binText = (TextView) inflater.inflate(R.layout.valuebin, null);
            if (curve.getTableAt(seriesIndex).getLabel() != null) {
                binText.setText(curve.getTableAt(seriesIndex).getLabel().toUpperCase(Locale.ENGLISH));
            }
            // Header ids start at 13579, and row views add the series count to that base: with 2
            // series the header uses 13579–13580 and the rows use 13581–13582.
            binText.setId(13579 + seriesIndex);
            binText.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_header_text));
            binText.setTypeface(null, Typeface.BOLD);
            binText.setLayoutParams(binLayoutParams);
            yTitles.add(binText.getText().toString());
            binHeader.addView(binText);
        }
        binList.setDividerHeight(ZERO);
        // Added as a header that cannot be selected, which moves every bin down by one list
        // position.
        binList.addHeaderView(binHeader, null, false);
        binList.setAdapter(binAdapter);
        binList.setLongClickable(true);
        binList.setOnItemClickListener(this::onBinClick);
        // The listener keeps the X table and the titles built here and passes them on with each
        // long click.
        binList.setOnItemLongClickListener(new BinLongClickListener(this, xData,
                inflater, xTitle, seriesCount, yTitles));

        selectedBin = 0;
        curveEditor.setSelectedIndex(selectedBin);
        disabled = false;
        if (condition != null) {
            disabled = !condition.isActive();
            // Condition changes update the flag and the plot at once; rows pick up the change the
            // next time they are drawn.
            condition.setListener(enabled -> {
                Log.d(TAG5, "curve enabled: " + enabled);
                disabled = !enabled;
                curveEditor.setDisabled(disabled);
            });
        }
        curveEditor.setDisabled(disabled);
        updateVisibility();

        editFab = rootView.findViewById(R.id.fab_edit);
        editFab.setOnClickListener(CurveEditorFragment.this::onEditClick);

        return wrapWithTitle(container, inflater, rootView, dialogSource.getSourceName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (condition != null) {
            // Swaps in a listener that does nothing, so later condition changes no longer reach
            // this fragment's views.
            condition.setListener(enabled -> { });
        }
        //noinspection ConstantConditions
        ((TuningActivity) getActivity()).removeListener(this);
    }

    @Override
    protected boolean isGridView() {
        return editing;
    }

    @Override
    public boolean isReadOnly() {
        // While the plot is in edit mode, a read-only query first leaves edit mode and then
        // reports true.
        if (curveEditor.isInEditMode()) {
            onTuningRefresh();
            return true;
        }
        return false;
    }

    @Override
    protected void toggleViewAs() {
        // Switches between the plot and the row list.
        editing = !editing;
        updateVisibility();
    }

    @Override
    public void burn() {
    }

    @Override
    protected boolean hasViewAs() {
        return true;
    }

    @SuppressLint("InflateParams")
    public class BinAdapter extends BaseAdapter {
        private final LayoutInflater inflater = (LayoutInflater) ElleRenApplication.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BinAdapter() {
        }

        @Override
        public int getCount() {
            // Same bound as getBinCountFor(0).
            return Math.min(curve.getTable().getWidth(), curve.getTableAt(0).getWidth());
        }

        @Override
        public Object getItem(@SuppressWarnings("unused") int position) {
            return null;
        }

        @Override
        public long getItemId(@SuppressWarnings("unused") int position) {
            return 0;
        }

        @Override
        public View getView(int position, @SuppressWarnings("unused") View convertView,
                            @SuppressWarnings("unused") ViewGroup parent) {
            LinearLayout binView = (LinearLayout) inflater.inflate(R.layout.valuebins_bit, null);
            LinearLayout.LayoutParams binLayoutParams = binLayoutParams();
            TextView zText = binView.findViewById(R.id.valuebin_x);

            zText.setLayoutParams(binLayoutParams);
            if (disabled) {
                zText.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_header_text));
            }

            ArrayList<MapValue> yDatas = curve.getTables();
            for (int index = 0; index < yDatas.size(); index++) {
                TextView yDataView = (TextView) inflater.inflate(R.layout.valuebin, null);
                yDataView.setId(yDatas.size() + 13579 + index);
                yDataView.setText(curve.getTableAt(index).formatValue(position, ZERO));
                yDataView.setLayoutParams(binLayoutParams);
                // The disabled text colour takes priority over the selection colour.
                if (disabled) {
                    yDataView.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_header_text));
                } else if (selectedBin == position) {
                    yDataView.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_selected_text));
                }
                binView.addView(yDataView);
            }
            zText.setText(curve.getTable().formatValue(position, ZERO));
            if (selectedBin == position) {
                binView.setBackgroundColor(getResources().getColor(R.color.curveeditor_valuebins_selected_background));
                zText.setTextColor(getResources().getColor(R.color.curveeditor_valuebins_selected_text));
            }
            // Applied after the selection background, so in a disabled list the disabled
            // background replaces the selected row's highlight.
            if (disabled) {
                binView.setBackgroundColor(getResources().getColor(R.color.curveeditor_disabled_overlay_background));
            }
            return binView;
        }
    }

}
