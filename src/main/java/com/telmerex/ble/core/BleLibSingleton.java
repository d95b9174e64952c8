package com.telmerex.ble.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Single shared instance, created when the library classes are loaded.
 */
public final class BleLibSingleton
{
    /**
     * Created lazily on the first getInstance call, which the static blocks of the library classes
     * make.
     */
    private static BleLibSingleton instance;    /**!< Single instance of class */

    /**
     * Protected Constructor
     **/
    protected BleLibSingleton()
    {
        new Handler(Looper.getMainLooper()); // bound to the main looper, so any thread may load the library
    }

    /**
     * Get the BleLibSingleton instance
     *
     * @return BleLibSingleton
     **/
    public static synchronized BleLibSingleton getInstance() {

        // getInstance is synchronized, so concurrent class loads still create only one instance.
        if (instance == null) {
            instance = new BleLibSingleton();
        }
        // return the unique instance
        return instance;
    }

}
