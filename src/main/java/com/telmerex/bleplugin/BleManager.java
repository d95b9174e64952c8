/*
 * Process-wide singleton that links the BLE controller library to the plugin. It receives
 * controller callbacks, passes incoming data to CommandProcessor and writes any reply back to the
 * device. Per-device state lives in two sparse maps: a connection state that lets a remove or
 * disable wait until a write completes, and a flag, set once a reply has been written, that
 * answers read requests. initialize must run before the other calls, because it builds those maps
 * and the controller and registers a project for each stored alias. shutdown releases the
 * controller and clears the singleton, so the next getInstance starts afresh.
 */
package com.telmerex.bleplugin;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.core.BleEventCallback;
import com.telmerex.ble.core.BleLibException;
import com.telmerex.ble.core.BleLibTypes;
import com.telmerex.ble.core.ProjectExistsException;
import com.telmerex.ble.core.ProjectNotFoundException;
import com.telmerex.ble.core.ProjectStateException;

import java.util.ArrayList;
import java.util.UUID;

public class BleManager implements BleEventCallback {
    public enum ConnectionState {
        ConnectionStateUnknown,
        ConnectionStateDone,
        ConnectionStateWaitForRemoving,
        ConnectionStateWaitForDisable
    }

    /**
     * The library's controller shares this class's simple name, so it is fully qualified here; it
     * is null before initialize and after shutdown.
     */
    private com.telmerex.ble.core.BleManager bleController = null;
    /**
     * A device with no entry reads as ConnectionStateUnknown through getConnectionState.
     */
    private SparseArray<ConnectionState> connectionStates;
    /**
     * Set true for a device only after a reply write succeeds; SparseBooleanArray.get returns
     * false for unknown ids, so reads are refused until then.
     */
    private SparseBooleanArray connectedFlags;
    private PendingBuffer pendingBuffer;
    private CommandProcessor commandProcessor;
    /**
     * The device id from the latest callback or enableDevice; onDataReceived writes its reply to
     * this id.
     */
    private int currentDeviceId;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile BleManager instance = null;

    private BleManager() {
    }

    public static BleManager getInstance() {
        if (BleManager.instance == null) {
            synchronized (BleManager.class) {
                if (BleManager.instance == null) {
                    // if instance is null, initialize
                    BleManager.instance = new BleManager();
                }
            }
        }
        return BleManager.instance;
    }

    private static synchronized void clearInstance() {
        BleManager.instance = null;
    }

    @Override
    public void onServiceAdded(int deviceId) {
        // Sends payload 1 on message type 2; onServiceRemoved sends 0 on the same type.
        byte[] state = {1};
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(2, state);
    }

    @Override
    public void onDataReceived(int deviceId, byte[] data, UUID uuid) {
        currentDeviceId = deviceId;
        // A null reply means nothing is sent and the connected flag is left unchanged.
        byte[] response = commandProcessor.processCommand(data, deviceId);
        if (response == null) {
            return;
        }
        try {
            this.bleController.writeData(currentDeviceId, response, 0);
        } catch (BleLibException e) {
            // SeConnectionException must be unchecked, since this override declares no exceptions;
            // throwing it here skips setting the connected flag.
            throw new SeConnectionException(e);
        }
        connectedFlags.put(currentDeviceId, true);
    }

    public void setTxPower(BleLibTypes.PowerLevel powerLevel)
            throws PluginException {
        try {
            this.bleController.setPowerLevel(powerLevel);
            return;
        } catch (Exception e) {
            LogManager.getInstance().writeToLog("setTxPower failed: " + e.getLocalizedMessage() + ": " + e.getCause(), LogManager.PLUGIN_TAG);
            PluginException ex = new PluginException(e);
            throw ex;
        }
    }

    @Override
    public void onStateChanged(BleLibTypes.BleLibState state) {
        // Any state without a case below keeps 8; the listed states map to 0, 1, 2, 3, 7 and 6.
        int resultState = 8;
        switch (state) {
            case BleLibStateUnknown:
                resultState = 0;
                break;
            case BleLibStateInitDone:
                resultState = 1;
                break;
            case BleLibStateDisabled:
                resultState = 2;
                break;
            case BleLibStateEnabled:
                resultState = 3;
                break;
            case BleLibStateErrorNotActivated:
                resultState = 7;
                break;
            case BleLibStateErrorNotSupported:
                resultState = 6;
                break;
            default:
                break;
        }
        // Unlike the service callbacks, this one checks the listener for null, so a state change
        // is dropped while no listener is set.
        if (SettingsManager.getInstance().getSdkListener() != null) {
            byte[] stateData = {(byte) resultState};
            SettingsManager.getInstance().getSdkListener().sendMessageToUI(1, stateData);
        }
    }

    public void setConnectionState(ConnectionState state, int deviceId) {
        connectionStates.put(deviceId, state);
    }

    @Override
    public boolean onReadRequest(int deviceId, UUID uuid) {
        currentDeviceId = deviceId;
        // A read is allowed only after a reply has been written to this device.
        return connectedFlags.get(currentDeviceId);
    }

    public void initialize() throws SeConnectionException {
        // Each initialize replaces the buffer, both maps and the processor, dropping earlier
        // per-device state, but keeps an existing controller.
        pendingBuffer = new PendingBuffer();
        connectionStates = new SparseArray<>();
        connectedFlags = new SparseBooleanArray();
        commandProcessor = new CommandProcessor(pendingBuffer);
        try {
            if (this.bleController == null) {
                this.bleController = new com.telmerex.ble.core.BleManager(SettingsManager.getInstance().getContext());
                this.bleController.setCallback(this);
                this.bleController.setMode(BleLibTypes.BleLibMode.BleLibModeSlave);
                // The threshold starts at -60 until setMinRssi changes it.
                this.bleController.setRssiThreshold(-60);
            }
        } catch (BleLibException e) {
            throw new SeConnectionException(e);
        }
        FileStorage fileStorage = new FileStorage();
        ArrayList<AliasEntry> aliases = fileStorage.listRecords();
        try {
            for (int i = 0; i < aliases.size(); i++) {
                // Each alias filename is turned into a device id by ByteUtils.intFromHex. A
                // failure in parsing or adding stops the loop and surfaces as a connection error,
                // leaving any devices already added registered.
                addDevice(ByteUtils.intFromHex(aliases.get(i).getFilename()));
            }
        } catch (Exception e) {
            throw new SeConnectionException(e);
        }
    }

    @Override
    public void onServiceRemoved(int deviceId) {
        byte[] state = {0};
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(2, state);
    }

    @Override
    public void onDataWritten(int deviceId, byte[] state, UUID uuid) {
        // The state is read before the overwrite below, which would otherwise hide a pending
        // disable or remove.
        BleManager.ConnectionState connectionState = getConnectionState(deviceId);
        // The change is done first, so a disable or remove put off while it ran is performed now.
        setConnectionState(ConnectionState.ConnectionStateDone, deviceId);
        try {
            // With the state now Done, isConnectionFinished returns true, so disableDevice or
            // removeDevice acts at once instead of deferring again.
            if (connectionState == ConnectionState.ConnectionStateWaitForDisable) {
                disableDevice(deviceId);
            } else if (connectionState == ConnectionState.ConnectionStateWaitForRemoving) {
                removeDevice(deviceId);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Requires a prior initialize, because it calls into the controller and both maps.
     */
    public synchronized void shutdown() {
        try {
            this.bleController.release();
        } catch (BleLibException ex) {
        }
        // A failed release still drops the controller and the state, so the next start builds a new one.
        this.bleController = null;
        connectionStates.clear();
        connectedFlags.clear();
        // After this, getInstance returns a new object that still needs initialize.
        BleManager.clearInstance();
        commandProcessor = null;
    }

    public boolean isConnectionFinished(int deviceId) {
        boolean result;
        ConnectionState connectionState = getConnectionState(deviceId);
        // Unknown counts as finished, so a device that was never written to can be removed or
        // disabled at once; only the two Wait states defer.
        switch (connectionState) {
            case ConnectionStateDone:
            case ConnectionStateUnknown:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public ConnectionState getConnectionState(int deviceId) {
        ConnectionState state = this.connectionStates.get(deviceId);
        return (state != null) ? state : ConnectionState.ConnectionStateUnknown;
    }

    public boolean checkBleSupport() throws PluginException {
        try {
            return this.bleController.isReady();
        } catch (Exception ex) {
            LogManager.getInstance().writeToLog("BLE support check failed: " + ex.getLocalizedMessage() + ": " + ex.getCause(), LogManager.PLUGIN_TAG);
            PluginException newEx = new PluginException(ex);
            throw newEx;
        }
    }

    public void setCurrentDevice(int deviceId) {
        currentDeviceId = deviceId;
    }

    /**
     * An existing project counts as success, so adding the same id twice (for example, by a second
     * initialize) does not fail.
     */
    public synchronized boolean addDevice(int deviceId) throws SeConnectionException {
        boolean result = true;
        try {
            result = this.bleController.addProject(deviceId);
        } catch (ProjectExistsException ex) {
            result = true;
        } catch (BleLibException ex) {
            throw new SeConnectionException(ex);
        }
        return result;
    }

    public synchronized boolean removeDevice(int deviceId) throws SeConnectionException {
        boolean result = true;
        boolean connectionFinished = isConnectionFinished(deviceId);
        // While a write is unfinished, the removal is only recorded and false is returned, and
        // onDataWritten performs it later. The map holds one pending action per device, so a later
        // disable request replaces a pending removal.
        if (!connectionFinished) {
            setConnectionState(BleManager.ConnectionState.ConnectionStateWaitForRemoving, deviceId);
            result = false;
        } else {
            try {
                result = this.bleController.removeProject(deviceId);
            } catch (ProjectStateException ex) {
                result = true;
            } catch (ProjectNotFoundException ex) {
                result = true;
            } catch (BleLibException ex) {
                throw new SeConnectionException(ex);
            }
        }
        return result;
    }

    public synchronized boolean enableDevice(int deviceId) throws SeConnectionException {
        // Enabling also records this device as the current one.
        setCurrentDevice(deviceId);
        boolean result = true;
        try {
            // A ProjectStateException here is treated as success.
            result = this.bleController.startProject(deviceId);
        } catch (ProjectStateException ex) {
            result = true;
        } catch (BleLibException ex) {
            throw new SeConnectionException(ex);
        }
        return result;
    }

    public synchronized boolean disableDevice(int deviceId) throws SeConnectionException {
        boolean result = true;
        boolean connectionFinished = isConnectionFinished(deviceId);
        // Deferred the same way as removeDevice, and it replaces any pending removal for this
        // device.
        if (!connectionFinished) {
            setConnectionState(BleManager.ConnectionState.ConnectionStateWaitForDisable, deviceId);
            result = false;
        } else {
            try {
                result = this.bleController.stopProject(deviceId);
            } catch (ProjectStateException ex) {
                result = true;
            } catch (ProjectNotFoundException ex) {
                result = true;
            } catch (BleLibException ex) {
                throw new SeConnectionException(ex);
            }
        }
        return result;
    }

    public void setMinRssi(int rssi)
            throws PluginException {
        try {
            this.bleController.setRssiThreshold(rssi);
            return;
        } catch (Exception ex) {
            LogManager.getInstance().writeToLog("setMinRSSI failed: " + ex.getLocalizedMessage() + ": " + ex.getCause(), LogManager.PLUGIN_TAG);
            PluginException newEx = new PluginException(ex);
            throw newEx;
        }
    }
}
