package com.obrador.kaba_key;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code without one, and the activity currently in the
 * foreground (set on resume, cleared on pause or destroy by KabaBaseActivity).
 */
public class KabaKeyApplication extends Application {
    /**
     * Set in onCreate, and null before the application has been created.
     */
    private static Context context;

    /**
     * Volatile, so a read from any thread sees the activity that was set last.
     */
    private volatile Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
