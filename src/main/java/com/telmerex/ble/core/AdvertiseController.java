/*
 * Drives the radio side of the library for one BleServiceManager. In slave mode it advertises the
 * enabled service UUIDs, and in master mode it scans for them. A scan result that passes the RSSI
 * threshold is stored in the DeviceManager and connected through the GattServerManager. Mode,
 * power level and threshold are plain fields read at each call, so their setters take effect on
 * the next start, startScanning or scan result. Outcomes come back through the AdvertiseListener
 * callbacks, which report to the manager with setState and fall back to setStateAndProcess with
 * the general error state when setState throws.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import com.telmerex.ble.core.BleLibTypes.BleLibMode;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;
import com.telmerex.ble.core.BleTypes.BleState;

import java.util.ArrayList;
import java.util.UUID;

public final class AdvertiseController implements AdvertiseListener{

    /**
     * Default threshold in dBm. onLeScan connects only when rssi is at least this value, so -65
     * connects while -75 restarts the scan.
     */
    private static final int DEFAULT_RSSI_THRESHOLD = -70;

    private BleServiceManager manager;
    private GattServerManager gattServer;
    private BluetoothAdapterWrapper adapter;
    /**
     * Chosen once in the constructor by API level; every scan and advertising start or stop in
     * this class goes through it.
     */
    private final Advertiser advertiser;
    private DeviceManager deviceManager;
    /**
     * Read by start and startScanning: slave advertises and master scans, while any other value
     * makes both do nothing.
     */
    private BleLibMode mode;
    private PowerLevel powerLevel;
    private int rssiThreshold;

    static

    {
        // Loading the class first calls BleLibSingleton.getInstance(), as the other classes in
        // this package also do.
        BleLibSingleton.getInstance();
    }

    /**
     * Connects to the device last stored by onLeScan; returns false when no device is held or the
     * GATT server is not ready. A server that is not ready or a connect failure drops the state to
     * disconnected, so scanning starts again, and if that transition itself fails the manager falls
     * to the general error state.
     */
    private boolean connectCurrentDevice()
    {
        boolean ret = false;
        BleDevice device = this.deviceManager.getDevice();
        if (device.hasDevice()) {
            if (gattServer.isReadyToConnect()){
                try {
                    // ret stays false unless connect reports success; onLeScan, the only caller
                    // here, ignores the result.
                    ret = gattServer.connect(device);
                } catch (BleGattException ex) {
                    try {
                        manager.setState(BleState.BleStateDisconnected);
                    } catch (BleException e) {
                        manager.setStateAndProcess(BleState.BleStateErrorGeneral);
                    }
                }
            } else {
                try {
                    manager.setState(BleState.BleStateDisconnected);
                } catch (BleException e) {
                    manager.setStateAndProcess(BleState.BleStateErrorGeneral);
                }
            }
        }
        return ret;
    }

    public AdvertiseController(BleServiceManager manager, DeviceManager deviceManager, BluetoothAdapterWrapper adapter, GattServerManager gattServer, BleLibMode mode, PowerLevel powerLevel)
    {
        this.adapter = adapter;
        this.rssiThreshold = DEFAULT_RSSI_THRESHOLD;
        this.gattServer = gattServer;
        this.manager = manager;
        this.deviceManager = deviceManager;
        this.mode = mode;
        this.powerLevel = powerLevel;

        // LOLLIPOP is API 21. Newer platforms get LollipopBleScanner and older ones
        // LegacyBleScanner, and both report back to this object as their listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.advertiser = new LollipopBleScanner(this.adapter, this);
        } else {
            this.advertiser = new LegacyBleScanner(this.adapter, this);
        }
    }

    public final void setMode(BleLibMode mode)
    {
        this.mode = mode;
    }

    public final void setPowerLevel(PowerLevel powerLevel)
    {
        this.powerLevel = powerLevel;
    }

    public final void setRssiThreshold(int rssiThreshold)
    {
        this.rssiThreshold = rssiThreshold;
    }

    /**
     * Halts current radio activity rather than beginning any: slave mode stops advertising and
     * master mode stops the scan. processState calls it for the disabled state.
     */
    public final void start()
    {
        switch (mode)
        {
            case BleLibModeSlave:
                advertiser.stopAdvertising();
                break;
            case BleLibModeMaster:
                resetAdvertiser();
                break;
            default:
                break;
        }
    }

    /**
     * Same as start(); processState uses it during reset and both turn-off paths.
     */
    public final void restart()
    {
        start();
    }

    /**
     * Called once a connection is made, so a master stops scanning; in slave mode nothing is
     * touched.
     */
    public final void resetIfMaster()
    {
        if (mode == BleLibMode.BleLibModeMaster)
            this.resetAdvertiser();
    }

    /**
     * The GATT link is disconnected only when a device is held. Any exception is wrapped in
     * BleGattException, and gattServer.reset() runs in every case, even when nothing was
     * connected.
     */
    public final void disconnect() throws BleGattException
    {
        try
        {
            BleDevice device = deviceManager.getDevice();
            if(device != null)
            {
                if(device.hasDevice())
                    gattServer.disconnect();

            }
        }
        catch (Exception ex)
        {
            throw new BleGattException(ex);
        }
        finally {
            this.gattServer.reset();
        }
    }

    /**
     * Master-side reset only stops the scan, so startScanning always begins from a stopped scan.
     */
    private void resetAdvertiser()
    {
        advertiser.stopScan();
    }

    /**
     * powerLevel is read at this point, so a later setPowerLevel applies from the next call. An
     * UnsupportedOperationException becomes a BleException so that callers handle one exception
     * type.
     */
    public final void startSlaveAdvertising(ArrayList<UUID> serviceUuids) throws BleException
    {
        try {
            advertiser.startAdvertising(serviceUuids, powerLevel);
        }
        catch(UnsupportedOperationException e)
        {
            throw new BleException(e);
        }
    }

    /**
     * In slave mode this advertises instead of scanning. In master mode a failed startScan sets
     * the general error state through setState, and a BleException from that call reaches the
     * caller.
     */
    public final void startScanning(ArrayList<UUID> serviceUuids)  throws BleException{
        switch (mode)
        {
            case BleLibModeSlave:
                startSlaveAdvertising(serviceUuids);
                break;
            case BleLibModeMaster:
                resetAdvertiser();
                // setState runs processState on the manager, so BleStateScanning is reported to
                // the callback before this returns.
                if(advertiser.startScan(serviceUuids))
                    manager.setState(BleState.BleStateScanning);
                else
                    manager.setState(BleState.BleStateErrorGeneral);
                break;
            default:
                break;
        }
    }

    // OVERRIDE FROM ADVERTISE LISTENER
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // Scan results are ignored until the GATT server has at least one enabled service.
        if (gattServer.hasEnabledService()) {

            try {

                // A result that arrives while a connection attempt is under way is dropped. A
                // BleException from getState is swallowed, and handling continues.
                if(manager.getState() == BleState.BleStateConnecting)
                    return;

            }catch(BleException e){}

            // too weak a signal: keep scanning instead of connecting
            if (rssi < rssiThreshold)
                advertiser.restartScan();
            else
            {
                // Scanning stops before the state changes, so that later results do not start a
                // second connection.
                advertiser.stopScan();

                try{

                    manager.setState(BleState.BleStateConnecting);

                }catch(BleException e)
                {
                    // If the manager rejects the connecting state, the device is not stored and no
                    // connection is tried.
                    return;
                }

                // Replaces the held device with a fresh BleDevice wrapper, which
                // connectCurrentDevice then reads back.
                this.deviceManager.updateDevice(device);
                connectCurrentDevice();
            }
        }
    }

    /**
     * Only ADVERTISE_FAILED_ALREADY_STARTED counts as advertising, because the advertiser is
     * already running in that case; any other code goes to the general error state.
     */
    @Override
    public final void onAdvertiseStateChanged(int state) {
        try
        {
            if(state == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED)
                manager.setState(BleState.BleStateAdvertising);
            else
                manager.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
        catch(BleException e)
        {
            manager.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        try{
            manager.setState(BleState.BleStateAdvertising);
        }catch(BleException e)
        {
            manager.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Mirrors onAdvertiseStateChanged for scanning: SCAN_FAILED_ALREADY_STARTED means a scan is
     * already running, so the state becomes scanning, and any other code is an error.
     */
    @Override
    public final void onScanStateChanged(int state) {
        try{

            if(state == ScanCallback.SCAN_FAILED_ALREADY_STARTED)
                manager.setState(BleState.BleStateScanning);
            else
                manager.setStateAndProcess(BleState.BleStateErrorGeneral);

        }catch (BleException e)
        {
            manager.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
    }
}
