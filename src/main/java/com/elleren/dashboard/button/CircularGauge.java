/*
 * Drives an SVG dial by keeping one GaugeRenderer per data source and routing the SVG parser's
 * callbacks to them. Element, text and arc ids, and private-data names, that end in "_g" plus a
 * digit go to the renderer at that index, and other ids go to the first renderer. Whenever the
 * sources or the SVG file change, the renderers must exist before the private-data walk runs, and
 * the cache is invalidated afterwards. Each draw first pushes live channel values into the
 * renderers as targets, and the first renderer with a live channel decides the alert colouring or
 * overlay.
 */
package com.elleren.dashboard.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elleren.AppPreferences;
import com.elleren.CrashLogger;
import com.elleren.DebugOverride;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.dashboard.DashboardException;
import com.elleren.dashboard.adapter.ChannelSelectionListener;
import com.elleren.dashboard.gauge.GaugeRenderer;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard.persistence.GaugeComponentModel;
import com.elleren.dashboard.persistence.TextAttributes;
import com.elleren.dashboard2.DashItem;
import com.elleren.dashboard2.Gauge;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.provider.ComponentContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CircularGauge extends SvgGauge {
    /**
     * Fill paints for the square-layout alert circle; the ADD transfer mode adds the circle's
     * colour to what is already drawn beneath it instead of covering it.
     */
    private Paint dangerPaint;
    private Paint warningPaint;
    /**
     * Scratch buffer that receives a text element's x/y offset, reused by every text callback.
     */
    private final float[] offset = new float[2];
    /**
     * One renderer per source, in source order; the digit after "_g" in an SVG id indexes this
     * list.
     */
    private final List<GaugeRenderer> gaugeDefs = new ArrayList<>();
    /**
     * Taken from the SVG's "numberOfGaugeDefsUsed" entry and reset to 1 before each private-data
     * walk, so a file without that entry reports one gauge.
     */
    private int gaugeCount = 1;

    /**
     * Used only by createDefaultGauge, which supplies the SVG and sources itself.
     */
    private CircularGauge() {
        initPaints();
    }

    private void initPaints() {
        this.warningPaint = new Paint();
        this.warningPaint.setStyle(Paint.Style.FILL);
        this.warningPaint.setColor(1090518784);
        this.warningPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        this.dangerPaint = new Paint();
        this.dangerPaint.setStyle(Paint.Style.FILL);
        this.dangerPaint.setColor(Color.RED);
        this.dangerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    /**
     * Builds a dial from the provider's "throttleGauge" and "cltGauge" definitions, at position
     * 10,10 with size 200x200.
     */
    public static CircularGauge createDefaultGauge(ComponentContext gaugeProvider) {
        Gauge throttleGauge = gaugeProvider.getDefinition("throttleGauge");
        Gauge cltGauge = gaugeProvider.getDefinition("cltGauge");
        List<Gauge> definitions = new ArrayList<>();
        definitions.add(throttleGauge);
        definitions.add(cltGauge);
        CircularGauge gauge = new CircularGauge();
        gauge.loadSvgBase("gauge_circular_analogue_4aa.svg");
        gauge.gaugeCount = 1;
        // No renderer exists yet, so only dial-wide entries such as numberOfGaugeDefsUsed take
        // effect here; setSources walks the private data again once the renderers are built.
        gauge.svgDocument.obtainSVGPrivateData(gauge);
        gauge.invalidateCache();
        gauge.setSources(definitions);
        gauge.setPosition(10.0f, 10.0f);
        gauge.setSize(200.0f, 200.0f, true);
        return gauge;
    }

    /**
     * Returns the first gauge in the controller's cache, whatever sources this dial shows.
     */
    @Override
    public DashItem getPrimaryDefinition(Controller ecuInterface) {
        return ecuInterface.getCache().getGauges().get(0);
    }

    @Override
    public int getGaugeCount() {
        return this.gaugeCount;
    }

    /**
     * Refreshes only the first renderer's value text and returns false; it returns true only when
     * there are no renderers.
     */
    @Override
    public boolean advanceAnimation() {
        // Only the first gauge's value text is refreshed
        Iterator<GaugeRenderer> it = this.gaugeDefs.iterator();
        if (it.hasNext()) {
            it.next().refreshValueText();
            return false;
        }
        return true;
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Renderers whose channel is null keep their previous target, so the base draw sees this
        // frame's values only for live channels.
        for (GaugeRenderer g : this.gaugeDefs) {
            DataElement source = g.getChannel();
            if (source != null) {
                g.setTargetValue(source.getValue());
            }
        }
        super.drawContent(canvas);
    }

    /**
     * Replaces every renderer, so earlier per-gauge state is dropped. The private-data walk must
     * come after the rebuild, because onSVGPrivateData routes "_gN" entries into gaugeDefs and
     * would drop them if the list were still empty. The names stored in the model are each
     * source's formatted value, in source order.
     */
    @Override
    public void setSources(List<? extends DashItem> sources) {
        this.gaugeDefs.clear();
        List<String> refNames = new ArrayList<>();
        for (DashItem source : sources) {
            this.gaugeDefs.add(new GaugeRenderer(this, (Gauge) source));
            refNames.add(source.getFormattedValue());
        }
        this.gaugeCount = 1;
        this.svgDocument.obtainSVGPrivateData(this);
        invalidateCache();
        this.model.setSourceVariableNames(refNames);
    }

    /**
     * The colour decisions run in order, so for "_animvaluetext" the alert colour (white, yellow
     * or red) replaces the focus highlight when warnings are on and the layout is not square.
     * Square layouts show the alert through the overlay circle instead. The result comes from the
     * matching renderer's layout, or is false when the index has no renderer.
     */
    @Override
    public boolean animTextElement(String svgId, int instanceIndex, Matrix matrix, Paint strokePaint, Paint fillPaint, com.trevorpage.tpsvg.SVGParserRenderer.Textstring textElement, float x, float y) {
        if (this.focused && this.selectedKey.equals(svgId)) {
            fillPaint.setColor(Color.YELLOW);
        }
        if (AppPreferences.isWarningsEnabled() && this.model.getAspectRatioConstraint() != ComponentModelBase.AspectRatioConstraint.SQUARE
                && "_animvaluetext".equals(svgId)) {
            switch (computeAlertLevel()) {
                case NORMAL:
                    fillPaint.setColor(Color.WHITE);
                    break;
                case WARNING:
                    fillPaint.setColor(Color.YELLOW);
                    break;
                case DANGER:
                    fillPaint.setColor(Color.RED);
                    break;
            }
        }
        if (this.model.getTextAttributes() != null && this.model.getTextAttributes().containsKey(svgId)) {
            TextAttributes ta = this.model.getTextAttributes().get(svgId);
            // The stored offset is post-translated, so it applies after the matrix's existing
            // transform and before the renderer lays out the text.
            ta.getOffset(this.offset);
            matrix.postTranslate(this.offset[0], this.offset[1]);
        }
        int gaugeIndex = parseGaugeIndex(svgId);
        if (gaugeIndex > -1) {
            return this.gaugeDefs.get(gaugeIndex).layoutText(svgId, instanceIndex, matrix, fillPaint, textElement, x, y);
        }
        return false;
    }

    /**
     * Lets the matching renderer build textPath for text set along an arc; this method returns
     * false in every case.
     */
    @Override
    public boolean arcParams(String svgId, Path textPath, float offsetX, float offsetY, RectF measuredBounds) {
        int gaugeIndex = parseGaugeIndex(svgId);
        if (gaugeIndex > -1) {
            this.gaugeDefs.get(gaugeIndex).buildArcPath(svgId, textPath, offsetX, offsetY, measuredBounds);
        }
        return false;
    }

    @Override
    public void onSVGPrivateData(String name, String value) {
        // An empty name would make the substring below throw, so it is skipped here.
        if (name == null || name.equals("")) {
            return;
        }
        // Names such as "scale_g1" belong to one renderer; an out-of-range index drops the entry
        // instead of letting it fall through to the dial-wide handling.
        if (name.substring(0, name.length() - 1).endsWith("_g")) {
            int gaugeIndex = parseGaugeIndex(name);
            if (gaugeIndex > -1) {
                this.gaugeDefs.get(gaugeIndex).applyProperty(name, value);
                return;
            }
            return;
        }
        // Other names are offered to the first renderer, and they are treated as dial-wide values
        // only when it declines or no renderer exists yet.
        if (this.gaugeDefs == null || this.gaugeDefs.size() == 0 || !this.gaugeDefs.get(0).applyProperty(name, value)) {
            float fVal = 0.0f;
            try {
                fVal = Float.parseFloat(value);
            } catch (NumberFormatException e) {
            }
            // An unparseable value leaves fVal at 0, which, like an explicit 0, yields one gauge;
            // "2.6" rounds to 3.
            if (name.startsWith("numberOfGaugeDefsUsed")) {
                this.gaugeCount = Math.round(fVal == 0.0f ? 1.0f : fVal);
            } else {
                super.onSVGPrivateData(name, value);
            }
        }
    }

    /**
     * Returns the single digit after a trailing "_g", 0 for ids without that suffix or with a
     * non-digit after it, and -1 when that index has no renderer, including when the list is
     * empty. For example, "needle_g1" gives 1 with two renderers and -1 with one, and
     * "_animvaluetext" gives 0. svgId must be non-empty, because the substring takes its length
     * minus one.
     */
    private int parseGaugeIndex(String svgId) {
        int gaugeIndex = 0;
        String prefix = svgId.substring(0, svgId.length() - 1);
        if (prefix.endsWith("_g")) {
            try {
                gaugeIndex = Integer.parseInt(svgId.substring(svgId.length() - 1));
            } catch (NumberFormatException e) {
            }
        }
        if (this.gaugeDefs == null || gaugeIndex >= this.gaugeDefs.size()) {
            return -1;
        }
        return gaugeIndex;
    }

    /**
     * Supplies the model type that carries limits, which applyEditorValues and cloneFor cast
     * this.model to.
     */
    @Override
    protected ComponentModelBase createModel() {
        return new GaugeComponentModel();
    }

    /**
     * Delegates to the matching renderer and returns its result, or false when the index has no
     * renderer.
     */
    @Override
    public boolean animElement(String svgId, int instanceIndex, Path arcPath, Matrix matrix, Paint dest, Paint text) {
        int gaugeIndex = parseGaugeIndex(svgId);
        if (gaugeIndex > -1) {
            return this.gaugeDefs.get(gaugeIndex).applyAnimationMatrix(svgId, instanceIndex, arcPath, matrix);
        }
        return false;
    }

    /**
     * Active only with the debug override. All six fields are parsed with the default locale
     * before any setter runs, so a single empty or unparseable field logs the exception and leaves
     * every limit unchanged. The first renderer's range receives the raw text of the two limit
     * fields. The private-data walk and cache invalidation run whether or not parsing succeeds.
     */
    @Override
    public void applyEditorValues(ViewGroup container) {
        if (DebugOverride.isDebugEnabled()) {
            GaugeComponentModel model = (GaugeComponentModel) this.model;
            GaugeRenderer gaugeDef = this.gaugeDefs.get(0);
            String minVoltage = ((EditText) container.findViewById(R.id.minimumVal)).getText().toString();
            String maxVoltage = ((EditText) container.findViewById(R.id.maximumVal)).getText().toString();
            String minWarn = ((EditText) container.findViewById(R.id.minWarnVal)).getText().toString();
            String minDanger = ((EditText) container.findViewById(R.id.minDangerVal)).getText().toString();
            String maxWarn = ((EditText) container.findViewById(R.id.maxWarnVal)).getText().toString();
            String maxDanger = ((EditText) container.findViewById(R.id.maxDangerVal)).getText().toString();
            NumberFormat format = DecimalFormat.getInstance();
            try {
                float minV = format.parse(minVoltage).floatValue();
                float maxV = format.parse(maxVoltage).floatValue();
                float minW = format.parse(minWarn).floatValue();
                float minD = format.parse(minDanger).floatValue();
                float maxW = format.parse(maxWarn).floatValue();
                float maxD = format.parse(maxDanger).floatValue();
                model.setLowerLimit(minV);
                model.setHigerLimit(maxV);
                model.setWarnLo(minW);
                model.setDangerLo(minD);
                model.setWarnHi(maxW);
                model.setDangerHi(maxD);
                gaugeDef.getSettings().setRange(minVoltage, maxVoltage, null);
            } catch (ParseException e) {
                CrashLogger.logException(e);
            }
            this.svgDocument.obtainSVGPrivateData(this);
            invalidateCache();
        }
    }

    /**
     * Active only with the debug override. It shows the limit, warning and danger rows, restricts
     * each field to NUMERIC_CHARS, and fills the fields from the first renderer in the default
     * locale with at most two fraction digits; for example, 3.14159 shows as 3.14 where the locale
     * uses a point.
     */
    @Override
    @SuppressLint({"DefaultLocale"})
    public void populateEditor(ViewGroup container, Context ctx, ChannelSelectionListener channelSelectListener) {
        if (DebugOverride.isDebugEnabled()) {
            GaugeRenderer gaugeDef = this.gaugeDefs.get(0);
            container.findViewById(R.id.limits_row).setVisibility(View.VISIBLE);
            container.findViewById(R.id.warning_row).setVisibility(View.VISIBLE);
            container.findViewById(R.id.danger_row).setVisibility(View.VISIBLE);
            EditText minimumVal = (EditText) container.findViewById(R.id.minimumVal);
            EditText maximumVal = (EditText) container.findViewById(R.id.maximumVal);
            EditText minWarnVal = (EditText) container.findViewById(R.id.minWarnVal);
            EditText minDangerVal = (EditText) container.findViewById(R.id.minDangerVal);
            EditText maxWarnVal = (EditText) container.findViewById(R.id.maxWarnVal);
            EditText maxDangerVal = (EditText) container.findViewById(R.id.maxDangerVal);
            DecimalFormatSymbols.getInstance().getDecimalSeparator();
            String numericChars = ElleRenApplication.NUMERIC_CHARS;
            minimumVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            maximumVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            minWarnVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            minDangerVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            maxWarnVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            maxDangerVal.setKeyListener(DigitsKeyListener.getInstance(numericChars));
            NumberFormat format = DecimalFormat.getInstance();
            format.setMaximumFractionDigits(2);
            minimumVal.setText(format.format(gaugeDef.getLowerLimit()));
            maximumVal.setText(format.format(gaugeDef.getHigherLimit()));
            minWarnVal.setText(format.format(gaugeDef.getWarnLo()));
            minDangerVal.setText(format.format(gaugeDef.getDangerLo()));
            maxWarnVal.setText(format.format(gaugeDef.getWarnHi()));
            maxDangerVal.setText(format.format(gaugeDef.getDangerHi()));
        }
    }

    /**
     * Resets gaugeCount so that a file without "numberOfGaugeDefsUsed" reports 1, then applies the
     * new file's private data to the existing renderers.
     */
    @Override
    public void loadSvg(String svgFilename) {
        super.loadSvg(svgFilename);
        this.gaugeCount = 1;
        this.svgDocument.obtainSVGPrivateData(this);
        invalidateCache();
    }

    /**
     * Only square layouts get the overlay. The circle is centred in the content area with a radius
     * of a quarter of its width, e.g. 50 for content 200 wide. A null canvas, a NORMAL level or
     * disabled warnings draw nothing.
     */
    @Override
    protected void drawOverlay(Canvas canvas) {
        if (canvas != null) {
            if (!AppPreferences.isWarningsEnabled()) {
                return;
            }
            if (this.model.getAspectRatioConstraint() == ComponentModelBase.AspectRatioConstraint.SQUARE) {
                float halfWidth = getContentWidth() / 2.0f;
                float halfHeight = getContentHeight() / 2.0f;
                switch (computeAlertLevel()) {
                    case WARNING:
                        canvas.drawCircle(halfWidth, halfHeight, halfWidth / 2.0f, this.warningPaint);
                        return;
                    case DANGER:
                        canvas.drawCircle(halfWidth, halfHeight, halfWidth / 2.0f, this.dangerPaint);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Upper limits are inclusive and lower limits exclusive, and the danger test runs second so it
     * wins. With warn 10..90 and danger 5..95, a value of 92 gives WARNING, 95 gives DANGER, 7
     * gives WARNING and 10 gives NORMAL. The result is NORMAL when warnings are off or no renderer
     * has a channel.
     */
    private AlertLevel computeAlertLevel() {
        AlertLevel retVal = AlertLevel.NORMAL;
        if (!AppPreferences.isWarningsEnabled()) {
            return retVal;
        }
        Iterator<GaugeRenderer> it = this.gaugeDefs.iterator();
        while (it.hasNext()) {
            GaugeRenderer gaugeDef = it.next();
            DataElement source = gaugeDef.getChannel();
            if (source != null) {
                float minW = gaugeDef.getWarnLo();
                float maxW = gaugeDef.getWarnHi();
                float minD = gaugeDef.getDangerLo();
                float maxD = gaugeDef.getDangerHi();
                float value = source.getValue();
                if (value >= maxW || value < minW) {
                    retVal = AlertLevel.WARNING;
                }
                if (value >= maxD || value < minD) {
                    retVal = AlertLevel.DANGER;
                }
                // Only the first gauge with a live source decides the level
                return retVal;
            }
        }
        return retVal;
    }

    /**
     * Copies the model and resolves its source names against the given provider; returns null when
     * any name cannot be served.
     */
    @Override
    public GaugeBase cloneFor(ComponentContext provider) {
        try {
            return new CircularGauge(new GaugeComponentModel((GaugeComponentModel) this.model), provider);
        } catch (DashboardException e) {
            return null;
        }
    }

    enum AlertLevel {
        NORMAL,
        WARNING,
        DANGER
    }

    /**
     * Resolves every stored source name before any renderer is built, so a missing definition
     * aborts construction with DashboardException rather than producing a partial set; setSources
     * then receives all the definitions at once.
     */
    public CircularGauge(GaugeComponentModel model, ComponentContext provider) throws DashboardException {
        super(model);
        this.gaugeCount = 1;
        initPaints();
        List<Gauge> sourceGauges = new ArrayList<>();
        for (String name : model.getSourceVariableNames()) {
            Gauge def = provider.getDefinition(name);
            if (def == null) {
                throw new DashboardException("Can't create gauge because provider can't serve definition");
            }
            sourceGauges.add(def);
        }
        setSources(sourceGauges);
    }

    @Override
    public String getAssetFolder() {
        return "svg_gauges";
    }

    /**
     * Returns a new list copied from the cache's gauges, so changes to it leave the cache
     * untouched.
     */
    @Override
    public List<DashItem> listSources(Controller ecu) {
        return new ArrayList<>(ecu.getCache().getGauges());
    }

    /**
     * Returns each renderer's settings in source order, in a new list on every call.
     */
    @Override
    public List<DashItem> getDefinitions() {
        List<DashItem> list = new ArrayList<>();
        for (GaugeRenderer d : this.gaugeDefs) {
            list.add(d.getSettings());
        }
        return list;
    }

    // Loads the SVG through the base implementation only, without this class's follow-up steps
    private void loadSvgBase(String svgFilename) {
        super.loadSvg(svgFilename);
    }
}
