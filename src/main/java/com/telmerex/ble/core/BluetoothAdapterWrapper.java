package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;

/**
 * Wraps the BluetoothAdapter and falls back to LegacyLeCompat
 * on legacy API levels.
 */
public final class BluetoothAdapterWrapper
{
    /**
     * Fixed once at class load. When true, bluetoothAdapter stays null and every call goes to
     * legacyLe. Otherwise legacyLe stays null.
     */
    private static final boolean useLegacyApi = ApiLevelUtil.isLegacyApi();
    private LegacyLeCompat legacyLe;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Wrapper for the BluetoothManager class
     * provides an abstraction to keep API changes
     * as local as possible
     */
    public BluetoothAdapterWrapper(BluetoothManager btManager)
    {
        bluetoothManager = btManager;

        if (useLegacyApi)
        {
            legacyLe = new LegacyLeCompat();
        }
        else
        {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Get the Bluetooth LE scanner. Below API level 21
     * this is null.
     * @see android.bluetooth.le.BluetoothLeScanner
     *
     * @return the BluetoothLeScanner
     */
    public final BluetoothLeScanner getLeScanner()
    {
        BluetoothLeScanner leScanner = null;

        if (useLegacyApi)
        {
            leScanner = legacyLe.getLeScanner();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // BluetoothLeScanner exists from API 21. Below that, and on the legacy path, the
            // result is null.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        return leScanner;
    }

    /**
     * Starts the LE scan with the given callback.
     *
     * @param callback scan callback
     * @return returns true on success
     */
    public final boolean startLeScan(BluetoothAdapter.LeScanCallback callback)
    {
        boolean ret;

        if (useLegacyApi)
        {
            // LegacyLeCompat returns true only for a non-null callback, so this path always
            // reports the scan as not started.
            ret = legacyLe.startLeScan(null); // no equivalent callback used
        }
        else
        {
            ret = bluetoothAdapter.startLeScan(callback);
        }

        return ret;
    }

    /**
     * Get the Bluetooth LE advertiser instance. Below API level 21
     * this is null.
     *
     * @return the LE advertiser
     */
    public final BluetoothLeAdvertiser getLeAdvertiser()
    {
        BluetoothLeAdvertiser advertiser = null;

        if (useLegacyApi)
        {
            advertiser = legacyLe.getLeAdvertiser();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Available from API 21. Below that, and on the legacy path, the result is null.
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }

        return advertiser;
    }

    /**
     * Stops the current LE scan with the given callback.
     *
     * @param callback callback to stop
     */
    public final void stopLeScan(BluetoothAdapter.LeScanCallback callback)
    {
        if (useLegacyApi)
        {
            // No-op on the legacy path.
            legacyLe.stopLeScan(null);
        }
        else
        {
            bluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Check if multiple LE advertisement is supported (API 21 and above)
     * @return true if supported
     */
    public final boolean isAdvertisingSupported()
    {
        boolean ret;

        if (useLegacyApi)
        {
            // LegacyLeCompat never leaves STATE_OFF, so this is always false.
            ret = legacyLe.isAdvertising();
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Multiple advertisement support can't be queried below API 21.
            ret = false;
        }
        else
        {
            ret = bluetoothAdapter.isMultipleAdvertisementSupported();
        }

        return ret;
    }

    /**
     * Get the state of the bluetooth adapter
     * @return the mapped adapter state
     */
    public final BleTypes.BleAdapterState getAdapterState()
    {
        BleTypes.BleAdapterState bleState;
        int internalState;

        if (useLegacyApi)
        {
            // On the legacy path this is always STATE_OFF, which maps to BleAdapterStateOff.
            internalState = legacyLe.getState();
        }
        else
        {
            internalState = bluetoothAdapter.getState();
        }

        /* map states */
        switch (internalState)
        {
            case BluetoothAdapter.STATE_OFF:
                bleState = BleTypes.BleAdapterState.BleAdapterStateOff;
                break;
            case BluetoothAdapter.STATE_ON:
                bleState = BleTypes.BleAdapterState.BleAdapterStateOn;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                bleState = BleTypes.BleAdapterState.BleAdapterStateTurningOn;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                bleState = BleTypes.BleAdapterState.BleAdapterStateTurningOff;
                break;
            // Any other adapter value maps to unknown.
            default:
                /* unknown state */
                bleState = BleTypes.BleAdapterState.BleAdapterStateUnknown;
        }

        return bleState;
    }
}
