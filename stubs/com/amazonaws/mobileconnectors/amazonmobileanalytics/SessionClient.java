package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Part of the plain analytics stand-in (see MobileAnalyticsManager): a session is open between
 * resumeSession and pauseSession; opening one records a session start event.
 */
public class SessionClient {
    private final EventClient eventClient;
    private boolean open = false;

    SessionClient(EventClient eventClient) {
        this.eventClient = eventClient;
    }

    public synchronized void resumeSession() {
        if (!open) {
            open = true;
            eventClient.recordEvent(eventClient.createEvent("_session.start"));
        }
    }

    public synchronized void pauseSession() {
        if (open) {
            open = false;
            eventClient.recordEvent(eventClient.createEvent("_session.stop"));
        }
    }
}
