/*
 * Holds the single current BleDevice, which is null until updateDevice or setDevice is called.
 * updateDevice always creates a new wrapper, while clearDevice empties the held wrapper in place
 * instead of dropping it.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;

public class DeviceManager {
    public DeviceManager()
    {
        this.device = null;
    }

    private BleDevice device;
    static

    {
        BleLibSingleton.getInstance();
    }

    public BleDevice getDevice()
    {
        return this.device;
    }

    public void updateDevice(BluetoothDevice device)
    {
        this.device = new BleDevice(device);
    }

    public void setDevice(BleDevice device)
    {
        this.device = device;
    }

    public void clearDevice()
    {
        if(this.device != null)
        {
            this.device.clear();
        }
    }
}
