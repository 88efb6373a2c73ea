/*
 * Draws a scrolling trace of one gauge's value inside an SVG frame, with a grid over the plot area
 * and the value shown in SVG text elements. setSources takes the first gauge and re-reads the
 * inset values from the SVG through onSVGPrivateData. updateLayout then sizes the plot, builds a
 * new ScrollingTrace and picks the grid step. drawContent paints the trace and grid while holding
 * layoutLock, which refreshLayout and setSize also take while rebuilding the layout. A trend
 * colour chosen in the editor waits in trendColour until applyEditorValues writes it to the model
 * and the renderer.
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

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.adapter.ChannelSelectionListener;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.HistogramComponentModel;
import com.elleren.dashboard2.DashItem;
import com.elleren.dashboard2.Gauge;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.ComponentContext;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HistogramGauge extends SvgGauge {
    /**
     * Candidate grid spacings in value units, tried from smallest up; the first one that keeps
     * lines far enough apart is used.
     */
    private static final float[] SCALE_STEPS = new float[]{0.1f, 0.2f, 0.5f, 1.0f, 2.0f, 5.0f, 10.0f, 20.0f, 50.0f, 100.0f, 200.0f, 500.0f, 1000.0f, 2000.0f, 5000.0f, 10000.0f, 20000.0f};
    /**
     * Smallest pixel gap allowed between horizontal grid lines, read once from a dimension
     * resource when the class loads.
     */
    private static final float MIN_LINE_SPACING = ElleRenApplication.getAppContext().getResources().getDimension(R.dimen.histogram_horizontal_line_spacing_minimum);

    /**
     * Created anew by each updateLayout; it stays null until the first layout, which drawContent
     * checks for.
     */
    private ScrollingTrace renderer;
    private Gauge variable;
    private int insetRight;
    private int insetLeft;
    private int insetBottom;
    private int insetTop;
    private float plotHeight;
    private float plotWidth;
    private Paint gridPaint;
    private float gridStart;
    private float gridSpacing;
    /**
     * Always set equal to gridSpacing, so vertical lines use the same pixel pitch as horizontal
     * ones.
     */
    private float gridStep;
    private float valueRange;
    private int trendColour = 0xFF5BB8DF;
    private volatile boolean trendHidden = false;
    private final DecimalFormat formatter;
    private final Object layoutLock = new Object();

    /**
     * Used only by createHistogram; the superclass builds the model through createModel, and
     * variable stays null until setSources runs.
     */
    private HistogramGauge() {
        formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
    }

    /**
     * Resolves each stored source name through the context, and any name the context cannot serve
     * aborts construction with DashboardException, which cloneFor turns into null.
     */
    public HistogramGauge(HistogramComponentModel model, ComponentContext componentContext) throws DashboardException {
        super(model);
        final List<Gauge> list = new ArrayList<Gauge>();
        for (String s : model.getSourceVariableNames()) {
            final Gauge gauge = componentContext.getGauge(s);
            if (gauge == null) {
                throw new DashboardException("Can't create histogram because context can't serve definition");
            }
            list.add(gauge);
        }

        // Must exist before setSources runs, because setSources sets its fraction digits.
        formatter = new DecimalFormat();
        setSources(list);
        trendHidden = false;
    }

    @Override
    public List<DashItem> listSources(Controller controller) {
        return new ArrayList<>(controller.getCache().getGauges());
    }

    @Override
    public String getAssetFolder() {
        return "svg_histograms";
    }

    private void drawGrid(final Canvas canvas) {
        // Horizontal lines run from gridStart up to the range maximum, each placed at its value's
        // offset from the range minimum times plotHeight / valueRange pixels per unit.
        for (float gridVal = gridStart; gridVal <= variable.getMaxRange().evaluate(); gridVal += gridSpacing) {
            final float yVal = plotHeight / valueRange * (gridVal - variable.getMinRange().evaluate());
            canvas.drawLine(0.0f, yVal, plotWidth, plotHeight / valueRange * (gridVal - variable.getMinRange().evaluate()), gridPaint);
        }
        // Vertical lines repeat across the width at the pixel height of one grid step, which gives
        // square cells.
        for (float i = 0; i < plotWidth; i += plotHeight / valueRange * gridStep) {
            canvas.drawLine(i, 0.0f, i, plotHeight, gridPaint);
        }
    }

    private void updateLayout() {
        // A zero dimension would leave no plot area, so the model gets a 100 by 100 default first.
        if (model.getWidth() == 0.0f || model.getHeight() == 0.0f) {
            model.setWidth(100.0f);
            model.setHeight(100.0f);
        }

        // Insets come from the SVG in document units and are multiplied by scale to get model
        // pixels; a 500 wide model at scale 0.5 with left and right insets of 20 and 40 leaves 500
        // - 60 * 0.5 = 470.
        plotWidth = model.getWidth() - ((insetRight + insetLeft) * scale);
        plotHeight = model.getHeight() - ((insetTop + insetBottom) * scale);

        renderer = new ScrollingTrace(Math.round(plotWidth), Math.round(plotHeight), variable, ((HistogramComponentModel)model).getTrendLineColour());

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0x30FFFFFF);

        // Absolute span of the gauge range, so a range whose max lies below its min still gives a
        // positive pixels-per-unit factor.
        valueRange = Math.max(variable.getMaxRange().evaluate() - variable.getMinRange().evaluate(), variable.getMinRange().evaluate() - variable.getMaxRange().evaluate());

        // Calculate the grid line scale, keeping horizontal lines at least the minimum spacing apart
        final float range = Math.max(variable.getMaxRange().evaluate() - variable.getMinRange().evaluate(), variable.getMinRange().evaluate() - variable.getMaxRange().evaluate());
        // Fallback when no step is large enough: the largest step.
        gridSpacing = SCALE_STEPS[SCALE_STEPS.length - 1];
        float graphHeight = getModelHeight() - ((insetTop + insetBottom) * scale);
        for (float scale : SCALE_STEPS) {
            // Takes the first step whose pixel spacing, step * graphHeight / range, exceeds
            // MIN_LINE_SPACING; with a 20 pixel minimum, a 200 pixel plot and a range of 100 the
            // threshold is 10, so 0.1 to 10 are passed over and 20 is chosen. Inside this loop the
            // variable scale hides the field of the same name.
            if (scale > MIN_LINE_SPACING / graphHeight * range) {
                gridSpacing = scale;
                break;
            }
        }

        // Find the lowest grid line at or above the range min
        gridStart = (float) (Math.ceil(variable.getMinRange().evaluate() / gridSpacing) * gridSpacing);
        gridStep = gridSpacing;
    }

    @Override
    public DashItem getPrimaryDefinition(final Controller controller) {
        // Returns the first gauge in the controller's cache, not necessarily the gauge this
        // histogram shows.
        return controller.getCache().getGauges().get(0);
    }

    @Override
    public void refreshLayout() {
        // Locks the layout so drawing never sees a half-updated renderer or grid.
        synchronized (layoutLock) {
            updateLayout();
        }
    }

    @Override
    protected ComponentModelBase createModel() {
        return new HistogramComponentModel();
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        canvas.save();
        // Moves the origin to the plot's top-left corner, inside the scaled left and top insets,
        // after the superclass has drawn the SVG frame.
        canvas.translate(getContentLeft() + (int) (insetLeft * scale), getContentTop() + (int) (insetTop * scale));
        // Nothing is plotted while hidden, or before the first layout has built a renderer.
        if (!trendHidden && renderer != null) {
            synchronized (layoutLock) {
                // The trace is drawn first so the translucent grid lines lie on top of it.
                renderer.drawTrace(canvas);
                drawGrid(canvas);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean arcParams(String id, Path path, float textScaleX, float textScaleY, RectF bufferRect) {
        return false;
    }

    @Override
    public boolean animElement(String id, int index, Path p, Matrix combinedMatrix, Paint strokePaint, Paint fillPaint) {
        return false;
    }

    @Override
    public boolean animTextElement(String identity, int count, Matrix m, Paint strokePaint, Paint fillPaint, SVGParserRenderer.Textstring tr, float modelXScale, float modelYScale) {
        // The buffer is cleared first, so any element id not matched below renders as empty text.
        tr.string.setLength(0);
        switch (identity) {
            case "_animfunctext":
            case "_animfunctextline1":
                // Both function-text ids show the gauge's raw value without formatting.
                tr.string.append(variable.getRawValue());
                break;
            case "_animvaluetext":
                // The trace's current value, formatted to the gauge's digit count.
                tr.string.append(formatter.format(renderer.getCurrentValue()));
                break;
        }

        return false;
    }

    @Override
    public void onSVGPrivateData(String name, String value) {
        // An unparsable value leaves fVal at 0, so that inset becomes 0; the int cast drops any
        // decimals.
        float fVal = 0;
        try {
            fVal = Float.parseFloat(value);
        } catch (NumberFormatException nfe) {}

        switch (name) {
            case "histogramInsetTop":
                insetTop = (int) fVal;
                break;

            case "histogramInsetRight":
                insetRight = (int) fVal;
                break;

            case "histogramInsetBottom":
                insetBottom = (int) fVal;
                break;

            case "histogramInsetLeft":
                insetLeft = (int) fVal;
                break;

            default:
                // Other names, such as constrainAspect, are passed to SvgGauge.
                super.onSVGPrivateData(name, value);
                break;
        }
    }

    @Override
    public void setSources(final List<? extends DashItem> list) {
        // Only the first item is used; an empty list makes get(0) throw IndexOutOfBoundsException.
        variable = (Gauge) list.get(0);

        formatter.setMaximumFractionDigits(variable.getDigits());
        formatter.setMinimumFractionDigits(variable.getDigits());

        // Re-reads the SVG private data so the inset callbacks run before updateLayout uses the
        // insets.
        svgDocument.obtainSVGPrivateData(this);
        ArrayList<String> variableList = new ArrayList<String>();
        // The gauge's formatted value is stored as the model's single source name; the model-based
        // constructor later passes these names to the context's getGauge.
        variableList.add(variable.getFormattedValue());
        model.setSourceVariableNames(variableList);

        updateLayout();
    }

    @Override
    public void setSize(final float width, final float height, final boolean visible) {
        super.setSize(width, height, visible);

        // Hide trace when not visible
        trendHidden = !visible;
        // The layout is rebuilt here only once setSources has created a renderer, because
        // updateLayout needs variable.
        if (renderer != null) {
            synchronized (layoutLock) {
                updateLayout();
            }
        }
    }

    @Override
    public int getGaugeCount() {
        return 1;
    }

    @Override
    public boolean advanceAnimation() {
        // Returning false makes SvgGauge.drawContent repaint the pointer layer on every frame.
        return false;
    }

    /**
     * Commits either the colour picked through setTrendColour or the model colour seeded by
     * populateEditor; the renderer must already exist.
     */
    @Override
    public void applyEditorValues(ViewGroup container) {
        ((HistogramComponentModel) model).setTrendLineColour(trendColour);
        renderer.setTraceColor(trendColour);
    }

    @Override
    public void populateEditor(ViewGroup container, final Context context, final ChannelSelectionListener listener) {
        container.findViewById(R.id.histogram_trend_color_row).setVisibility(View.VISIBLE);
        View trendColourSwatch = container.findViewById(R.id.histogram_trend_color);
        trendColourSwatch.setBackgroundColor(((HistogramComponentModel) model).getTrendLineColour());
        trendColourSwatch.setOnClickListener(new ButtonColourPickerListener(this, context, trendColourSwatch));

        // Seeds trendColour from the model, so applying the editor without picking a colour keeps
        // the current one.
        trendColour = ((HistogramComponentModel) model).getTrendLineColour();
    }

    @Override
    public GaugeBase cloneFor(ComponentContext componentContext) {
        try {
            // Rebuilds through the model constructor so the sources are resolved in the new
            // context; a source that cannot be resolved makes this return null.
            return new HistogramGauge(new HistogramComponentModel((HistogramComponentModel)model), componentContext);
        } catch (DashboardException e) {
            return null;
        }
    }

    /**
     * Only tints the swatch and records the colour; nothing reaches the model or the trace until
     * applyEditorValues.
     */
    public void setTrendColour(final View view, final int colour) {
        view.setBackgroundColor(colour);
        trendColour = colour;
    }

    @Override
    public List<DashItem> getDefinitions() {
        final ArrayList<DashItem> list = new ArrayList<DashItem>();
        list.add(variable);
        return list;
    }

    /**
     * Default histogram bound to the context's "throttleGauge" channel. loadSvg must come before
     * setSources, which reads svgDocument, and setSize then lays the gauge out again at 500 by 200
     * with the trace visible.
     */
    public static HistogramGauge createHistogram(final ComponentContext componentContext) {
        final Gauge variable = componentContext.getGauge("throttleGauge");
        final List<DashItem> list = new ArrayList<DashItem>();
        list.add(variable);
        final HistogramGauge imageDial = new HistogramGauge();
        imageDial.loadSvg("histogram_1.svg");
        imageDial.setSources(list);
        imageDial.setPosition(250.0f, 250.0f);
        imageDial.setSize(500.0f, 200.0f, true);
        ((HistogramComponentModel)imageDial.model).setTrendLineColour(0xFF5BB8DF);
        return imageDial;
    }
}
