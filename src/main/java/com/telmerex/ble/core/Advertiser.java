package com.telmerex.ble.core;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scan (master mode) and advertise (slave mode) strategy of the AdvertiseController.
 */
interface Advertiser
{
    boolean startScan(ArrayList<UUID> uuids);

    boolean stopScan();

    /**
     * Stops and starts the scan again with the last filter.
     */
    boolean restartScan();

    /**
     * Advertises the given service UUIDs at the chosen power level; the boolean reports the
     * outcome.
     */
    boolean startAdvertising(ArrayList<UUID> uuids, BleLibTypes.PowerLevel level);

    boolean stopAdvertising();
}
