package com.elleren.ecu.provider;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard2.Gauge;
import com.elleren.dashboard2.Indicator;
import com.elleren.ecu.Controller;
import com.elleren.project.persisted.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the dashboard data items of the current project by name. A name is either a gauge name
 * of the main controller ("tachometer") or one qualified with its controller ("main.tachometer").
 */
public enum ComponentContext {
    INSTANCE;

    /**
     * @return the gauge the definition declares under that name, or null when none does.
     */
    public Gauge getDefinition(String name) {
        final Controller controller = getController(ConstantRegistry.ecuNameOf(name));
        if (controller == null) {
            return null;
        }
        final String title = ConstantRegistry.channelNameOf(name);
        for (Gauge gauge : controller.getCache().getGauges()) {
            if (gauge.getTitle().equals(title)) {
                return gauge;
            }
        }
        return null;
    }

    public Gauge getGauge(String name) {
        return getDefinition(name);
    }

    /**
     * @return the indicators of every controller of the current project.
     */
    public List<Indicator> getIndicators() {
        final List<Indicator> indicators = new ArrayList<>();
        final EcuDefinitionProvider provider = getProvider();
        if (provider != null) {
            for (Controller controller : provider.getEcus()) {
                indicators.addAll(controller.getCache().getIndicators());
            }
        }
        return indicators;
    }

    private Controller getController(String ecuName) {
        final EcuDefinitionProvider provider = getProvider();
        return provider != null ? provider.getEcu(ecuName) : null;
    }

    private EcuDefinitionProvider getProvider() {
        final Project project = ElleRenApplication.getCurrentProject();
        return project != null ? project.getECUDefinitionProvider() : null;
    }
}
