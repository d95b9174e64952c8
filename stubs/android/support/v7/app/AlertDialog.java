package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for appcompat-v7's AlertDialog (not served): its Builder is the platform's
 * AlertDialog.Builder, so the dialogs it builds are platform dialogs and need no AppCompat theme.
 */
public class AlertDialog {

    /**
     * create() gives android.app.AlertDialog, not appcompat's own AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
