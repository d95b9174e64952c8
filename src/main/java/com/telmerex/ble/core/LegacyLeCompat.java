package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.UUID;

/**
 * Stub of the LE adapter functions for legacy API levels.
 */
public final class LegacyLeCompat
{
    private boolean enabled = false;
    /**
     * Set to STATE_OFF here and in the constructor and never changed, so every STATE_ON check
     * below fails.
     */
    private int state = BluetoothAdapter.STATE_OFF;

    /* Ensure the library singleton exists */
    static
    {
       BleLibSingleton.getInstance();
    }


    /**
     * Scan callback type of the legacy API
     */
    public interface LegacyScanCallback
    {
    }

    /**
     * Starts with the adapter off and advertising enabled
     */
    LegacyLeCompat()
    {
        state = BluetoothAdapter.STATE_OFF;
        // enabled matters only once the state is STATE_ON.
        enabled = true;
    }

    /**
     * Returns the stored adapter state.
     */
    public final int getState()
    {
        return state;
    }

    public final boolean isAdvertising()
    {
        // False while the adapter is off. Otherwise it returns the enabled flag.
        return (getState() == BluetoothAdapter.STATE_ON) ? enabled : false;
    }

    /**
     * Stubbed, BluetoothLeAdvertiser is not available on
     * API level < 21. Reliable operation
     * cannot be guaranteed using this implementation.
     *
     * @return NULL reference
     */
    public final BluetoothLeAdvertiser getLeAdvertiser()
    {
        if (getState() != BluetoothAdapter.STATE_ON)
        {
            return null;
        }

        if (!isAdvertising())
        {
            // no advertiser is available on legacy API levels
        }

        // Both state branches end in null. No advertiser object is ever created.
        return null;
    }

    /**
     * Stubbed, does nothing.
     *
     * @param ref is not used
     */
    @Deprecated
    public final void stopLeScan(LegacyScanCallback ref)
    {
        return;
    }

    /**
     * Stubbed, BluetoothLeScanner is not available on
     * API level < 21. Reliable operation
     * cannot be guaranteed using this implementation.
     *
     * @return NULL because unavailable
     */
    public final BluetoothLeScanner getLeScanner()
    {

        if(getState() != BluetoothAdapter.STATE_ON)
        {
            return null;
        }


        // Null on every path. The state check doesn't change the result.
        return null;
    }

    /**
     * Stubbed, no scan is started.
     *
     * @param ref callback
     * @return true if a callback was given
     */
    @Deprecated
    public final boolean startLeScan(LegacyScanCallback ref)
    {
        return startLeScan(null, ref);
    }


    /**
     * Stubbed, no scan is started.
     *
     * @param serviceUuids  is not used
     * @param ref  callback
     * @return true if a callback was given
     */
    @Deprecated
    public final boolean startLeScan(UUID[] serviceUuids, LegacyScanCallback ref)
    {

        // No scan is started either way. The result only reflects whether a callback was passed.
        if (ref != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
