/*
 * Handles a tap in NewComponentDialog's list: the tapped position picks which factory creates the
 * component. The result goes to the target DashboardFragment's showWidgetSettings, and then the
 * dialog closes. Positions 0 to 3 mean gauge, indicator, histogram and button, matching the order
 * in which NewComponentDialog adds its titles.
 */
package com.elleren.dashboard.adapter;

import android.view.View;
import android.widget.AdapterView;

import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.button.ButtonComponentEditor;
import com.elleren.dashboard.button.CircularGauge;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.button.HistogramGauge;
import com.elleren.dashboard.button.IndicatorGauge;
import com.elleren.ecu.provider.ComponentContext;

public final class ComponentTypeClickListener implements AdapterView.OnItemClickListener {
    public final NewComponentDialog dialog;

    public ComponentTypeClickListener(NewComponentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int user_data, long i) {
        NewComponentDialog dialog = this.dialog;
        GaugeBase gaugeBase = null;
        ComponentContext componentContext = ComponentContext.INSTANCE;
        // A position outside 0..3 leaves gaugeBase null, and that null is still passed to
        // showWidgetSettings.
        if (user_data == 0) {
            gaugeBase = CircularGauge.createDefaultGauge(componentContext);
        } else if (user_data == 1) {
            gaugeBase = IndicatorGauge.createIndicators(componentContext);
        } else if (user_data == 2) {
            gaugeBase = HistogramGauge.createHistogram(componentContext);
        } else if (user_data == 3) {
            gaugeBase = ButtonComponentEditor.createButtonComponent();
        }
        ((DashboardFragment) dialog.getTargetFragment()).showWidgetSettings(gaugeBase);
        dialog.dismiss();
    }
}
