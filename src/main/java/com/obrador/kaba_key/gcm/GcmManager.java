package com.obrador.kaba_key.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the push registration id and registers for push messaging in the background.
 */
public class GcmManager {
    private static final String PREFS_GCM = "PREFS_GCM";
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The broadcast action a push receiver must handle; checkPlayServices looks for one in this
     * package.
     */
    private static final String ACTION_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    public GcmManager(Context context) {
        this.context = context;
    }

    /**
     * The stored registration id, or "" when the app has not registered yet.
     */
    public String getRegistrationId() {
        return getPreferences().getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers with the sender id; the id is stored before the listener hears of it, so the
     * listener can read it with getRegistrationId.
     */
    public void registerInBackground(final PushRegistrationListener listener, String senderId) {
        new PushRegistrationTask(new PushRegistrationListener() {
            @Override
            public void registrationSuccess(String registrationId) {
                // apply writes to disk later, but the in-memory preferences already hold the id
                // when the listener is called.
                getPreferences().edit().putString(PROPERTY_REG_ID, registrationId).apply();
                listener.registrationSuccess(registrationId);
            }

            @Override
            public void registrationFailure() {
                // Nothing is stored on failure, so any id stored earlier stays.
                listener.registrationFailure();
            }
        }, context, senderId).execute();
    }

    /**
     * Push messages can reach this app only when a receiver of this package takes them.
     */
    public boolean checkPlayServices(Activity activity) {
        Intent push = new Intent(ACTION_PUSH_RECEIVE).setPackage(activity.getPackageName());
        // No flags are passed. An empty result means no receiver in this package takes the push
        // action.
        boolean available = !activity.getPackageManager().queryBroadcastReceivers(push, 0).isEmpty();
        if (!available) {
            Log.w("KABA-KEY", "This device does not support push messaging");
        }
        return available;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
    }
}
