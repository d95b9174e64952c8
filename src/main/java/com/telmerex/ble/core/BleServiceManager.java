/*
 * Runs the library's state machine. It owns the GATT server, the device holder and the
 * AdvertiseController, and turns adapter broadcasts and GATT events into BleState values.
 * handleAdapterStateChange maps each new adapter state to a BleState and applies a pending mode
 * change once the adapter is on. processState then acts on the state and reports it to the
 * BleCallback: it opens the server, passes through InitDone to Idle, and starts scanning or
 * advertising while a service is enabled. The BleEventListener methods forward GATT events to the
 * callback. Most failures end in the general error state through setStateAndProcess.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telmerex.ble.core.BleLibTypes.BleLibMode;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;
import com.telmerex.ble.core.BleTypes.BleAdapterState;
import com.telmerex.ble.core.BleTypes.BleState;
import com.telmerex.ble.core.BleTypes.ConnectionState;

import java.util.ArrayList;
import java.util.UUID;

final class BleServiceManager implements BleEventListener{
    static

    {
        BleLibSingleton.getInstance();
    }

    /**
     * Checks run in order and throw BleException at the first missing prerequisite. The receiver
     * is registered after the callback check, so a null callback leaves none registered. The
     * controller is built last, because it needs the mode and power level set just above.
     */
    public BleServiceManager(Context appContext, BleCallback callback) throws BleException
    {
        // Check prerequisites

        this.context = appContext;

        if(this.context == null)
            throw new BleException("Context not vaild");

        this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        if(this.bluetoothManager == null)
            throw new BleException("No Bluetooth Support found");

        this.bleAdapter = new BluetoothAdapterWrapper(this.bluetoothManager);

        if(this.bleAdapter == null)
            throw new BleException("No Bluetooth Support found");

        this.deviceManager = new DeviceManager();

        if(this.deviceManager == null)
            throw new BleException("Could not create device manager");


        this.gattServer = new GattServerManager(this.context, bluetoothManager, bleAdapter, this.deviceManager, this);

        if(this.gattServer == null)
            throw new BleException("No Gatt Server found");

        this.callback = callback;
        if(this.callback == null)
                throw new BleException("Callback Object is not valid");

        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Starts in master mode at high power; requestedMode equals currentMode, so no mode change
        // is pending until setMode is called.
        this.currentMode = BleLibMode.BleLibModeMaster;
        this.requestedMode = this.currentMode;
        this.powerLevel = PowerLevel.BleLibPowerLevelHigh;

        // WaitForRadio holds until the first adapter check. adapterState starts as Unknown so that
        // the first real adapter state counts as a change in handleAdapterStateChange.
        this.state = BleState.BleStateWaitForRadio;
        this.adapterState = BleAdapterState.BleAdapterStateUnknown;

        // LE hardware feature flag; isBleSupported falls back to it only when ApiLevelUtil does
        // not already report support.
        this.leSupported = this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");

        controller = new AdvertiseController(this, this.deviceManager, this.bleAdapter, this.gattServer , this.currentMode, this.powerLevel);
    }
    private DeviceManager deviceManager;
    private AdvertiseController controller;
    private GattServerManager gattServer;
    private boolean leSupported;
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapterWrapper bleAdapter;
    private BleCallback callback;

    /**
     * The current step of the state machine; processState reads it, acts on it and may replace it.
     */
    private BleState state;
    private BleAdapterState adapterState;

    /**
     * currentMode is the mode the controller and GATT server run in, and requestedMode is what
     * setMode asked for. The request is applied only in handleAdapterStateChange, when the adapter
     * is on and the mode is available.
     */
    private BleLibMode currentMode;
    private BleLibMode requestedMode;
    private PowerLevel powerLevel;

    /**
     * Returns true when ApiLevelUtil reports support by API level; otherwise the LE hardware
     * feature flag decides.
     */
    public final boolean isBleSupported()
    {
        if(ApiLevelUtil.isLeSupportedByApi())
            return true;
        return this.leSupported;
    }

    public final void setRssiThreshold(int rssiThreshold)
    {
        // The controller reads the threshold on every scan result, so the change applies from the
        // next result.
        this.controller.setRssiThreshold(rssiThreshold);
    }

    public final void setMode(BleLibMode mode) throws BleException
    {
        // handleAdapterStateChange acts only when the adapter state differs from the last one
        // seen, so a request made while the adapter state is unchanged waits for the next adapter
        // broadcast.
        requestedMode = mode;
        if(handleAdapterStateChange()){
            processState();
        }
    }

    public final void setPowerLevel(PowerLevel powerLevel)
    {
        // Used by the controller from the next startSlaveAdvertising call.
        this.controller.setPowerLevel(powerLevel);
    }

    public final void addService(UUID serviceID, ArrayList<BleCharacteristic> bleCharacteristics, UUID deviceUuid)  throws BleAdvertiseException, BleScanException{
        GattServiceWrapper service = new GattServiceWrapper(serviceID, bleCharacteristics, deviceUuid);
        gattServer.registerService(service);
    }

    public final void addServiceUuid(UUID serviceID) throws BleException
    {
        gattServer.enableService(serviceID);
    }

    public final void removeService(UUID serviceID) throws BleException
    {
        gattServer.unregisterService(serviceID);
    }

    public final ArrayList<GattServiceWrapper> getServices()
    {
        return gattServer.getServices();
    }

    public final void refreshServices()  throws BleException{
        gattServer.resumeServices();
    }

    public final boolean writeCharacteristic(UUID serviceID, UUID characteristicID, byte[] data, int notificationStrength)  throws BleException{
            return gattServer.writeCharacteristic(serviceID, characteristicID, data, notificationStrength);
    }

    public final void stopService(UUID serviceID)  throws BleException{
        // Disconnects any held device first. A BleGattException from disconnect ends the method
        // before the service is disabled, although disconnect still resets the server.
        this.controller.disconnect();
        gattServer.disableService(serviceID);
    }

    public final void shutdown()  throws BleException{

        // Reset goes through processState, which clears services, stops the radio, disconnects,
        // closes the server and ends in WaitForRadio. The receiver is unregistered last, so a
        // BleException from processState leaves it registered.
        this.state = BleState.BleStateReset;
        processState();
        this.context.unregisterReceiver(stateReceiver);

    }
    /**
     * BROADCAST RECEIVER
     */

    private boolean handleAdapterStateChange() {
        // The return value tells the caller to run processState. It is true only when the adapter
        // state differs from the one last recorded, and then for every adapter state. An
        // unsupported platform overrides the adapter state with ErrorNotSupported.
        boolean ret = false;
        BleAdapterState adapterState = bleAdapter.getAdapterState();

        // For example, two broadcasts that both report On produce one transition; the second
        // returns false and nothing runs.
        if (adapterState != this.adapterState) {
            this.adapterState = adapterState;
            if (isBleSupported() == false) {
                ret = true;
                this.state = BleState.BleStateErrorNotSupported;
            } else {
                switch(adapterState)
                {
                    case BleAdapterStateOn:
                        ret = true;
                        // Slave mode needs API 21 or later plus advertising support from the
                        // adapter. Without them the request stays pending and currentMode is
                        // unchanged.
                        if(currentMode != requestedMode) {
                            BleLibMode mode = requestedMode;
                            boolean changeMode = false;
                            if (bleAdapter.getAdapterState() == BleAdapterState.BleAdapterStateOn &&
                                    isBleSupported()) {

                                switch (mode) {
                                    case BleLibModeSlave:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            if (bleAdapter.isAdvertisingSupported())
                                                changeMode = true;
                                        }
                                        break;
                                    case BleLibModeMaster:
                                        changeMode = true;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Controller and GATT server are switched together so that both run
                            // the same mode, and then the callback is told.
                            if (changeMode) {
                                currentMode = mode;
                                controller.setMode(currentMode);
                                this.gattServer.setMode(currentMode);
                                if (this.callback != null)
                                    this.callback.onModeChanged(currentMode);
                            }
                        }
                        // Set whether or not the mode changed; processState then opens the server
                        // and moves on to InitDone.
                        state = BleState.BleStateBleAdapterReady;
                        break;
                    case BleAdapterStateOff:
                        ret = true;
                        // Off without a preceding TurningOff counts as forced, so WaitForRadio
                        // followed by Off gives TurningOffForced. After TurningOff, Off gives
                        // ErrorNotActivated.
                        if (this.state != BleState.BleStateTurningOff) {
                            state = BleState.BleStateTurningOffForced;
                            break;
                        }
                        if (this.state == BleState.BleStateTurningOffForced) {
                            return true;
                        }
                        state = BleState.BleStateErrorNotActivated;
                        break;
                    case BleAdapterStateTurningOn:
                        ret = true;
                        state = BleState.BleStateWaitForRadio;
                        break;
                    case BleAdapterStateTurningOff:
                        ret = true;
                        // processState then suspends services, stops the radio, disconnects and
                        // closes the server before Off arrives.
                        state = BleState.BleStateTurningOff;
                        break;
                    default:
                        ret = true;
                        break;

                }
            }
        }
        return ret;
    }

    /**
     * A field initialiser, so the receiver exists before the constructor registers it; it is
     * registered only for adapter state broadcasts.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A receiver cannot propagate exceptions, so a processing failure falls back to the
            // general error state.
            if (intent != null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (handleAdapterStateChange()) {
                    try
                    {
                        processState();
                    }catch(BleException e){
                        setStateAndProcess(BleState.BleStateErrorGeneral);
                    }

                }
            }
        }
    };

    /**
     * Acts on the current state, may move to one follow-up state, then reports the resulting state
     * to the callback. It does not loop: a follow-up is only reported and acts on a later call.
     * For example, BleAdapterReady opens the server and reports InitDone, and the next
     * processState turns InitDone into Idle.
     */
    private void processState() throws BleException
    {
        // Unknown means no transition, so cases that leave it unchanged keep the current state.
        BleState newState = BleState.BleStateUnknown;

        try {
            switch (this.state) {
                case BleStateInitDone:
                    newState = BleState.BleStateIdle;
                    break;
                case BleStateReset:
                    // A BleGattException during teardown is ignored and the state still becomes
                    // WaitForRadio. close runs in finally even when an earlier step threw.
                    try {
                        this.gattServer.clearServices();
                        this.controller.restart();
                        this.controller.disconnect();
                        this.gattServer.close();
                    } catch (BleGattException e) {
                    } finally {
                        this.gattServer.close();
                    }
                    newState = BleState.BleStateWaitForRadio;
                    break;
                case BleStateDisabled:
                    // No enabled service is left, so radio activity stops; the state stays
                    // Disabled.
                    this.controller.start();
                    break;
                case BleStateBleAdapterReady:
                    this.gattServer.open();
                    newState = BleState.BleStateInitDone;
                    break;
                case BleStateConnected:
                    // Once connected, a master stops scanning.
                    this.controller.resetIfMaster();
                    this.gattServer.clearTracking();
                    break;
                case BleStateTurningOffForced:
                    try {
                        try {
                            this.gattServer.suspendServices();
                            this.controller.restart();
                        } catch (BleGattException e) {
                        }
                    } finally {
                        this.gattServer.close();
                    }
                    // Written directly, so ErrorNotActivated is what the callback receives for a
                    // forced turn-off.
                    state = BleState.BleStateErrorNotActivated;
                    break;
                case BleStateTurningOff:
                    // Unlike the forced path, failures here are not caught and leave as
                    // BleException.
                    this.gattServer.suspendServices();
                    this.controller.restart();
                    this.controller.disconnect();
                    this.gattServer.close();
                    break;
                default:
                    break;

            }
            if (newState != BleState.BleStateUnknown)
                this.state = newState;
            if (this.callback != null)
                this.callback.onBleStateChanged(this.state);
            // Disconnected is reported once, then becomes Idle, so the check below restarts
            // scanning in the same call, for example after a dropped link.
            if (state == BleState.BleStateDisconnected)
                state = BleState.BleStateIdle;

            // Scanning, or advertising in slave mode, restarts whenever processing ends in Idle
            // with an enabled service.
            if (this.state == BleState.BleStateIdle && this.gattServer.hasEnabledService()) {
                this.controller.startScanning(this.gattServer.getEnabledServiceUuids());
            }
        }catch(BleGattException e) {

                // Checked errors from the GATT, adapter and service layers all leave as
                // BleException.
                throw new BleException(e);
        } catch (BleAdapterException e) {
                throw new BleException(e);
        } catch (BleServiceException e) {
                throw new BleException(e);
        }
    }
    protected final BleState getState() throws BleException {
        return this.state;
    }

    /**
     * Used as the fallback in callbacks: a BleException from processState is swallowed here, so
     * error handling ends instead of throwing again.
     */
    protected final void setStateAndProcess(BleState state)
    {
        this.state = state;
        try
        {
            processState();
        }catch(BleException e){ };
    }

    /**
     * The state is already stored when processState throws.
     */
    protected final void setState(BleState state) throws BleException {
        this.state = state;
        processState();
    }

    @Override
    public final void onConnectionStateChanged(ConnectionState connectionState)
    {
        // Other connection states leave the state as it was but still rerun processState.
        switch(connectionState)
        {
            case BleConnectionStateConnected:
                this.state = BleState.BleStateConnected;
                break;
            case BleConnectionStateDisconnected:
                this.state = BleState.BleStateDisconnected;
                break;
        }
        try{
            processState();
        }catch(BleException e)
        {
            this.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public final void onServiceAdded(GattServiceWrapper serviceHandler)
    {
        if(this.callback != null)
            this.callback.onServiceAdded(serviceHandler);
        try
        {
            // Each added service restarts scanning or advertising, in the current mode, with all
            // enabled service UUIDs.
            this.controller.startScanning(this.gattServer.getEnabledServiceUuids());
        }catch(BleException e)
        {
            this.setStateAndProcess(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public final boolean onCharacteristicRead(GattServiceWrapper serviceHandler, BleCharacteristic characteristic, UUID serviceId, int notificationStrength)
    {
        if(this.callback != null)
            return this.callback.onCharacteristicRead(serviceHandler, characteristic, serviceId, notificationStrength);
        // Without a callback, reads are refused.
        return false;
    }

    @Override
    public final void onDataReceived(GattServiceWrapper serviceHandler, BleCharacteristic characteristic, UUID serviceId, int notificationStrength)
    {
        if(this.callback != null)
            this.callback.onDataReceived(serviceHandler, characteristic, serviceId, notificationStrength);
    }

    @Override
    public final void onCharacteristicWritten(GattServiceWrapper serviceHandler, BleCharacteristic characteristic, UUID serviceId, int notificationStrength)
    {
        if(this.callback != null)
           this.callback.onCharacteristicWritten(serviceHandler, characteristic, serviceId, notificationStrength);
    }

    @Override
    public final void onServiceRemoved(GattServiceWrapper serviceHandler)
    {
        if(this.callback != null)
            this.callback.onServiceRemoved(serviceHandler);
        // During reset the server is being torn down on purpose, so a removal must not drive the
        // state machine.
        if(this.state != BleState.BleStateReset)
        {
            try
            {
                // When the last enabled service goes, the Disabled state stops radio activity
                // through processState.
                if (!this.gattServer.hasEnabledService())
                {
                    this.state = BleState.BleStateDisabled;
                    this.processState();
                }
            }catch(BleException e)
            {
                this.setStateAndProcess(BleState.BleStateErrorGeneral);
            }
        }
    }
}
