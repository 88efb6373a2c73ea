/*
 * Describes a three-axis table by names and resolves them lazily against the controller. Bin
 * tables for X, Y and Z are looked up with findVariable and cast to MapValue, and axis channels
 * with findDataElement. Each result is cached once found, so a null lookup is retried on the next
 * call. validate reports which parts are still missing. The name setters must run before the
 * getters or validate can resolve anything.
 */
package com.elleren.ecu.definition;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.MapValue;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final Controller ecu;
    private final String id;
	private String name;
	private String title;
    private MapValue xBins;
    private MapValue yBins;
    private MapValue zBins;
    private String xBinsName;
    private String xAxisName;
    private String yBinsName;
    private String yAxisName;
    private String zBinsName;
	private String xAxisLabel;
	private String yAxisLabel;
    /**
     * Axes may be any DataElement, while bins must be MapValue.
     */
    private DataElement xAxis;
    private DataElement yAxis;

    /**
     * The page count is not stored.
     */
    public TableDefinition(String name, String title, String id, int pageCount, Controller ecu)
    {
        this.name = name;
        this.title = title;
        this.id = id;
        this.ecu = ecu;
    }

    public String getYAxisLabel()
    {
        return this.yAxisLabel;
    }

    /**
     * Returns an empty list when all five parts resolve. The axes go through their getters and the
     * bins are looked up inline, and both cache what they find. A bins name that resolves to
     * something other than a MapValue throws ClassCastException from the cast.
     */
    public List<String> validate() {
        ArrayList<String> infos = new ArrayList<String>();
        if (this.getXAxis() == null) {
            infos.add("Missing XAxis variable");
        }
        if (this.getYAxis() == null) {
            infos.add("Missing YAxis variable");
        }
        if (this.xBins == null) {
            this.xBins = (MapValue) this.ecu.findVariable(this.xBinsName);
        }
        if (this.xBins == null) {
            infos.add("Missing XBins constant");
        }
        if (this.yBins == null) {
            this.yBins = (MapValue) this.ecu.findVariable(this.yBinsName);
        }
        if (this.yBins == null) {
            infos.add("Missing YBins constant");
        }
        if (this.zBins == null) {
            this.zBins = (MapValue) this.ecu.findVariable(this.zBinsName);
        }
        if (this.zBins == null) {
            infos.add("Missing ZBins constant");
        }
        return infos;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getName()
    {
        return this.name;
    }

    public String getId()
    {
        return this.id;
    }

    public String getXAxisLabel()
    {
        return this.xAxisLabel;
    }

    /**
     * Once cached, a later change to the bins name has no effect.
     */
    public MapValue getXBins()
    {
        if (this.xBins == null)
        {
            this.xBins = (MapValue)this.ecu.findVariable(this.xBinsName);
        }
        return this.xBins;
    }

    public DataElement getXAxis()
    {
        if (this.xAxis == null)
        {
            this.xAxis = this.ecu.findDataElement(this.xAxisName);
        }
        return this.xAxis;
    }

    public MapValue getYBins()
    {
        if (this.yBins == null)
        {
            this.yBins = (MapValue)this.ecu.findVariable(this.yBinsName);
        }
        return this.yBins;
    }

    public DataElement getYAxis()
    {
        if (this.yAxis == null)
        {
            this.yAxis = this.ecu.findDataElement(this.yAxisName);
        }
        return this.yAxis;
    }

    public MapValue getZBins()
    {
        if (this.zBins == null)
        {
            this.zBins = (MapValue)this.ecu.findVariable(this.zBinsName);
        }
        return this.zBins;
    }

    public void setAxisLabels(String xLabel, String yLabel)
    {
        // Every parenthesis is removed, e.g. "RPM (rpm)" becomes "RPM rpm"; a null label throws.
        this.xAxisLabel = xLabel.replaceAll("[()]", "");
        this.yAxisLabel = yLabel.replaceAll("[()]", "");
    }

    /**
     * The bins name goes to findVariable and the axis name to findDataElement.
     */
    public void setXNames(String binsName, String axisName)
    {
        this.xBinsName = binsName;
        this.xAxisName = axisName;
    }

    public void setYNames(String binsName, String axisName)
    {
        this.yBinsName = binsName;
        this.yAxisName = axisName;
    }

    public void setZBinsName(String binsName)
    {
        this.zBinsName = binsName;
    }
}
