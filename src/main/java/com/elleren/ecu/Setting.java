package com.elleren.ecu;

import com.elleren.ecu.config.DataElement;
import com.elleren.expression.StringExpression;

/**
 * Setting class describes a setting screen member item.
 */
public class Setting {
    /**
     * Items start enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private String name, label;
    private StringExpression value;
    private String units;
    private int type;
    private DataElement target;

    /**
     * Construct a setting screen item
     * @param name Name of the setting
     * @param value Expression associated with the setting
     * @param units Units associated
     * @param label Label associated
     * @param controller Controller the value expression is bound to
     */
    public Setting(String name, String value, String units, String label,
                   Controller controller) {
        this.name = name;
        this.label = label;
        // The value is kept as an expression, so getValue re-evaluates it on every call instead of
        // returning a fixed string.
        this.value = StringExpression.parse(value, controller);
        this.units = units;
        // Every item starts with type 4 until setType changes it.
        this.type = 4;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value.evaluate();
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Null until setTarget is called.
     */
    public DataElement getTarget() {
        return target;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTarget(DataElement target) {
        this.target = target;
    }
}
