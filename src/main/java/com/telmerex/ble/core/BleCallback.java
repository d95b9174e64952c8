package com.telmerex.ble.core;

import java.util.UUID;

/**
 * Events of the BleServiceManager engine to the BleManager. The UUID arguments are the UUID of the
 * connected device.
 */
interface BleCallback
{
    void onBleStateChanged(BleTypes.BleState state);

    /**
     * Sent only when a requested mode has actually taken effect.
     */
    void onModeChanged(BleLibTypes.BleLibMode mode);

    void onServiceAdded(GattServiceWrapper service);

    void onServiceRemoved(GattServiceWrapper service);

    /**
     * Decides whether the read is allowed; BleServiceManager refuses the read when it has no
     * callback.
     */
    boolean onCharacteristicRead(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    void onCharacteristicWritten(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int offset);

    void onDataReceived(GattServiceWrapper service, BleCharacteristic characteristic, UUID deviceUuid, int length);
}
