package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the plain analytics stand-in (see MobileAnalyticsManager): recorded events wait until
 * submitEvents, which moves them to the submitted list instead of sending them.
 */
public class EventClient {
    private final List<AnalyticsEvent> pending = new ArrayList<>();
    private final List<AnalyticsEvent> submitted = new ArrayList<>();

    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        pending.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(pending);
        pending.clear();
    }
}
