package com.telmerex.bleplugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Collects log messages in a text buffer and notifies a listener about changes.
 */
public class LogManager {
    public final static String DEVWALLET_TAG = "TELMEREX-DevWallet";

    public final static String PLUGIN_TAG = "TELMEREX-BLE-Plugin";

    private static volatile LogManager _instance = null;
    private StringBuffer logBuffer;
    private LogManagerListener listener = null;

    /**
     * One shared runnable is posted for every write; the listener is read when it runs, not when
     * it was posted.
     */
    private Runnable changeNotifier = new Runnable() {
        @Override
        public void run()
        {
            if (listener != null ) {
                listener.logHasChanged();
            }
        }
    };

    /**
     * Constructor for the log manager.
     */
    private LogManager()
    {
        super();
        logBuffer = new StringBuffer("");
    }

    /**
     * Gets a human readable version of the given data to a byte string.

     * @param data The data which should be transformed to a string.
     */
    public static String dataToByteString(final byte[] data)
    {
        StringBuffer dataStringBuffer = new StringBuffer();
        String dataString;
        if (data == null) {
            // A null array gives an empty string rather than throwing.
            dataString = "";
        } else {
            for (int index = 0; index < data.length; index++) {
                // Each byte becomes two uppercase hex digits plus a space, so {0x0A, 0xFF} gives
                // "0A FF " with a trailing space.
                dataStringBuffer.append(String.format("%02X ", data[index]));
            }
            dataString = dataStringBuffer.toString();
        }
        return dataString;
    }

    /**
     * @return Static instance of the log manager.
     */
    public static LogManager getInstance()
    {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (_instance == null) {
            synchronized (LogManager.class) {
                if (_instance == null) {
                    _instance = new LogManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Deletes the current LogTextBuffer and notifies the listener about the
     * change.
     */
    public void clear()
    {
        logBuffer.delete(0, logBuffer.length());
        if (listener != null ) {
            listener.logHasChanged();
        }
    }

    /**
     * @return The current log text buffer
     */
    public String getLogText()
    {
        return logBuffer.toString();
    }

    /**
     * Sets the listener, which is notified about changes in the log text buffer.
     *
     * @param newListener The new listener
     */
    public void setListener(LogManagerListener newListener)
    {
        listener = newListener;
    }

    /**
     * Writes a new line to the log buffer and notifies the listener about the change
     * on the main thread.
     *
     * @param message The message which will be written to the log buffer.
     * @param logcatTag The tag of the log (not used).
     */
    public synchronized void writeToLog(String message, String logcatTag)
    {
        // The handler is bound to the main looper, so the listener always runs on the UI thread
        // whatever thread writes the log.
        Handler handler = new Handler(Looper.getMainLooper());
        // A newline goes in only between entries, so the text never starts with an empty line.
        if (logBuffer.length() > 0) {
            logBuffer.append("\n");
        }
        logBuffer.append(message);
        if (logBuffer.length() > 5000) {
            // Once the buffer passes 5000 characters only the last 100 are kept, so a long log is
            // cut back hard and may start mid-line; for example a 5001-character buffer loses its
            // first 4901.
            logBuffer.delete(0, (logBuffer.length() - 100));
        }
        handler.post(changeNotifier);
    }
}
