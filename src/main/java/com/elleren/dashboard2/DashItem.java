/*
 * Abstract base for dashboard entries: subclasses supply category, name, descriptor and text, and
 * the two formatting methods pass the name or the descriptor through
 * ConstantRegistry.qualifiedName with the shared controller context.
 */
package com.elleren.dashboard2;

import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.ecu.Controller;

public abstract class DashItem {

    protected final Controller context;

    public DashItem(final Controller context) {
        this.context = context;
    }

    public abstract String getCategory();

    public abstract String getName();

    public String getFormattedName() {
        return ConstantRegistry.qualifiedName(this.context, getName());
    }

    public String getUnits() {
        // Units default to null, and subclasses that have no units keep this.
        return null;
    }

    public abstract String getDescriptor();

    public String getFormattedValue() {
        return ConstantRegistry.qualifiedName(this.context, getDescriptor());
    }

    public abstract String getText();
}
