package com.telmerex.ble.core;

import android.content.Context;
import android.os.Build;

import com.telmerex.ble.core.BleLibTypes.BleLibMode;
import com.telmerex.ble.core.BleLibTypes.BleLibState;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Manages BLE projects. Each project is a GATT service with a write-only command
 * characteristic and a read-only data characteristic. A project is addressed by an
 * integer identifier, from which the service UUID is built.
 */
public final class BleManager implements BleCallback
{
    /**
     * Service UUIDs take the form identifier-0001-block3-8000-E83935499F35. block3 is 1100 in
     * master mode and 1000 in slave mode.
     */
    private String uuidBlock2 = "0001"; /**!< UUID.block2*/
    private String masterUuidBlock = "1100";  /**!< UUID.block3 in master mode*/
    private String slaveUuidBlock = "1000";  /**!< UUID.block3 in slave mode*/
    /**
     * Overwritten by every buildServiceUuid call to match the current mode.
     */
    private String currentUuidBlock = slaveUuidBlock;
    private String uuidBlock4 = "8000"; /**!< UUID.block4*/
    private String uuidNode = "E83935499F35";  /**!< UUID.block5*/

    /**
     * Enabled is reported only when this is false and Disabled only when it is true, so neither is
     * reported twice in a row.
     */
    private boolean bleActive = false; /**!< true once the enabled state has been reported*/
    private BleEventCallback callback ; /**!< user callback for feedback and notification */
    private final Context context; /**!< context the manager was created with*/
    private BleServiceManager serviceManager; /**!< underlying service manager*/
    private BleLibTypes.BleLibState state; /**!<Ble State*/
    private final UUID commandUuid; /**!< UUID for characteristic*/
    private final UUID dataUuid; /**!< UUID for characteristic*/
    private BleLibTypes.BleLibMode mode;                /**!< Ble Lib master or slave mode*/
    /**
     * Set by setMode. onModeChanged switches mode only when the reported mode equals this.
     */
    private BleLibTypes.BleLibMode requestedMode;       /**!< requested Mode by user*/
    /**
     * Service UUID for identifier 0 in the current mode. It is passed as the parent of every added
     * service.
     */
    private UUID baseUuid;
    /* Ensure the library singleton exists */
    static {
        BleLibSingleton.getInstance();
    }

    /**
     * Creates the BLE manager.
     *
     * @param context the context used by the underlying service manager.<br>
     * @throws BleLibException if the BleLibrary can't be initialized, the init function throws a
     * `BleLibException` with an appropriate message.
     */
    public BleManager(Context context) throws BleLibException
    {

        try
        {
            callback = null;
            this.context = context;

            // The BLE APIs start at API level 18. Below it, the constructor fails.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {

                serviceManager = new BleServiceManager(this.context, this);
            }
            else
            {
                throw new BleLibException("BLE not supported..API Level must be >= 18");
            }

            this.state = BleLibState.BleLibStateUnknown;



            commandUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
            dataUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

            // The mode must be set before buildServiceUuid, which picks block 3 from it.
            mode = BleLibMode.BleLibModeMaster;
            baseUuid = buildServiceUuid(0);


        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib init", e);
        }

    }

    /**
     *  Extract the identifier (upper 32 bits) of a service uuid, this identifier
     *  is used to access the service.
     * @param uuid             Complete service UUID
     * @return identifier
     */
    private static int extractIdentifier(UUID uuid)
    {
        // The identifier is the first UUID block, the top 32 bits. The arithmetic shift and int
        // cast also restore negative identifiers, so any int round-trips through buildServiceUuid.
        return (int)(uuid.getMostSignificantBits() >> 32);
    }

    /**
     * Inform user of BLE Changes
     * @param state new state
     */
    private void updateState(BleLibState state)
    {
        this.state = state;

        if (callback != null)
        {
            callback.onStateChanged(this.state);
        }
    }

    /**
     * Build a Service Uuids in desired format
     * @param identifier identifier.
     * @return UUID
     */
    private UUID buildServiceUuid(int identifier) throws BleLibException
    {
        try {
            java.util.Formatter f = new java.util.Formatter();
            // %04X pads to at least four hex digits. Values above 0xFFFF take up to eight, and a
            // negative int prints as unsigned hex, so -1 becomes FFFFFFFF.
            f.format("%04X", identifier);

            if (this.mode == BleLibTypes.BleLibMode.BleLibModeMaster) {
                this.currentUuidBlock = this.masterUuidBlock;
            } else if (this.mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                 this.currentUuidBlock = this.slaveUuidBlock;
            } else {
                 throw new BleLibException("Wrong Mode");
            }

            // Identifier 42 in master mode builds 002A-0001-1100-8000-E83935499F35.
            return UUID.fromString(f.toString() + "-" +
                                     this.uuidBlock2 + "-" + currentUuidBlock + "-" +
                                    this.uuidBlock4 + "-" + this.uuidNode);

        } catch (Exception e) {
            throw new BleLibException(e);
        }

    }


    /**
     * Possibility to stop the Ble Lib
     *
     * @throws BleLibException
     */
    public final void release() throws BleLibException
    {
        try {
            // serviceManager is cleared only after shutdown returns, so a failed release keeps it.
            serviceManager.shutdown();
            serviceManager = null;
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib release", e);
        }


    }

    /**
     * Set the RSSI threshold.
     *
     * @param threshold between -100 and 0
     * @throws BleLibException Throws Ble Lib Exception if RSSI is out of range
     */
    public final void setRssiThreshold(int threshold) throws BleLibException
    {
        /* Valid range -100<= RSSI <= 0 */
        if ((threshold > 0) || (threshold < -100)) {
            throw new BleLibException("RSSI value out of range");
        }

        this.serviceManager.setRssiThreshold(threshold);
    }

    /**
     * Set the BLE Lib Master or Slave operation mode
     * @param mode requested mode
     */
    public final void setMode (BleLibTypes.BleLibMode mode) throws BleLibException
    {
        // Recorded before the request so onModeChanged can match it even if it is called back
        // during setMode.
        requestedMode = mode;
        try {
            // This only requests the change. The mode and the UUIDs are switched in onModeChanged.
            this.serviceManager.setMode(requestedMode);
        } catch (Exception e) {
            throw new BleLibException("Error during Ble Lib init", e);
        }
    }

    /**
     * Maps the internal BLE states to the library states.
     *
     * @param state internal BLE state
     */
    @Override
    public final void onBleStateChanged(BleTypes.BleState state)
    {
        switch (state)
        {
        case BleStateInitDone:

            // InitDone is reported before the refresh, so a refresh failure follows it as a
            // general error.
            updateState(BleLibState.BleLibStateInitDone);
            try {
                this.serviceManager.refreshServices();
            } catch (BleException e) {
                updateState(BleLibState.BleLibStateErrorGeneral);
            }

            break;

        case BleStateDisabled:
            if (this.bleActive )
            {
                updateState(BleLibState.BleLibStateDisabled);
                this.bleActive = false;
            }
            break;

        case BleStateErrorNotActivated:

            updateState(BleLibState.BleLibStateErrorNotActivated);
            break;

        case BleStateErrorNotSupported:

            updateState(BleLibState.BleLibStateErrorNotSupported);
            break;

        case BleStateErrorGattServerNotFound: // Fall-through to BleStateErrorGeneral
        case BleStateErrorGeneral:
            updateState(BleLibState.BleLibStateErrorGeneral);
            break;

        case BleStateReset: // no state change reported
        case BleStateWaitForRadio:
        case BleStateBleAdapterReady:
        case BleStateIdle:
        case BleStateConnecting:
        case BleStateConnected:
        case BleStateDisconnecting:
        case BleStateDisconnected:
        break;

        case BleStateAdvertising: // Fall-through to BleStateScanning
        case BleStateScanning:
            // Enabled is reported on the first advertising or scanning state after being inactive,
            // not on every one.
            if (!this.bleActive)
            {
		// Inform the callback that Ble is up and running
                updateState(BleLibState.BleLibStateEnabled);
                this.bleActive = true;
            }
        break;

        // BleStateTurningOff, BleStateTurningOffForced and BleStateUnknown have no case here and
        // are reported as a general error.
        default:
            updateState(BleLibState.BleLibStateErrorGeneral);
            break;
        }
    }

    /**
     * Applies a mode change that matches the requested mode and rebuilds
     * the UUIDs of all services for the new mode.
     *
     * @param mode the mode that is now active
     */
    @Override
    public final void onModeChanged(BleLibTypes.BleLibMode mode)
    {
        // Mode changes not requested through setMode are ignored, and mode and UUIDs stay as they
        // are.
        if (mode == requestedMode)
        {
            this.mode = mode;
            try {
                // The base UUID is rebuilt first so every service gets the parent for the new
                // mode.
                baseUuid = buildServiceUuid(0);
                for (GattServiceWrapper service : this.serviceManager.getServices())
                {
                    // The identifier is taken from the old UUID before it is replaced. It doesn't
                    // depend on the mode.
                    int identifier = extractIdentifier(service.getServiceUuid());
                    // Only services in ServiceStateEnabled are stopped before their UUID changes.
                    // Services in other states are reinitialized directly.
                    if (service.getState() == BleTypes.ServiceState.ServiceStateEnabled)
                    {
                        this.serviceManager.stopService(service.getServiceUuid());
                    }
                    service.initService(buildServiceUuid(identifier));
                    service.setParentUuid(baseUuid);
                }
            } catch (BleLibException | BleException e) {
                updateState(BleLibState.BleLibStateErrorGeneral);
            }
        }
    }

    /**
     * Forwards an added service to the user callback.
     * @param service added service
     */
    @Override
    public final void onServiceAdded(GattServiceWrapper service)
    {
        if (this.callback != null)
        {
            // The user callback receives the integer identifier, not the UUID.
            this.callback.onServiceAdded((extractIdentifier(service.getServiceUuid())));
        }
    }

    /**
     * Forwards a removed service to the user callback.
     * @param service removed service
     */
    @Override
    public final void onServiceRemoved(GattServiceWrapper service)
    {
        if (this.callback != null)
        {
            this.callback.onServiceRemoved(extractIdentifier(service.getServiceUuid()));
        }
    }

    /**
     * @param service  service of the characteristic
     * @param ch       characteristic which has been read by central
     * @return the result of the user callback, false without callback
     */
    @Override
    public final boolean onCharacteristicRead(GattServiceWrapper service,
                                        BleCharacteristic ch,
                                        UUID uuid,
                                        int offset)
    {
        // Without a callback the read request is answered with false.
        boolean returnValue = false;


        if (this.callback != null)
        {
            returnValue = this.callback.onReadRequest(extractIdentifier(service.getServiceUuid()), uuid);
        }

        return returnValue;
    }

    /**
     * Forwards the data of a written characteristic to the user callback.
     * @param service  service of the characteristic
     * @param ch       characteristic which has been written
     */
    @Override
    public final void onCharacteristicWritten(GattServiceWrapper service,
                                        BleCharacteristic ch,
                                        UUID uuid,
                                        int offset)

    {
        if (this.callback != null)
        {
            // The data passed is a copy of the characteristic's read side, up to its read length.
            this.callback.onDataWritten(extractIdentifier(service.getServiceUuid()), ch.getReadData(), uuid);
        }
    }

    /**
     * Forwards received data to the user callback.
     * @param service  service of the characteristic
     * @param ch       characteristic holding the data
     */
    @Override
    public final void onDataReceived(GattServiceWrapper service,
                               BleCharacteristic ch,
                               UUID uuid,
                               int length)
    {
        if (this.callback != null) {
            this.callback.onDataReceived(extractIdentifier(service.getServiceUuid()), ch.getReadData(), uuid);
        }
    }

    /**
     * Write any data on central.
     *
     *@param identifier base uuid of service
     *@param data       data to write
     *@param length     length of data to write
     *@return true if the operation succeeded
     *@throws BleLibException .<br>
     */
    public final boolean writeData(int identifier, byte[] data, int length) throws BleLibException
    {
        /*
         * build the service UUID from the identifier
         */
        UUID serviceUuid = buildServiceUuid(identifier);
        boolean success = false;

        try {
            // Targets the data characteristic, which addProject creates read-only for the peer.
            success = this.serviceManager.writeCharacteristic(serviceUuid, dataUuid, data, length);
            
        } catch (Exception e) {
            throw new BleLibException("Failed to set Data", e);
        }

        return success;
    }

    /**
     * Set callback to interface.
     *
     * @param callback reference to bleCallback to handle the callbacks
     * @return true if the operation succeeded
     */
    public final boolean setCallback(BleEventCallback callback) throws BleLibException
    {
        boolean returnValue = false;

        // A null callback is rejected with an exception, so this method never returns false.
        if (callback != null)
        {
            this.callback = callback;
            returnValue = true;
        }
        else
        {
            throw new BleLibException("Caller object is not valid");
        }

        return returnValue;
    }

    /**
     * @throws BleLibException
     * @param powerLevel BleLibPowerLevelUltraLow to BleLibPowerLevelHigh
     * @return true if set power level was successful.
     */
    public final boolean setPowerLevel(PowerLevel powerLevel) throws BleLibException
    {

        try {
            serviceManager.setPowerLevel(powerLevel);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BleLibException(e);
        }

        // Always true when nothing is thrown. Failure is reported only by an exception.
        return true;
    }

    /**
     * Check if bluetooth is supported or not
     *
     * @return  true if Ble Manager supported
     */
    public final boolean isReady()
    {
        // Reports only whether BLE is supported, not whether it is enabled.
        if (this.serviceManager.isBleSupported())
        {
            return true;
        } else {
            return false;
        }
    }


    /**
     *
     * Add a project to the current Ble manager. This method
     * prepares the BLE for a read or write request.
     * The identifier is used to address the project in further method calls.
     *
     * @param identifier Use an unique identifier to identify the service internally
     * @return true if adding the new service was possible
     * @throws BleLibException if the project exists or cannot be added
     */
    public final synchronized boolean addProject(int identifier) throws BleLibException
    {
        try {
            UUID serviceUuid = buildServiceUuid(identifier);

            // The peer writes commands to the write-only characteristic and reads data from the
            // read-only one. Both belong to the same service UUID.
            BleCharacteristic commandCharacteristic = new BleCharacteristic(commandUuid,
                                                                            serviceUuid,
                                                                            BleTypes.AccessType.BleAccessWriteOnly);

            BleCharacteristic dataCharacteristic = new BleCharacteristic(dataUuid,
                                                                         serviceUuid,
                                                                         BleTypes.AccessType.BleAccessReadOnly);

            ArrayList<BleCharacteristic> chList = new ArrayList<>(2);

            chList.add(commandCharacteristic);
            chList.add(dataCharacteristic);

            // Every service receives the base UUID as its parent.
            this.serviceManager.addService(serviceUuid, chList, baseUuid);

        } catch (BleAdvertiseException e) {
            // A BleAdvertiseException from adding the service reaches the caller as an existing
            // project.
            throw new ProjectExistsException("Project already exists", e);
        } catch (BleException e) {
            throw new BleLibException("Failed to add Project", e);
        } catch (BleScanException e) {
            throw new BleLibException("Failed to add service", e);
        }

        return true;
    }

    /**
     * Start a specific project. The identifier is used to address the project.
     *
     * @param identifier Service Identifier already used in addProject(int)
     * @return true if the start was successful
     * @throws BleLibException if the project is unknown, in a wrong state or cannot be started
     */
    public final synchronized boolean startProject(int identifier) throws BleLibException
    {
        // The UUID uses the current mode. The project must be addressed in the mode it was added
        // in, or after onModeChanged has rebuilt it.
        UUID serviceUuid = buildServiceUuid(identifier);

        try
        {
            this.serviceManager.addServiceUuid(serviceUuid);
        }
        catch (BleAdapterException e)
        {
            // Adapter errors mean an unknown project and service errors a wrong state, as in
            // stopProject and removeProject. Other BLE errors are wrapped generically.
            throw new ProjectNotFoundException("Project not found", e);
        }
        catch (BleServiceException e)
        {
            throw new ProjectStateException("Project has wrong state", e);
        }
        catch (BleException e)
        {
            throw new BleLibException("Error", e);
        }

        return true;
    }

    /**
     * Stop a project
     *
     * @param identifier Service Identifier already used in addProject(int)
     * @return  true if the project was stopped
     * @throws BleLibException
     */
    public final synchronized boolean stopProject(int identifier) throws BleLibException
    {

        try {
            UUID serviceUuid = buildServiceUuid(identifier);
            this.serviceManager.stopService(serviceUuid);

        } catch (BleAdapterException e) {
            throw new ProjectNotFoundException("Project not found", e);
        } catch (BleServiceException e) {
            throw new ProjectStateException("Project has wrong state", e);
        } catch (BleException e) {
            throw new BleLibException("Error", e);
        }

        return true;
    }

    /**
     * Remove the project with the given identifier.
     *
     * @param identifier Service Identifier already used in addProject(int)
     * @return  true if the project was removed
     * @throws BleLibException
     */
    public final synchronized boolean removeProject(int identifier) throws BleLibException
    {
        try {
            UUID serviceUuid = buildServiceUuid(identifier);
            this.serviceManager.removeService(serviceUuid);

        } catch (BleAdapterException e) {
            throw new ProjectNotFoundException("Project not found", e);
        } catch (BleServiceException e) {
            throw new ProjectStateException("Project has wrong state", e);
        } catch (BleException e) {
            throw new BleLibException("Error", e);
        }

        return true;
    }


}
