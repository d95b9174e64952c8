package com.telmerex.bleplugin;

/** Told on the main thread when the {@link LogManager}'s text changes. */
public interface LogManagerListener {
    /**
     * No text is passed; the listener reads the new log from the LogManager.
     */
    void logHasChanged();
}
