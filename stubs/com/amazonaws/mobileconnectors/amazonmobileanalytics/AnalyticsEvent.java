/*
 * Holds an event type with its attributes and metrics in plain maps, where a repeated name
 * replaces the earlier value.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the plain analytics stand-in (see MobileAnalyticsManager): an event type with its
 * attributes and metrics.
 */
public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Double> metrics = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return eventType + " " + attributes + " " + metrics;
    }
}
