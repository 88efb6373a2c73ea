/*
 * Describes a chart or table view: a name, title, labels, one main table key or a list of table
 * keys, and X/Y ranges held as expressions over the controller. Table keys are resolved to
 * MapValue through findVariable on first use and cached. Range expressions are evaluated on every
 * getter call, so they follow controller values. Labels come in three lists: general labels whose
 * first entry is a heading, explicit Y labels, and alternate labels.
 */
package com.elleren.ecu.definition;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.MapValue;
import com.elleren.expression.ConstantFloatExpression;
import com.elleren.expression.FloatExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ViewDefinition {

	private final Controller ecu;
    /**
     * Entry 0 is returned by getFirstLabel; the later entries back getLabelAt when no Y labels are
     * set.
     */
    private final ArrayList<String> labels = new ArrayList<String>();
    /**
     * tableKeys and tableLabels are parallel: each addTable call appends one entry to both, with a
     * null label when none is given.
     */
    private final ArrayList<String> tableKeys = new ArrayList<String>();
    private final ArrayList<String> tableLabels = new ArrayList<String>();
	private String name;
	private MapValue table;
	/**
	 * Filled from tableKeys on the first getTables call while it is empty.
	 */
	private final ArrayList<MapValue> tables = new ArrayList<MapValue>();
	private String title;
	private int xDigits;
	private int yDigits;
	/**
	 * Until a setter runs, all four limits evaluate to negative infinity.
	 */
	private FloatExpression xMin = new ConstantFloatExpression(Float.NEGATIVE_INFINITY);
	private FloatExpression xMax = new ConstantFloatExpression(Float.NEGATIVE_INFINITY);
    private String tableKey;
    private FloatExpression yMin = new ConstantFloatExpression(Float.NEGATIVE_INFINITY);
    private FloatExpression yMax = new ConstantFloatExpression(Float.NEGATIVE_INFINITY);
    private final ArrayList<String> altLabels = new ArrayList<String>();

    public ViewDefinition(String name, String title, Controller ecu)
    {
        this.name = name;
        this.title = title;
        this.ecu = ecu;
    }

    public void setXMax(String max)
    {
        this.xMax = FloatExpression.parse(max, this.ecu);
    }

    public void setXMin(String min)
    {
        this.xMin = FloatExpression.parse(min, this.ecu);
    }

    public void setYMax(String max)
    {
        this.yMax = FloatExpression.parse(max, this.ecu);
    }

    public void setYMin(String min)
    {
        this.yMin = FloatExpression.parse(min, this.ecu);
    }

    public void addLabel(String label)
    {
        this.labels.add(label);
        this.labels.trimToSize();
    }

    public void addLabels(String[] texts)
    {
        this.labels.addAll(Arrays.asList(texts));
        this.labels.trimToSize();
    }

    /**
     * Only a found table is cached; a null lookup is retried on the next call.
     */
    public MapValue getTable()
    {
        if (this.table == null)
        {
            this.table = (MapValue) this.ecu.findVariable(this.tableKey);
        }
        return this.table;
    }

    public MapValue getTableAt(int i)
    {
        // Throws IndexOutOfBoundsException when i is outside the resolved list.
        return this.getTables().get(i);
    }

    /**
     * Builds the list once, while it is empty. Keys added with addTable after that are not picked
     * up. A key that does not resolve adds a null entry, so positions still match tableKeys. With
     * no keys the list stays empty and is rebuilt on every call.
     */
    public ArrayList<MapValue> getTables()
    {
        if (this.tables.size() == 0)
        {
            Iterator<String> iterator = this.tableKeys.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                MapValue mapValue = (MapValue) this.ecu.findVariable(key);
                this.tables.add(mapValue);
            }
            this.tables.trimToSize();
        }
        return this.tables;
    }

    public float getXMax()
    {
        return this.xMax.evaluate();
    }

    public String getFirstLabel()
    {
        // Returns null when there are no labels.
        if (this.labels.size() > 0)
        {
            return this.labels.get(0);
        }
        return null;
    }

    public float getXMin()
    {
        return this.xMin.evaluate();
    }

    public String getName()
    {
        return this.name;
    }

    public void addAltLabel(String label) {
        altLabels.add(label);
        altLabels.trimToSize();
    }

    private final ArrayList<String> yLabels = new ArrayList<String>();

    public void addYLabel(String label) {
        yLabels.add(label);
    }

    public int getXDigits()
    {
        return this.xDigits;
    }

    public float getYMax()
    {
        return this.yMax.evaluate();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    // Explicit Y labels take precedence; otherwise labels after the first one are used
    public String getLabelAt(int index) {
        // Example: with labels {"Title","A","B"} and no Y labels, index 0 gives "A" and index 2
        // gives null.
        if(yLabels.size() > index)
            return yLabels.get(index);

        return (labels.size() > index + 1) ? labels.get(index + 1) : null;
    }

    public float getYMin()
    {
        return this.yMin.evaluate();
    }

    public int getYDigits()
    {
        return this.yDigits;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * digits is stored for display only and does not change the expressions.
     */
    public void setXRange(String min, String max, int digits)
    {
        this.xMin = FloatExpression.parse(min, this.ecu);
        this.xMax = FloatExpression.parse(max, this.ecu);
        this.xDigits = digits;
    }

    public void addTable(String tableKey) {
        this.tableKeys.add(tableKey);
        this.tableLabels.add(null);
        this.tableKeys.trimToSize();
        this.tableLabels.trimToSize();
    }

    public void addTableWithLabel(String tableKey, String label) {
        this.tableKeys.add(tableKey);
        this.tableLabels.add(label);
        this.tableKeys.trimToSize();
        this.tableLabels.trimToSize();
    }

    /**
     * A view is shown unless setHidden(true) is called.
     */
    private boolean hidden = false;

    public void setTableKey(String tableKey) {
        this.tableKey = tableKey;
    }

    public void setTableKeyWithLabel(String tableKey, String label) {
        this.tableKey = tableKey;
    }

    public void setYRange(String min, String max, int digits) {
        this.yMin = FloatExpression.parse(min, this.ecu);
        this.yMax = FloatExpression.parse(max, this.ecu);
        this.yDigits = digits;
    }

    public String getTitle()
    {
        return this.title;
    }

    public boolean fixed = false;

    /**
     * Same as the three-argument constructor plus the fixed flag; that one leaves fixed false.
     */
    public ViewDefinition(String name, String title, Controller ecu, boolean fixed)
    {
        this.name = name;
        this.title = title;
        this.ecu = ecu;
        this.fixed = fixed;
    }
}
