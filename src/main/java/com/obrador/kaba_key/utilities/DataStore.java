/*
 * Keeps two boolean flags, first use and PIN set, in the app's private SharedPreferences file
 * named after the package. Each method reopens the preferences from its context and assigns them
 * to the shared static field before reading or writing. Until set, first use defaults to true and
 * PIN set defaults to false.
 */
package com.obrador.kaba_key.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Allows access to the Shared Prefs for the Application to check if app
 * is used for the first time, etc.
 */

public class DataStore {

    private static SharedPreferences prefs;

    private static final String FIRST_TIME_USE = "first_time_use_boolean";
    private static final String PIN_SET = "pin_set_boolean";

    public static boolean isFirstUse (Context context) {

        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(FIRST_TIME_USE, true);
    }

    public static void setAppUsed (Context context) {

        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // later isFirstUse call returns false.
        prefs.edit().putBoolean(FIRST_TIME_USE, false).apply();
    }

    public static boolean isPINSet (Context context) {

        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(PIN_SET, false);
    }

    public static void setPINSet (Context context) {

        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PIN_SET, true).apply();
    }

}
