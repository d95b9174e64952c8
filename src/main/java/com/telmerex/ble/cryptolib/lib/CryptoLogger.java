/*
 * Keeps one shared logger, created lazily by getInstance, whose enabled flag decides whether
 * messages get formatted. When enabled, logWithTag clears a reused StringBuilder and writes the
 * message into it, either plain or prefixed with the tag and the level label. log and logInfo pass
 * a null tag, so they always take the plain form. CryptoLib turns the logger off in its
 * constructor.
 */
package com.telmerex.ble.cryptolib.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * CryptoLogger, it's used for logging properly some information
 */
public class CryptoLogger {

    private static CryptoLogger instance;

    private boolean enabled = false;
    private String tag = "Crypto_Lib";
    private StringBuilder builder = new StringBuilder();

    protected CryptoLogger() {
        this.enabled = false;
        // The Handler is created and discarded; it is bound to the main looper, so the first
        // getInstance may run on any thread.
        new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that threads making the first call at the same moment still create only one
     * instance.
     */
    public static synchronized CryptoLogger getInstance() {
        if (instance == null) {
            instance = new CryptoLogger();
        }
        return instance;
    }

    public void log(LogLevel logLevel, String message) {
        logWithTag(logLevel, null, message);
    }

    public void logWithTag(LogLevel status, String tag, String message) {
        if (this.enabled) {
            // Clearing first means the builder holds only the latest message.
            this.builder.setLength(0);
            if (tag == null) {
                this.builder.append(String.format("%s", message));
            } else {
                // For example, tag "Crypto_Lib", LogLevelInfo and "x" give "- Crypto_Lib INFO: x".
                this.builder.append(String.format("- %s %s %s", tag, status, message));
            }
        }
    }

    public void logInfo(String message) {
        this.log(LogLevel.LogLevelInfo, message);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public enum LogLevel {

        LogLevelError(0),
        LogLevelInfo(1),
        LogLevelVerbose(2),
        LogLevelWarning(3);

        private int level;

        private LogLevel(int level) {
            this.level = level;
        }

        @Override
        public final String toString() {
            switch (level) {
                case 0: {
                    return "ERROR:";
                }
                case 1: {
                    return "INFO:";
                }
                case 2: {
                    return "VERBOSE:";
                }
                case 3: {
                    return "WARNING:";
                }
                default: {
                    return "Unknown Status";
                }
            }
        }
    }

}
