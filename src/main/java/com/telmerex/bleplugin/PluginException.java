package com.telmerex.bleplugin;

/**
 * A plug-in error carrying the status code of the JSON reply (-2, -100 .. -103, -200 .. -202).
 */
public class PluginException extends RuntimeException {

    private final int statusWord;

    public PluginException(int statusWord, String message) {
        super(message);
        this.statusWord = statusWord;
    }

    public PluginException(int statusWord, Throwable cause) {
        super(cause);
        this.statusWord = statusWord;
    }

    /** Keeps the status of a wrapped plug-in error; any other cause is an internal error (-200). */
    public PluginException(Throwable cause) {
        // A wrapped PluginException keeps its code, so -201 stays -201; an IOException becomes
        // -200.
        this(cause instanceof PluginException ? ((PluginException) cause).getStatusWord() : -200, cause);
    }

    public int getStatusWord() {
        return statusWord;
    }
}
