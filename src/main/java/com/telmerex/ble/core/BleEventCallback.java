package com.telmerex.ble.core;

import java.util.UUID;

/**
 * Events of the {@link BleManager} to its user. A project is named by its identifier, the
 * central by the UUID derived from its address.
 */
public interface BleEventCallback
{
    /** The library state changed. */
    void onStateChanged(BleLibTypes.BleLibState state);

    /** The project's service is on the GATT server. */
    void onServiceAdded(int identifier);

    /** The project's service was taken off the GATT server. */
    void onServiceRemoved(int identifier);

    /** The central starts reading the project's data; returns whether it may read it. */
    boolean onReadRequest(int identifier, UUID uuid);

    /** The central has read the data (the reply given to writeData) completely. */
    void onDataWritten(int identifier, byte[] data, UUID uuid);

    /** The central wrote a command to the project. */
    void onDataReceived(int identifier, byte[] data, UUID uuid);
}
