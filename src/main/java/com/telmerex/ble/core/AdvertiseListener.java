package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Events of an {@link Advertiser}. The int of the state methods is the failure code of the scan or
 * advertisement start.
 */
interface AdvertiseListener
{
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStateChanged(int state);

    void onAdvertiseStateChanged(int state);

    /**
     * Called once advertising has started, with the settings in effect.
     */
    void onStartSuccess(AdvertiseSettings settingsInEffect);
}
