package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Amazon Mobile Analytics (an analytics service, not rebuilt): one manager per
 * app id, whose event client keeps the events recorded and "submitted", and whose session client
 * counts sessions. Nothing is sent anywhere.
 */
public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<>();

    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient(eventClient);

    private MobileAnalyticsManager() {
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId)
            throws InitializationException {
        if (context == null || appId == null || appId.isEmpty() || identityPoolId == null || identityPoolId.isEmpty()) {
            throw new InitializationException("A context, an app id and an identity pool id are required");
        }
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            instances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
