/*
 * Wraps one BluetoothDevice together with a UUID. The UUID is derived from the device address, so
 * the same address always gives the same UUID. It is random when there is no device or when
 * reading the address throws. clear() drops both values, after which getUuid returns null.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

public final class BleDevice {
    private BluetoothDevice device = null;
    static

    {
        BleLibSingleton.getInstance();
    }

    public BleDevice()
    {
        this(null);
    }

    public BleDevice(BluetoothDevice device)
    {
        this.device = device;

        if(this.device != null)
        {
            try
            {
                // UUID.nameUUIDFromBytes yields a name-based UUID from the address bytes in the
                // platform default charset, so two scans of one device give equal UUIDs.
                this.deviceUuid = UUID.nameUUIDFromBytes(this.device.getAddress().getBytes(Charset.defaultCharset()));
            } catch (Exception e)
            {
                this.deviceUuid = UUID.randomUUID();
            }
        }
        else
        {
            this.deviceUuid = UUID.randomUUID();
        }
    }

    public final boolean hasDevice()
    {
        return this.device != null;
    }

    public final void clear()
    {
        this.device = null;
        this.deviceUuid = null;
    }

    public final BluetoothDevice getDevice()
    {
        return this.device;
    }

    public final UUID getUuid()
    {
        return this.deviceUuid;
    }

    private UUID deviceUuid;

    @Override
    public final String toString()
    {
        return "Bluetooth Device with UUID "+deviceUuid;
    }
}
