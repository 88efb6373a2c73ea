/*
 * Shows a grid of indicators by painting the SVG "pointergroup" once per cell, in the rows and
 * columns stored in the model. Each source item gets an IndicatorRenderer. As drawPointer moves
 * from cell to cell it advances currentIndex, so the SVG callbacks animElement and animTextElement
 * colour and label each cell from the renderer with the same index. The editor offers fixed
 * layouts from ROW_COLUMN_OPTIONS through a spinner whose position feeds setRowColumn. Sources
 * come either from a context's first four indicators or from stored names resolved through the
 * current project's ECU definitions.
 */
package com.elleren.dashboard.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.adapter.ChannelSelectionListener;
import com.elleren.dashboard.adapter.WidgetSettingsFragment;
import com.elleren.dashboard.gauge.IndicatorRenderer;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.IndicatorComponentModel;
import com.elleren.dashboard2.DashItem;
import com.elleren.dashboard2.Indicator;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.ComponentContext;
import com.elleren.ecu.provider.ConstantRegistry;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IndicatorGauge extends SvgGauge {
    /**
     * Each pair is rows then columns; spinner positions and setRowColumn arguments index this
     * array, so its order sets the editor's choices.
     */
    private final static byte[][] ROW_COLUMN_OPTIONS = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {4, 4}};
    private final List<IndicatorRenderer> indicators = new ArrayList<IndicatorRenderer>();
    /**
     * Index of the cell being painted, set by drawPointer and read by the SVG callbacks; cells are
     * numbered row by row.
     */
    private int currentIndex;
    /**
     * Shared by every spinner listener this object creates, so only the first selection callback
     * in the gauge's lifetime is skipped.
     */
    private boolean firstSelection = true;

    private IndicatorGauge() {
        // SvgGauge's no-argument constructor has already built the model through createModel, so
        // rows and columns can be set here; position 0 is a 1 by 1 layout.
        setRowColumn(0);
    }

    /**
     * Needs at least four indicators in the context, otherwise get throws
     * IndexOutOfBoundsException. The layout stays 1 by 1 from the constructor, so only the first
     * indicator is painted until rows and columns change.
     */
    public static IndicatorGauge createIndicators(final ComponentContext componentContext) {
        final Indicator indicator1 = componentContext.getIndicators().get(0);
        final Indicator indicator2 = componentContext.getIndicators().get(1);
        final Indicator indicator3 = componentContext.getIndicators().get(2);
        final Indicator indicator4 = componentContext.getIndicators().get(3);
        final ArrayList<DashItem> list = new ArrayList<DashItem>();
        list.add(indicator1);
        list.add(indicator2);
        list.add(indicator3);
        list.add(indicator4);
        final IndicatorGauge indicators = new IndicatorGauge();
        indicators.loadSvg("indicator_1.svg");
        indicators.setSources((List<? extends DashItem>) list);
        indicators.setPosition(250.0f, 130.0f);
        indicators.setSize(500.0f, 200.0f, true);
        return indicators;
    }

    @Override
    public DashItem getPrimaryDefinition(final Controller controller) {
        return controller.getCache().getIndicators().get(0);
    }

    @Override
    public boolean advanceAnimation() {
        // Returns false whenever at least one indicator exists, which makes SvgGauge.drawContent
        // repaint the pointer layer every frame; with no indicators it returns true and the cached
        // layer is kept.
        final Iterator<IndicatorRenderer> iterator = indicators.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            return false;
        }
        return true;
    }

    @Override
    public synchronized void drawContent(final Canvas canvas) {
        super.drawContent(canvas);
    }

    @Override
    public void setSources(final List<? extends DashItem> list) {
        // Renderers are rebuilt in list order, so item k drives cell k.
        indicators.clear();

        final ArrayList<String> variableList = new ArrayList<String>();

        for (DashItem item : list) {
            indicators.add(new IndicatorRenderer(this, (Indicator) item));
            variableList.add(item.getFormattedValue());
        }

        svgDocument.obtainSVGPrivateData(this);
        // Forces both the face and the pointer layer to repaint with the new renderers.
        invalidateCache();
        model.setSourceVariableNames(variableList);
    }

    @Override
    protected int getPixelHeight() {
        // Height of one cell: the model height cast to int and then integer-divided by rows, so
        // 201 pixels over 2 rows gives 100.
        return (int) getModelHeight() / model.getRows();
    }

    @Override
    protected int getPixelWidth() {
        return (int) getModelWidth() / model.getColumns();
    }

    @Override
    public boolean animTextElement(final String identity, final int count, final Matrix m, final Paint strokePaint, final Paint fillPaint, final SVGParserRenderer.Textstring tr, final float modelXScale, final float modelYScale) {
        // Cells beyond the renderer list, such as cells 4 to 15 of a 4 by 4 grid fed four
        // indicators, keep the SVG's own text.
        if (currentIndex >= indicators.size()) {
            return false;
        }

        final IndicatorRenderer indicator = indicators.get(currentIndex);
        indicator.layoutIndicatorText(identity, tr);

        return false;
    }

    @Override
    public boolean arcParams(String id, Path path, float textScaleX, float textScaleY, RectF bufferRect) {
        return false;
    }

    @Override
    public boolean animElement(String id, int index, Path p, Matrix combinedMatrix, Paint strokePaint, Paint fillPaint) {
        if (currentIndex >= indicators.size()) {
            return false;
        }

        final IndicatorRenderer indicator = indicators.get(currentIndex);
        // Lets this cell's renderer recolour the element's fill paint.
        indicator.applyIndicatorColor(id, fillPaint);
        return false;
    }

    @Override
    public void onChanged() {
        // A change forces the next draw to repaint both face and pointer, where SvgGauge's
        // onChanged does nothing.
        invalidateCache();
    }

    /**
     * Unlike HistogramGauge, names are not passed on to SvgGauge.onSVGPrivateData, so constrainAspect is not
     * handled here.
     */
    @Override
    public void onSVGPrivateData(final String name, final String value) {
        // May be called from the superclass constructor before the list is initialised
        if (indicators != null) {
            // Every renderer receives every property, so all cells share the SVG's colour
            // settings.
            for (IndicatorRenderer indicator : indicators) {
                indicator.applyColorProperty(name, value);
            }
        }
    }

    @Override
    protected ComponentModelBase createModel() {
        return new IndicatorComponentModel();
    }

    @Override
    public void applyEditorValues(ViewGroup container) {
        // A missing spinner leaves the layout unchanged.
        final Spinner rowColumnSpinner = (Spinner) container.findViewById(R.id.repeat_xy_spinner);
        if (rowColumnSpinner != null) {
            setRowColumn(rowColumnSpinner.getSelectedItemPosition());
        }
    }

    @Override
    protected void drawPointer(Canvas canvas) {
        // Numbering restarts at 0 each frame so the callbacks pair cell k with renderer k; in a 2
        // by 2 grid the order is top-left 0, top-right 1, bottom-left 2, bottom-right 3.
        currentIndex = 0;
        canvas.save();

        for (int j = 0; j < model.getRows(); j++) {
            // Saving per row lets restore undo that row's horizontal shifts, so the next row
            // starts again at the left edge.
            canvas.save();

            for (int i = 0; i < model.getColumns(); i++) {
                // Each cell is painted at the cell size, unrotated, at the current translated
                // origin.
                svgDocument.paintImage(canvas, "pointergroup", getPixelWidth(), getPixelHeight(), this, false, 0);
                currentIndex++;
                canvas.translate(getPixelWidth(), 0.0f);
            }

            canvas.restore();
            canvas.translate(0.0f, getPixelHeight());
        }

        canvas.restore();
    }

    @Override
    public void populateEditor(ViewGroup container, Context context, final ChannelSelectionListener listener) {
        // Show row/column selector
        container.findViewById(R.id.multiple_row).setVisibility(View.VISIBLE);

        final Spinner spinner = (Spinner) container.findViewById(R.id.repeat_xy_spinner);
        spinner.setAdapter(new WidgetSettingsFragment.RepeatXySpinnerAdapter(this));

        // Falls back to position 0 when the model's rows and columns match no option.
        int matchingPosition = 0;
        int index = 0;
        for (byte[] rowColumn : ROW_COLUMN_OPTIONS) {
            if (rowColumn[0] == model.getRows() && rowColumn[1] == model.getColumns()) {
                matchingPosition = index;
                break;
            }
            index++;
        }

        spinner.setSelection(matchingPosition);
        // A later choice overwrites rows and columns and asks the settings screen to refresh;
        // listener must be a WidgetSettingsFragment, or the cast throws ClassCastException.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // Skip on first call since it resets settings
                if (!firstSelection) {
                    // Reset settings to default
                    setRowColumn(spinner.getSelectedItemPosition());
                    ((WidgetSettingsFragment) listener).refresh();
                }
                firstSelection = false;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public byte[][] getData() {
        // Returns the shared array itself, so a caller writing to it changes the options for every
        // instance.
        return ROW_COLUMN_OPTIONS;
    }

    @Override
    public int getGaugeCount() {
        // Number of cells, which can be more or fewer than the number of renderers.
        return model.getRows() * model.getColumns();
    }

    @Override
    public GaugeBase cloneFor(ComponentContext componentContext) {
        // Copies the model and re-resolves its stored names, dropping any the current project
        // cannot find.
        return new IndicatorGauge(new IndicatorComponentModel((IndicatorComponentModel) model), componentContext);
    }

    @Override
    public String getAssetFolder() {
        return "svg_indicators";
    }


    public void setRowColumn(final int position) {
        // Positions outside 0 to 4 throw ArrayIndexOutOfBoundsException.
        model.setRows(ROW_COLUMN_OPTIONS[position][0]);
        model.setColumns(ROW_COLUMN_OPTIONS[position][1]);
    }

    @Override
    public List<DashItem> listSources(Controller controller) {
        return new ArrayList<DashItem>(controller.getCache().getIndicators());
    }

    @Override
    public List<DashItem> getDefinitions() {
        final ArrayList<DashItem> list = new ArrayList<DashItem>();
        for (final IndicatorRenderer indicator : indicators) {
            list.add(indicator.getSettings());
        }
        return list;
    }

    /**
     * Resolves each stored name through the current project's ECU definitions. An unknown
     * controller is left out of the source list.
     */
    public IndicatorGauge(IndicatorComponentModel model, ComponentContext componentContext) {
        // The indicators field initialiser runs after super returns, so the list exists by the
        // time setSources is called below.
        super(model);
        final List<DashItem> list = new ArrayList<DashItem>();
        for (String s : model.getSourceVariableNames()) {
            // ConstantRegistry splits each stored name into an ECU definition name and a channel
            // name.
            final String definition = ConstantRegistry.ecuNameOf(s);
            final String channel = ConstantRegistry.channelNameOf(s);

            // Look up the definition and get the indicator object
            final Controller controller = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(definition);
            // Unresolved entries are skipped rather than kept as gaps, so the indicators after
            // them move to earlier cells.
            final DashItem item = controller != null ? controller.findIndicator(channel) : null;
            if (item != null) {
                list.add(item);
            }
        }
        setSources(list);
    }
}
