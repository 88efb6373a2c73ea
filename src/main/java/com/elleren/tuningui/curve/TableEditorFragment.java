/*
 * Edits a two-axis lookup table held as three MapValue objects (X axis bins, Y axis bins and a
 * grid of values), all addressed through 1-based rows and columns, where column 0 means an X bin
 * and row 0 means a Y bin. onCreate resolves the controller and the table by name. onCreateView
 * picks a 2D or 3D TuningFormView, makes this fragment its model and registers observers; the axis
 * observers only store targets, and the controller change listener runs updateCursor to move the
 * live cursor and recompute its surrounding bins and weights. The edit button enters edit mode,
 * wires the step buttons, cursor pad and value labels, and selects cell (1, 1). Every cell change
 * goes through setCellValue, which records undo, writes the value and posts it to the controller.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elleren.AppPreferences;
import com.elleren.DebugOverride;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardFragment;
import com.elleren.tuningui.TuningActivity;
import com.elleren.tuningui.TuningEventListener;
import com.elleren.tuningui.TuningPageListener;
import com.elleren.tuningui.ScaleSettings;
import com.elleren.tuningui.panel.TuningMarker;
import com.elleren.tuningui.view.CursorControlView;
import com.elleren.tuningui.view.StepModeView;
import com.elleren.tuningui.view.TuningFormView;
import com.elleren.tuningui.pages.TablePage;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.ValueBase;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.dialog3.DialogContainer;
import com.elleren.dialog3.TableRefItem;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.dialog.WebContentDialog;
import com.elleren.util.UndoStack;
import com.elleren.protocol.CommandSender;
import com.elleren.tooltip.ToolTipManager;

import java.util.ArrayList;

public class TableEditorFragment extends BaseTuningFragment implements TuningMarker, TuningPageListener, StepModeView.StepModeListener {
    /**
     * Row or column number that addresses an axis rather than a value cell: column 0 holds the X
     * bins and row 0 the Y bins.
     */
    public static final int ZERO_INDEX = 0;
    private static final String TAG6 = TableEditorFragment.class.getName();
    private ViewGroup editorView;
    /**
     * Interpolation weights of the cursor between its lower X bin (element 0) and its upper X bin
     * (element 1); the two elements sum to 1.
     */
    private final float[] xWeights = new float[2];
    private final float[] yWeights = new float[2];
    /**
     * Chosen in onCreateView from either the 2D or the 3D layout view, and read back through the
     * getters below as its model.
     */
    volatile TuningFormView tableView;
    private volatile MapValue xAxisTable;
    private volatile MapValue yAxisTable;
    private volatile MapValue valueTable;
    private DataElement xAxisValue;
    private DataElement yAxisValue;

    /**
     * Latest axis values reported by the observers; updateCursor copies them into cursorX and
     * cursorY when they differ.
     */
    private volatile float targetX;
    private volatile float targetY;
    private volatile float cursorX;
    private volatile float cursorY;

    /**
     * Index into the axis table of the upper bin that encloses the cursor, always at least 1, so
     * the lower bin is index minus 1.
     */
    private volatile int xIndex;
    private volatile int yIndex;

    /**
     * Selection corners use the 1-based row and column scheme; the start corner is also the cell
     * whose value is shown in the labels and whose scale sizes the step.
     */
    private int selectionStartRow;
    private int selectionStartCol;
    private int selectionEndRow;
    private int selectionEndCol;

    private Controller ecuDefinition;

    private boolean inEditMode;

    /**
     * Set once the user moves the selection by hand, which stops engine tracking from overwriting
     * it until onTuningRefresh clears the flag.
     */
    private boolean hasPendingEdit;
    private boolean trackEngine;
    private StepModeView stepModeView;

    private TableRefItem enabledMonitor;
    private boolean tableDisabled;

    private Button upButton;
    private Button downButton;
    private TextView xValueText;
    private TextView yValueText;
    private TextView zValueText;
    private TextView xLabelText;
    private TextView yLabelText;

    private FloatingActionButton editFab;
    private TablePage editorSource;

    /**
     * Chosen by updateButtonText: in percent mode the step buttons multiply by one plus or minus
     * percentStepValue, otherwise they add or subtract stepValue.
     */
    private boolean percentMode;
    private float stepValue;
    private float percentStepValue;

    private volatile TableDefinition tableData;
    private String tableId;
    private final UndoStack undoStack = new UndoStack();
    /**
     * Only records the new X target; the cursor itself moves when the controller change listener
     * calls updateCursor.
     */
    private final ChangeListener xAxisListener = new ChangeListener() {
        @Override
        public void onChanged() {
            TableEditorFragment.this.targetX = tableData.getXAxis().getValue();
        }
    };
    private final ChangeListener yAxisListener = new ChangeListener() {
        @Override
        public void onChanged() {
            TableEditorFragment.this.targetY = tableData.getYAxis().getValue();
        }
    };
    private final ChangeListener tableChangeListener = () -> updateCursor();

    /**
     * Multiplies every cell of the inclusive selection rectangle by factor, one cell at a time
     * through setCellValue, so each cell gets its own undo entry and request; for example, a
     * factor of 1.05 turns 20.0 into 21.0.
     */
    static void multiplySelection(TableEditorFragment tableEditorFragment, double factor) {
        for (int x = tableEditorFragment.selectionStartRow; x <= tableEditorFragment.selectionEndRow; x++) {
            for (int y = tableEditorFragment.selectionStartCol; y <= tableEditorFragment.selectionEndCol; y++) {
                tableEditorFragment.setCellValue(x, y, factor * tableEditorFragment.getCellValue(x, y));
            }
        }
    }

    /**
     * Adds delta to every cell of the inclusive selection rectangle, one setCellValue call per
     * cell.
     */
    static void incrementSelection(TableEditorFragment tableEditorFragment, double delta) {
        for (int x = tableEditorFragment.selectionStartRow; x <= tableEditorFragment.selectionEndRow; x++) {
            for (int y = tableEditorFragment.selectionStartCol; y <= tableEditorFragment.selectionEndCol; y++) {
                tableEditorFragment.setCellValue(x, y, delta + tableEditorFragment.getCellValue(x, y));
            }
        }
    }

    /**
     * Saves the current content of the given entry before it is overwritten, then enables the
     * activity's undo action.
     */
    private void recordUndo(MapValue mapValue, int i, int j) {
        undoStack.pushArrayValue(mapValue, i, j);
        ((TuningActivity) getActivity()).setUndoEnabled(true);
    }

    /**
     * Writes one cell given in 1-based row and column, with column 0 meaning an X bin and row 0 a
     * Y bin. The column test comes first, so (3, 0) writes X bin index 2. For each case it records
     * undo, stores the value, tells the activity which page changed and posts the entry to the
     * controller. Value cells go through setValueAndNotify and are posted by their flat index from
     * indexOf; the view's value range is then refreshed and the value label flashes.
     */
    private void setCellValue(int x, int y, double d) {
        int xi = x - 1;
        int yi = y - 1;
        TuningEventListener listener = (TuningEventListener) getActivity();
        if (isXAxisIndex(y)) {
            recordUndo(xAxisTable, xi, 0);
            this.xAxisTable.setValue(xi, (float) d);
            listener.onPageSelected(xAxisTable.getPage());
            CommandSender.postRequest(this.ecuDefinition, this.xAxisTable, xi);
        } else if (isYAxisIndex(x)) {
            recordUndo(this.yAxisTable, yi, 0);
            this.yAxisTable.setValue(yi, (float) d);
            listener.onPageSelected(yAxisTable.getPage());
            CommandSender.postRequest(this.ecuDefinition, this.yAxisTable, yi);
        } else {
            recordUndo(this.valueTable, xi, yi);
            this.valueTable.setValueAndNotify(xi, yi, (float) d);
            listener.onPageSelected(valueTable.getPage());
            CommandSender.postRequest(this.ecuDefinition, this.valueTable, this.valueTable.indexOf(xi, yi));
            tableView.updateValueRange();
            flashView(zValueText);
        }
        ((View) tableView).invalidate();
        refreshCellLabels();
        // A rebuild is marked after every single cell, so a multi-cell edit marks it once per cell.
        ecuDefinition.markRebuildRequired();
    }

    /**
     * Does nothing unless a target differs from the cursor. It clamps the cursor just inside the
     * first and last bins, finds the first bin strictly above it, and derives linear weights. For
     * example, with X bins 500, 1000, 1500 and a cursor of 1250, the search stops at index 2 and
     * both weights are 0.5. A cursor of exactly 1000 also stops at index 2, with weights 1 and 0.
     */
    private void updateCursor() {
        if (this.cursorX != this.targetX || this.cursorY != this.targetY) {
            this.cursorX = this.targetX;
            this.cursorY = this.targetY;
            // The 0.0001 nudge keeps a clamped cursor strictly inside the axis range, so the
            // search below finds a bin greater than it and the weights stay between 0 and 1.
            if (this.cursorX < this.xAxisTable.getValueAt(0, ZERO_INDEX)) {
                this.cursorX = this.xAxisTable.getValueAt(0, 0) + 0.0001f;
            } else if (this.cursorX > this.xAxisTable.getValueAt(this.xAxisTable.getWidth() - 1, ZERO_INDEX)) {
                this.cursorX = this.xAxisTable.getValueAt(this.xAxisTable.getWidth() - 1, 0)
                        - 0.0001f;
            }
            if (this.cursorY < this.yAxisTable.getValueAt(0, ZERO_INDEX)) {
                this.cursorY = this.yAxisTable.getValueAt(0, ZERO_INDEX) + 0.0001f;
            } else if (this.cursorY > this.yAxisTable.getValueAt(this.yAxisTable.getWidth() - 1, ZERO_INDEX)) {
                this.cursorY = this.yAxisTable.getValueAt(this.yAxisTable.getWidth() - 1,
                        ZERO_INDEX) - 0.0001f;
            }
            // The search starts at 1 so that the lower bin index xi - 1 is never negative.
            int xi = 1;
            while (xi < this.xAxisTable.getWidth() &&
                    !(this.xAxisTable.getValueAt(xi, ZERO_INDEX) > this.cursorX)) {
                xi++;
            }
            this.xIndex = xi;
            float left = this.xAxisTable.getValueAt(xi - 1, 0);
            float right = this.xAxisTable.getValueAt(xi, 0);
            this.xWeights[1] = (this.cursorX - left) / (right - left);
            this.xWeights[0] = 1.0f - this.xWeights[1];
            int yi = 1;
            while (yi < yAxisTable.getWidth() &&
                    !(yAxisTable.getValueAt(yi, ZERO_INDEX) > this.cursorY)) {
                yi++;
            }
            this.yIndex = yi;
            float lower = this.yAxisTable.getValueAt(yi - 1, 0);
            float upper = this.yAxisTable.getValueAt(yi, 0);
            this.yWeights[1] = (this.cursorY - lower) / (upper - lower);
            this.yWeights[0] = 1.0f - this.yWeights[1];
            // With engine tracking on, the selection follows the cursor: lower bin index xIndex -
            // 1 is row xIndex, so rows xIndex to xIndex + 1 (and likewise the columns) cover the
            // 2x2 block of cells around the live point.
            if (this.inEditMode && !this.hasPendingEdit && trackEngine) {
                setSelection(xIndex, yIndex, xIndex + 1, yIndex + 1);
            }
            ((View) tableView).postInvalidate();
        }

    }

    /**
     * Picks the table that owns a cell under the same column-first rule as setCellValue; used to
     * read the scale that sizes the step.
     */
    private MapValue tableFor(int row, int col) {
        if (isXAxisIndex(col)) {
            return xAxisTable;
        }
        if (isYAxisIndex(row)) {
            return yAxisTable;
        }
        return valueTable;
    }

    /**
     * Builds a signed decimal input that accepts both '.' and ',' as separator; callers replace
     * the comma with a dot before parsing.
     */
    private EditText createNumericEditText() {
        EditText editText = new EditText(getActivity());
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789.,"));
        return editText;
    }

    /**
     * Keeps the page and its table source on the instance and passes the controller signature, the
     * dialog name and the 2D/3D choice as arguments. onCreate relies on tableData having been set
     * here.
     */
    public static TableEditorFragment newInstance(TablePage tablePage, boolean use3d) {
        TableEditorFragment f = new TableEditorFragment();
        f.editorSource = tablePage;
        f.tableData = tablePage.getTableSource();
        Bundle args = new Bundle();
        args.putString("ecu_definition_namespace", tablePage.getEcuSignature());
        args.putString("parent_dialog_name", tablePage.getName());
        args.putBoolean("use_3d", use3d);
        f.setArguments(args);
        return f;
    }

    /**
     * Runs on the UI thread. The null check covers the time before onEditFabClick has looked up
     * the label views. Every label is cleared first, then filled only in edit mode: a multi-cell
     * selection shows a message and hides the Y and Z values, and a single selected cell shows its
     * axis values and, for a value cell, its own value.
     */
    private void refreshCellLabels() {
        getActivity().runOnUiThread(() -> {
            if (xValueText != null && yValueText != null && zValueText != null) {
                xValueText.setText("");
                yValueText.setText("");
                zValueText.setText("");
                yValueText.setVisibility(View.VISIBLE);
                zValueText.setVisibility(View.VISIBLE);
                xLabelText.setText("");
                yLabelText.setText("");
                if (inEditMode) {
                    if (tableView.isSelecting()) {
                        xValueText.setText(R.string.multiple_cell_select_mode);
                        yValueText.setVisibility(View.GONE);
                        zValueText.setVisibility(View.GONE);
                    } else if (selectionStartRow == selectionEndRow && selectionStartCol == selectionEndCol) {
                        // Labels are only shown for a single selected cell
                        if (isXAxisIndex(selectionStartCol)) {
                            xLabelText.setText(xAxisTable.getLabel());
                            xValueText.setText(getXAxisLabel(selectionStartRow));
                        } else if (isYAxisIndex(selectionStartRow)) {
                            yLabelText.setText(yAxisTable.getLabel());
                            yValueText.setText(getYAxisLabel(selectionStartCol));
                        } else {
                            xLabelText.setText(xAxisTable.getLabel());
                            xValueText.setText(getXAxisLabel(selectionStartRow));
                            yLabelText.setText(yAxisTable.getLabel());
                            yValueText.setText(getYAxisLabel(selectionStartCol));
                            zValueText.setText(getCellLabel(selectionStartRow, selectionStartCol));
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void updateButtonText() {
        String formName = tableData.getName();
        final StringBuilder previousSettings = new StringBuilder();
        final StringBuilder nextSettings = new StringBuilder();
        previousSettings.append(tableData.getYAxisLabel());
        previousSettings.append("<br/>");
        nextSettings.append(tableData.getXAxisLabel());
        nextSettings.append("<br/>");
        String sign;
        if (ScaleSettings.INSTANCE.isStepMode()) {
            percentStepValue = ScaleSettings.INSTANCE.getStepFactor(formName);
            sign = String.format("%d%%", Math.round(100 * percentStepValue));
            percentMode = true;
        } else {
            stepValue = (float) ScaleSettings.INSTANCE.scaleValue(formName, tableFor(selectionStartRow, selectionStartCol).getScale());
            sign = String.format("%.2f", stepValue);
            percentMode = false;
        }
        previousSettings.append("-");
        previousSettings.append(sign);
        nextSettings.append("+");
        nextSettings.append(sign);

        Log.d(TAG6, previousSettings.toString());
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (downButton != null) {
                downButton.setText(Html.fromHtml(previousSettings.toString()));
            }
            if (upButton != null) {
                upButton.setText(Html.fromHtml(nextSettings.toString()));
            }
        } else {
            getActivity().runOnUiThread(() -> {
                if (downButton != null) {
                    downButton.setText(Html.fromHtml(previousSettings.toString()));
                }
                if (upButton != null) {
                    upButton.setText(Html.fromHtml(nextSettings.toString()));
                }
            });
        }

    }

    @Override
    protected boolean hasInterpolate() {
        return true;
    }

    /**
     * Number of rows, one per X bin; the largest valid row index in the 1-based scheme.
     */
    public int getXAxisRows() {
        return xAxisTable.getWidth();
    }

    /**
     * Number of columns, one per Y bin; the largest valid column index in the 1-based scheme.
     */
    public int getYAxisRows() {
        return yAxisTable.getWidth();
    }

    /**
     * Get the row that the current selection starts at.
     */
    public int getSelectionStartRow() {
        return selectionStartRow;
    }

    /**
     * Get the column the current selection starts at.
     */
    public int getSelectionStartCol() {
        return selectionStartCol;
    }

    /**
     * Get the row that the current selection ends at.
     */
    public int getSelectionEndRow() {
        return selectionEndRow;
    }

    /**
     * Get the column that the current selection ends at.
     */
    public int getSelectionEndCol() {
        return selectionEndCol;
    }

    /**
     * Gets the value of a cell. Indices are 1-based; column 0 addresses the X axis bins,
     * row 0 the Y axis bins.
     *
     * @param x Row index, 1 to the number of X axis bins.
     * @param y Column index, 1 to the number of Y axis bins.
     */
    public float getCellValue(int x, int y) {
        return isXAxisIndex(y)
                ? xAxisTable.getValueAt(x - 1, 0) : isYAxisIndex(x)
                ? yAxisTable.getValueAt(y - 1, 0) :
                valueTable.getValueAt(x - 1, y - 1);
    }


    /**
     * Copies the weights of the cursor position between the two neighbouring X axis bins.
     *
     * @param weights An array at least 2 in length; weights[0] receives the weight of the lower
     *                bin and weights[1] the weight of the upper bin.
     * @return The index of the upper X axis bin.
     */
    public int fillXWeights(float[] weights) {
        System.arraycopy(this.xWeights, 0, weights, 0, 2);
        return this.xIndex;
    }

    public int getXAxisCols() {
        return this.xAxisTable.getSize();
    }

    /**
     * Formats X bin row - 1 for display; only rows 1 to getXAxisRows are accepted.
     */
    public String getXAxisLabel(int row) {
        if (row < 1 || row > getXAxisRows()) {
            throw new IndexOutOfBoundsException("x must be 1 to " + getXAxisRows() + ", got "
                    + row);
        }
        return xAxisTable.formatValue(row - 1, 0);
    }

    /**
     * Same as fillXWeights for the Y axis: copies the lower and upper Y bin weights and returns
     * the upper Y bin index.
     */
    public int fillYWeights(float[] weights) {
        System.arraycopy(this.yWeights, 0, weights, 0, 2);
        return this.yIndex;
    }

    public int getYAxisCols() {
        return yAxisTable.getSize();
    }

    /**
     * Formats Y bin col - 1 for display; only columns 1 to getYAxisRows are accepted.
     */
    public String getYAxisLabel(int col) {
        if (col < 1 || col > getYAxisRows()) {
            throw new IndexOutOfBoundsException("y must be 1 to " + getYAxisRows() + ", got "
                    + col);
        }
        return yAxisTable.formatValue(col - 1, 0);
    }

    /**
     * Bounds-checked read of a value cell only; unlike getCellValue it never reads an axis bin.
     */
    public float getCheckedCellValue(int x, int y) {
        if (x < 1 || x > getXAxisRows()) {
            throw new IndexOutOfBoundsException("x must be 1 to " + getXAxisRows() + ", got "
                    + x);
        }
        if (y < 1 || y > getYAxisRows()) {
            throw new IndexOutOfBoundsException("y must be 1 to " + getYAxisRows() + ", got "
                    + y);
        }
        return this.valueTable.getValueAt(x - 1, y - 1);
    }

    public int getValueCols() {
        return this.valueTable.getSize();
    }

    /**
     * Formats value cell (x - 1, y - 1) for display, after the same bounds checks as
     * getCheckedCellValue.
     */
    public String getCellLabel(int x, int y) {
        if (x < 1 || x > getXAxisRows()) {
            throw new IndexOutOfBoundsException("x must be 1 to " + getXAxisRows() + ", got "
                    + x);
        }
        if (y < 1 || y > getYAxisRows()) {
            throw new IndexOutOfBoundsException("y must be 1 to " + getYAxisRows() + ", got "
                    + y);
        }
        return valueTable.formatValue(x - 1, y - 1);
    }

    @Override
    public void undo() {
        if (!undoStack.isEmpty()) {
            ValueBase value = undoStack.undo();
            TuningEventListener listener = (TuningEventListener) getActivity();
            listener.onPageSelected(value.getPage());
            if (undoStack.isEmpty()) {
                ((TuningActivity) getActivity()).setUndoEnabled(false);
            }
            ((View) tableView).invalidate();
        }
    }

    /**
     * Enters edit mode: it starts the activity's action mode, makes the view editable, looks up
     * and wires the step buttons, cursor pad, step-mode button and value labels, selects cell (1,
     * 1) so the labels and step text have a cell to show, then reveals the controls with a
     * transition.
     */
    public void onEditFabClick(final View view) {
        ((TuningActivity) getActivity()).enterActionMode(this);
        inEditMode = true;
        tableView.setEditable(true);
        final ViewGroup editView = editorView;
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        upButton = editView.findViewById(R.id.up_button);
        downButton = editView.findViewById(R.id.down_button);
        upButton.setOnClickListener(buttonClickListener);
        downButton.setOnClickListener(buttonClickListener);
        CursorControlView cursorControl = editView.findViewById(R.id.cursorControl);
        cursorControl.setListener(new CursorControlListener(this));

        View stepModeButton = editView.findViewById(R.id.step_mode_button);

        // The step-mode popup is sized from the scale of the table that owns the selection start
        // at the time of the click.
        stepModeButton.setOnClickListener(v -> {
            float stepValue = tableFor(selectionStartRow, selectionStartCol).getScale();
            stepModeView = new StepModeView(tableData.getName(), stepValue, TableEditorFragment.this);
            ToolTipManager.INSTANCE.show(getActivity(), editView.findViewById(R.id.step_mode_button), stepModeView);
        });
        xValueText = editView.findViewById(R.id.xCellValue);
        yValueText = editView.findViewById(R.id.yCellValue);
        zValueText = editView.findViewById(R.id.zCellValue);
        xLabelText = editView.findViewById(R.id.xCellLabel);
        yLabelText = editView.findViewById(R.id.yCellLabel);
        // Tapping the X value edits the X bin of the selected row, whether an X bin or a value
        // cell is selected; it is ignored during multi-cell selection.
        xValueText.setOnClickListener(v -> {
            if ((isXAxisIndex(selectionStartCol) || isValueCell(selectionStartRow, selectionStartCol)) && !tableView.isSelecting()) {
                showEditDialog(selectionStartRow, ZERO_INDEX);
            }
        });
        // Tapping the Y value edits the Y bin of the selected column, through row 0.
        yValueText.setOnClickListener(v -> {
            if ((isYAxisIndex(selectionStartRow) || isValueCell(selectionStartRow, selectionStartCol)) && !tableView.isSelecting()) {
                showEditDialog(ZERO_INDEX, selectionStartCol);
            }
        });
        // Tapping the Z value edits the selected value cell itself; axis selections are ignored.
        zValueText.setOnClickListener(v -> {
            if (isValueCell(selectionStartRow, selectionStartCol) && !tableView.isSelecting()) {
                showEditDialog(selectionStartRow, selectionStartCol);
            }
        });
        setSelection(1, 1, 1, 1);
        editFab.setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(editorView);
        }
        editView.findViewById(R.id.table_controls).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged() {
        if (this.enabledMonitor != null) {
            this.enabledMonitor.notifyListener();
        }
    }

    @Override
    protected void interpolate() {
        // Fills the selection by linear interpolation from its corner cells: bilinear for a block,
        // along the column or the row for a line, and nothing for a single cell. Corner cells get
        // weights 1 and 0, so they keep their values and later reads still see the originals. For
        // example, rows 2 to 5 give yr = 3, so row 3 gets 2/3 of row 2 plus 1/3 of row 5.
        if (tableView.isSelecting()) {
            float yr = selectionEndRow - selectionStartRow;
            float xr = selectionEndCol - selectionStartCol;
            if (yr > 0 && xr > 0) {

                // For each row, first interpolates down the start column (xl) and the end column
                // (xr2), then blends the two across the columns.
                for (int y = selectionStartRow; y <= selectionEndRow; ++y) {
                    for (int x = selectionStartCol; x <= selectionEndCol; ++x) {

                        //Calc X
                        float xl = getCellValue(selectionStartRow, selectionStartCol) *
                                ((selectionStartRow + (yr - y)) / yr)
                                +
                                getCellValue(selectionEndRow, selectionStartCol) *
                                        ((y - selectionStartRow) / yr);
                        float xr2 = getCellValue(selectionStartRow, selectionEndCol) *
                                ((selectionStartRow + (yr - y)) / yr)
                                +
                                getCellValue(selectionEndRow, selectionEndCol) *
                                        ((y - selectionStartRow) / yr);
                        setCellValue(y, x, xl * ((xr - x + selectionStartCol) / xr) + xr2 * ((x - selectionStartCol) / xr));
                    }
                }
            } else if (yr > 0) {
                for (int y = selectionStartRow; y <= selectionEndRow; ++y) {
                    float xl = getCellValue(selectionStartRow, selectionStartCol) *
                            ((yr - y + selectionStartRow) / yr)
                            +
                            getCellValue(selectionEndRow, selectionStartCol) *
                                    ((y - selectionStartRow) / yr);
                    setCellValue(y, selectionStartCol, xl);
                }
            } else if (xr > 0) {
                for (int x = selectionStartCol; x <= selectionEndCol; ++x) {
                    float xl = getCellValue(selectionStartRow, selectionStartCol) *
                            ((xr - x + selectionStartCol) / xr)
                            +
                            getCellValue(selectionStartRow, selectionEndCol) *
                                    ((x - selectionStartCol) / xr);
                    setCellValue(selectionStartRow, x, xl);
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.interpolate_table_message, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onTuningRefresh() {
        ((TuningActivity) getActivity()).clearMenuContent();
        inEditMode = false;

        hasPendingEdit = false;
        tableView.setEditable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(editorView);
        }
        editorView.findViewById(R.id.table_controls).setVisibility(View.INVISIBLE);
        editFab.setVisibility(View.VISIBLE);
        if (stepModeView != null) {
            ToolTipManager.INSTANCE.hide(stepModeView);
        }
    }

    @Override
    public void burn() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ecuDefinition = ElleRenApplication.getCurrentProject().getECUDefinitionProvider()
                .getEcu(getArguments().getString("ecu_definition_namespace"));
        tableId = tableData.getName();
        String parentDialog = getArguments().getString("parent_dialog_name");
        if (parentDialog != null) {
            DialogContainer dialog = ecuDefinition.getDialogRegistry().findPanel(parentDialog, "");
            if (dialog != null) {
                enabledMonitor = dialog.findMember(tableId);
            }
        }
        tableDisabled = false;
        if (enabledMonitor != null) {
            tableDisabled = !enabledMonitor.isActive();
            enabledMonitor.setListener(enabled -> {
                Log.d(TAG6, "table enabled: " + enabled);
                tableDisabled = !enabled;
                if (tableView != null) {
                    tableView.setGrayscale(tableDisabled);
                }
            });
        }

        this.tableData = this.ecuDefinition.findTableByName(tableId);
        if (this.tableData != null) {
            this.xAxisTable = this.tableData.getXBins();
            this.yAxisTable = this.tableData.getYBins();
            this.valueTable = this.tableData.getZBins();
            this.xAxisValue = this.tableData.getXAxis();
            this.yAxisValue = this.tableData.getYAxis();
            if (this.xAxisValue != null) {
                this.cursorX = xAxisValue.getValue();
            }
            if (this.yAxisValue != null) {
                this.cursorY = yAxisValue.getValue();
            }
        }
        // Offsetting the target by one makes the first updateCursor call see a difference, so the
        // indices and weights are computed at least once.
        this.targetX = this.cursorX + 1;
        this.targetY = this.cursorY + 1;
        ((TuningActivity) getActivity()).addListener(this);

        // Engine tracking is off unless the preference enables it.
        trackEngine = AppPreferences.getBooleanOrDefault(R.string.prefkey_engine_tracking, false);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tuning_form_menu, menu);

        // The burn action is shown but always disabled in this editor.
        Button burnButton = (Button) menu.findItem(R.id.burn).getActionView();
        burnButton.setText(R.string.burn);
        burnButton.setEnabled(false);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> errors = new ArrayList<>();
        if (tableData == null) {
            errors.add(getResources().getString(R.string.err_no_table, tableId));
        } else {
            errors.addAll(tableData.validate());
        }
        if (errors.size() > 0) {
            WebView webView = new WebView(getActivity());
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getActivity().getString(R.string.err_table_defn_header));
            errorMessage.append("<ul>");
            for (String s : errors) {
                errorMessage.append("<li>");
                errorMessage.append(s);
                errorMessage.append("</li>");
            }
            errorMessage.append("</ul>");
            webView.loadData(errorMessage.toString(), "text/html", "UTF-8");
            return webView;
        }

        editorView = (ViewGroup) inflater.inflate(R.layout.tableeditor, null);

        if (getArguments().getBoolean("use_3d")) {
            tableView = editorView.findViewById(R.id.table_3d);
            editorView.findViewById(R.id.table_2d).setVisibility(View.GONE);
        } else {
            tableView = editorView.findViewById(R.id.table_2d);
            editorView.findViewById(R.id.table_3d).setVisibility(View.GONE);
        }
        tableView.setModel(this);
        tableView.setGrayscale(tableDisabled);
        if (this.xAxisValue != null) {
            this.xAxisValue.addObserver(this.xAxisListener);
        }
        if (this.yAxisValue != null) {
            this.yAxisValue.addObserver(this.yAxisListener);
        }
        // Controller changes drive updateCursor, which moves the cursor to the targets the axis
        // observers stored.
        this.ecuDefinition.addChangeListener(this.tableChangeListener);
        this.editFab = editorView.findViewById(R.id.fab_edit);
        this.editFab.setOnClickListener(this::onEditFabClick);

        updateCursor();
        if (DebugOverride.isDebugEnabled()) {
            editorView.findViewById(R.id.fragment_pane).setVisibility(View.VISIBLE);
            String tableName = tableData.getName();
            DashboardFragment dashboard = new DashboardFragment();
            Bundle args = new Bundle();
            args.putString("KEY_TABLE_ID", tableName);
            dashboard.setArguments(args);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_pane, dashboard, "dashboard_fragment");
            transaction.commitAllowingStateLoss();
        }
        return wrapWithTitle(container, inflater, editorView, editorSource.getTableName());
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations from onCreate and onCreateView. The enabled monitor gets a
        // no-op listener so later state changes no longer reach this fragment's view.
        super.onDestroy();
        Log.d(TAG6, "onDestroy " + getArguments().getString("dialog"));
        if (this.xAxisValue != null) {
            this.xAxisValue.removeObserver(this.xAxisListener);
        }
        if (this.yAxisValue != null) {
            this.yAxisValue.removeObserver(this.yAxisListener);
        }
        this.ecuDefinition.removeChangeListener(this.tableChangeListener);
        if (this.enabledMonitor != null) {
            this.enabledMonitor.setListener(enabled -> { });
        }
        ((TuningActivity) getActivity()).removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG6, "onDestroyView " + getArguments().getString("dialog"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG6, "onDetach " + getArguments().getString("dialog"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG6, "onPause " + getArguments().getString("dialog"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG6, "onStop " + getArguments().getString("dialog"));
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    /**
     * Moves the selection start by the given deltas and collapses the selection to that one cell.
     * A move onto (0, 0) is always ignored, and a move onto row or column 0 needs the view's
     * supportsSelection. The result is clamped to 0 and the row and column counts, so a +1 step at
     * the last row stays there. Marks a pending edit so engine tracking no longer moves the
     * selection.
     */
    public void moveSelection(int deltaX, int deltaY) {
        if (selectionStartRow + deltaX != 0 || selectionStartCol + deltaY != 0) {
            // Cell (0, 0) is never selectable; axis cells only when the view allows it
            if (tableView.supportsSelection()
                    || ((selectionStartRow + deltaX > 0) && (selectionStartCol + deltaY > 0))) {
                selectionStartRow += deltaX;
                selectionStartCol += deltaY;
                this.selectionStartRow = Math.max(this.selectionStartRow, 0);
                this.selectionStartCol = Math.max(this.selectionStartCol, 0);
                this.selectionStartRow = Math.min(this.selectionStartRow,
                        getXAxisRows());
                this.selectionStartCol = Math.min(this.selectionStartCol,
                        getYAxisRows());
                this.selectionEndRow = this.selectionStartRow;
                this.selectionEndCol = this.selectionStartCol;
                updateButtonText();
                refreshCellLabels();
                hasPendingEdit = true;
            }
        }
    }

    /**
     * Opens a numeric dialog prefilled with the cell's formatted value, using the same
     * column-first rule as setCellValue. On OK the text is parsed with ',' read as '.'; unparsable
     * input leaves the cell unchanged.
     */
    public void showEditDialog(int x, int y) {
        EditText input = createNumericEditText();
        if (isXAxisIndex(y)) {
            input.append(getXAxisLabel(x));
        } else if (isYAxisIndex(x)) {
            input.append(getYAxisLabel(y));
        } else {
            input.append(getCellLabel(x, y));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat));
        builder.setTitle(R.string.table_edit_value);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    try {
                        double value = Float.parseFloat(input.getText().toString().replace(',', '.'));
                        setCellValue(x, y, value);
                    } catch (NumberFormatException ignored) {

                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                ConfirmCancelOnClickListener.instance);
        builder.show();
    }

    private boolean isXAxisIndex(int y) {
        return y == ZERO_INDEX;
    }

    private boolean isYAxisIndex(int x) {
        return x == ZERO_INDEX;
    }

    private boolean isValueCell(int x, int y) {
        return x > ZERO_INDEX && y > ZERO_INDEX;
    }

    /**
     * In edit mode this call also leaves edit mode through onTuningRefresh before reporting
     * read-only; outside edit mode it returns false without side effects.
     */
    @Override
    public boolean isReadOnly() {
        if (inEditMode) {
            onTuningRefresh();
            return true;
        }
        return false;
    }

    public void refreshLabels() {
        refreshCellLabels();
    }

    /**
     * Briefly fades the view in, to show that its value just changed.
     */
    private static void flashView(View view) {
        AlphaAnimation flash = new AlphaAnimation(0.3f, 1.0f);
        flash.setDuration(300);
        view.startAnimation(flash);
    }

    /**
     * Recomputes the step captions and flashes both step buttons; the buttons must already be
     * looked up by onEditFabClick.
     */
    public void refreshAll() {
        updateButtonText();
        flashView(downButton);
        flashView(upButton);
    }

    @Override
    public void showHelp() {
        BackgroundExecutor.post(WebContentDialog.newInstance(R.raw.help_table_editor));
    }

    /**
     * Set the current selection for this table form view. A selection starting at (0, 0) is
     * ignored.
     */
    public void setSelection(int startRow, int startCol, int endRow, int endCol) {
        // Even when the selection is kept, the step captions and labels are refreshed.
        if (startRow != 0 || startCol != 0) {
            this.selectionStartRow = startRow;
            this.selectionStartCol = startCol;
            this.selectionEndRow = endRow;
            this.selectionEndCol = endCol;
        }
        updateButtonText();
        refreshCellLabels();
    }

    /**
     * Handles the step buttons and the three numeric dialogs opened by ids 997 to 999; each dialog
     * hands its input to a listener class together with this handler.
     */
    class ButtonClickListener implements View.OnClickListener, View.OnLongClickListener {
        final TableEditorFragment fragment = TableEditorFragment.this;

        ButtonClickListener() {
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Up multiplies by 1 + factor in percent mode (a factor of 0.05 gives 1.05) and
            // otherwise adds stepValue; down uses 1 - factor or subtracts stepValue.
            if (viewId == R.id.up_button) {
                if (TableEditorFragment.this.percentMode) {
                    TableEditorFragment.multiplySelection(TableEditorFragment.this,
                            (double) (TableEditorFragment.this.percentStepValue + 1));
                } else {
                    TableEditorFragment.incrementSelection(TableEditorFragment.this,
                            (double) TableEditorFragment.this.stepValue);
                }
            } else if (viewId == R.id.down_button) {
                if (TableEditorFragment.this.percentMode) {
                    TableEditorFragment.multiplySelection(TableEditorFragment.this,
                            (double) (1 - TableEditorFragment.this.percentStepValue));
                } else {
                    TableEditorFragment.incrementSelection(TableEditorFragment.this,
                            (double) (-TableEditorFragment.this.stepValue));
                }
            } else if (viewId == 998) {
                EditText input = createNumericEditText();

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat));
                builder.setTitle(R.string.multiply_cells_by);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok,
                        new SetValueOnClickListener(this, input));
                builder.setNegativeButton(android.R.string.cancel,
                        CancelOnClickListener.instance);
                builder.show();
            } else if (viewId == 999) {
                EditText input = createNumericEditText();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat));
                builder.setTitle(R.string.increment_cells_by);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok,
                        new AddValueOnClickListener(this, input));
                builder.setNegativeButton(android.R.string.cancel,
                        CloseOnClickListener.instance);
                builder.show();
            } else if (viewId == 997) {
                EditText input = createNumericEditText();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat));
                builder.setTitle(R.string.decrement_cells_by);
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok,
                        new SubtractValueOnClickListener(this, input));
                builder.setNegativeButton(android.R.string.cancel,
                        DismissOnClickListener.instance);
                builder.show();
            }
        }

        /**
         * Returning false leaves long presses unconsumed, so the normal click handling still
         * applies.
         */
        @Override
        public boolean onLongClick(View view) {

            return false;
        }
    }
}
