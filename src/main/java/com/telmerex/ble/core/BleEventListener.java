package com.telmerex.ble.core;

import java.util.UUID;

/**
 * Events of the GattServerManager. The UUID arguments are the UUID of the connected device.
 */
interface BleEventListener
{
    /**
     * BleServiceManager maps only Connected and Disconnected to its own states. It runs its state
     * machine after every call, whatever the value.
     */
    void onConnectionStateChanged(BleTypes.ConnectionState state);

    /** A service was added to the GATT server and is enabled. */
    void onServiceAdded(GattServiceWrapper service);

    /** A service was removed from the GATT server. */
    void onServiceRemoved(GattServiceWrapper service);

    /** The central starts reading the characteristic; returns whether the read is allowed. */
    boolean onCharacteristicRead(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    /** The central has read the last segment of the characteristic. */
    void onCharacteristicWritten(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    /** The central's write is complete; the data is in the characteristic's read buffer. */
    void onDataReceived(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int offset);
}
