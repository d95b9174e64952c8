package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Part of the plain analytics stand-in (see MobileAnalyticsManager): initialisation failure.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
