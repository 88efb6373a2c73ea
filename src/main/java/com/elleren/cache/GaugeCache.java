/*
 * Holds two mutable lists; the getters return the lists themselves, so callers fill and read the
 * same instances.
 */
package com.elleren.cache;

import com.elleren.dashboard2.Gauge;
import com.elleren.dashboard2.Indicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The gauges and indicators a definition declares.
 */
public class GaugeCache {
    private final List<Gauge> gauges = new ArrayList<>();
    private final List<Indicator> indicators = new ArrayList<>();

    public List<Gauge> getGauges() {
        return gauges;
    }

    public List<Indicator> getIndicators() {
        return indicators;
    }
}
