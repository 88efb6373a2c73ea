/*
 * Dashboard gauge holding a value expression plus range, warning and danger bounds as float
 * expressions. The bounds start as infinite constants, so the range and every limit are unbounded
 * until a setter replaces them. Public setters parse strings against a controller and return this
 * for chaining, while package-private setters take ready-made expressions. The text comes from
 * evaluating the value source, with null turned into an empty string.
 */
package com.elleren.dashboard2;

import com.elleren.ecu.Controller;
import com.elleren.expression.ConstantFloatExpression;
import com.elleren.expression.ConstantStringExpression;
import com.elleren.expression.FloatExpression;
import com.elleren.expression.StringExpression;

public class Gauge extends DashItem {

    private final String description;
    private String units;
    /**
     * The empty-string constant lets getText and getRawValue work before setValueSource is called.
     */
    private StringExpression valueSource = new ConstantStringExpression("");
    private String valueFormat = "";
    private String gaugeCategory;
    private FloatExpression minRange = new ConstantFloatExpression(
            Float.NEGATIVE_INFINITY);
    private FloatExpression maxRange = new ConstantFloatExpression(
            Float.POSITIVE_INFINITY);
    private FloatExpression lowDanger = new ConstantFloatExpression(
            Float.NEGATIVE_INFINITY);
    private FloatExpression highDanger = new ConstantFloatExpression(
            Float.POSITIVE_INFINITY);
    private FloatExpression lowWarning = new ConstantFloatExpression(
            Float.NEGATIVE_INFINITY);
    private FloatExpression highWarning = new ConstantFloatExpression(
            Float.POSITIVE_INFINITY);

    private int digits = 0;
    private int decimals = 0;

    /**
     * Returned by getDescriptor and getTitle, while getName returns description instead.
     */
    private String name;

    public Gauge(final Controller context, final String name,
                 final String description) {
        super(context);
        this.name = name;
        this.description = description;
    }

    @Override
    public String getCategory() {
        return "Gauges";
    }

    @Override
    public String getName() {
        return this.description;
    }

    @Override
    public String getUnits() {
        return this.units;
    }

    @Override
    public String getDescriptor() {
        return this.name;
    }

    @Override
    public String getText() {
        // The value source may evaluate to null: getText then returns an empty string, while
        // getRawValue passes the null through.
        final String text = this.valueSource.evaluate();
        if (text != null) {
            return text;
        }
        return "";
    }

    public FloatExpression getLowWarning() {
        return this.lowWarning;
    }

    public FloatExpression getHighWarning() {
        return this.highWarning;
    }

    public int getDecimals() {
        return this.decimals;
    }

    public String getTitle() {
        return this.name;
    }

    public FloatExpression getMinRange() {
        return this.minRange;
    }

    public FloatExpression getMaxRange() {
        return this.maxRange;
    }

    public String getRawValue() {
        return this.valueSource.evaluate();
    }

    public String getValueFormat() {
        return this.valueFormat;
    }

    public int getDigits() {
        return this.digits;
    }

    public FloatExpression getLowDanger() {
        return this.lowDanger;
    }

    public FloatExpression getHighDanger() {
        return this.highDanger;
    }

    public Gauge setValueSource(final Controller context,
                                final String value, final String format) {
        // Parses the value text against the given context, and DeadGauge passes a null context
        // here; the format string is stored as given and is only read back through getValueFormat.
        this.valueSource = StringExpression.parse(value, context);
        this.valueFormat = format;
        return this;
    }

    /**
     * The gaugeCategory the definition declared this gauge under.
     */
    public void setCategory(final String category) {
        this.gaugeCategory = category;
    }

    public Gauge setUnits(final String units) {
        this.units = units;
        return this;
    }

    /**
     * Replaces both warning limits at once, parsing each string separately against the context.
     */
    public Gauge setWarningRange(final String low, final String high,
                                 final Controller context) {
        this.lowWarning = FloatExpression.parse(low, context);
        this.highWarning = FloatExpression.parse(high, context);
        return this;
    }

    /**
     * Same pattern as setWarningRange, applied to the danger limits.
     */
    public Gauge setDangerRange(final String low, final String high,
                                final Controller context) {
        this.lowDanger = FloatExpression.parse(low, context);
        this.highDanger = FloatExpression.parse(high, context);
        return this;
    }

    /**
     * Returns void, unlike the range setters, so it ends a setter chain; digits and decimals are
     * stored without checks, so negative counts pass through.
     */
    public void setFormat(final int digits, final int decimals) {
        this.decimals = decimals;
        this.digits = digits;
    }

    public Gauge setRange(final String low, final String high,
                          final Controller context) {
        // Low and high are not compared, so a minimum above the maximum is stored as given.
        this.minRange = FloatExpression.parse(low, context);
        this.maxRange = FloatExpression.parse(high, context);
        return this;
    }

    /**
     * These package-private setters take already-parsed expressions, and DeadGauge uses them to
     * set zero bounds without a controller.
     */
    void setLowDanger(final FloatExpression lowDanger) {
        this.lowDanger = lowDanger;
    }

    void setHighDanger(final FloatExpression highDanger) {
        this.highDanger = highDanger;
    }

    void setLowWarning(final FloatExpression lowWarning) {
        this.lowWarning = lowWarning;
    }

    void setHighWarning(final FloatExpression highWarning) {
        this.highWarning = highWarning;
    }

    void setMinRange(final FloatExpression minRange) {
        this.minRange = minRange;
    }

    void setMaxRange(final FloatExpression maxRange) {
        this.maxRange = maxRange;
    }

}
