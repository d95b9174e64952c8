package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in for Google Cloud Messaging (a push service, not rebuilt): registering for a
 * sender gives this app install a registration id, the same one on every later call. No push
 * arrives from anywhere; a run delivers push intents to the app's receiver itself.
 */
public class GoogleCloudMessaging {
    private static final String PREFS = "standin_gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        // Each call gives a new instance here, while the real class hands back one shared
        // instance.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = "id:" + String.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
