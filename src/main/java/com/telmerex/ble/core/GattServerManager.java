package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class contains the implementation of the GATT server.
 * <p>
 * The class is intended to control the lifecycle of the GATT Server.
 * </p>
 *
 */
public final class GattServerManager extends BluetoothGattServerCallback{
    static {
        // Loading the library singleton is forced before any instance exists, so its setup runs
        // once whenever this class is first used.
        BleLibSingleton.getInstance();
    }

    private BluetoothGattServer gattServer = null;
    private BluetoothManager bluetoothManager = null;
    private Context context;
    private BluetoothAdapterWrapper adapterProvider;
    private DeviceManager deviceManager;
    private BleEventListener listener;
    /**
     * Registered services in registration order. A UUID appears at most once because
     * registerService rejects duplicates.
     */
    private ArrayList<GattServiceWrapper> services;
    /**
     * Cache of the service matched by the last read or write request. It is cleared on every error
     * response, on reset and on clearTracking.
     */
    private GattServiceWrapper currentService;
    private BleCharacteristic currentCharacteristic;
    private BleCharacteristic lastWriteCharacteristic;
    /**
     * Set on the first prepared write of a long write. It is cleared only by an error response,
     * reset or onExecuteWrite, which executes or cancels the long write.
     */
    private boolean prepareStarted;
    /**
     * True while a long write waits for execute. While set, plain writes do not swap buffers or
     * notify the listener.
     */
    private boolean prepareQueued;
    /**
     * Marks a long read in progress. The listener is asked for permission only on the first
     * segment (offset 0) of each read.
     */
    private boolean readInProgress;
    private boolean readAllowed;
    private int readOffset;
    private BleLibTypes.BleLibMode mode;
    private BleTypes.ConnectionState connectionState;

    public GattServerManager(Context context, BluetoothManager bluetoothManager, BluetoothAdapterWrapper adapterProvider, DeviceManager deviceManager, BleEventListener listener){
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.adapterProvider = adapterProvider;
        this.deviceManager = deviceManager;
        this.listener = listener;

        services = new ArrayList<GattServiceWrapper>(50);
        currentService = null;
        currentCharacteristic = null;
        lastWriteCharacteristic = null;
        prepareStarted = false;
        prepareQueued = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        // Master is the default. Only slave mode lets STATE_CONNECTED events update the device
        // manager.
        mode = BleLibTypes.BleLibMode.BleLibModeMaster;
        connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
    }

    /**
     * opens the connection to a GATT Server.
     * @throws BleGattException if unable to open a {@link BluetoothGattServer}.
     */
    public final void open() throws BleGattException{
        // Opening always starts out disconnected, even when the server is already open and no new
        // server is created.
        connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
        if(gattServer == null){
            int counter = 0;
            // openGattServer can return null while the stack is still starting, so the call is
            // retried. It makes at most five attempts, and only attempts three to five are
            // followed by a 100 ms pause.
            while(gattServer == null){
                try{
                    gattServer = bluetoothManager.openGattServer(context,this);
                }catch (Exception e){
                    throw new BleGattException(e);
                }

                counter++;
                // After the fifth null result the loop gives up, and the null check below turns
                // that into an exception.
                if(counter > 4){
                    break;
                }
                if(counter >2){
                    // An interrupt only cuts the pause short. The retry loop carries on.
                    try{Thread.sleep(100);}catch(InterruptedException ie){}
                }
            }
            if(gattServer == null){
                throw new BleGattException("No Gatt Server found");
            }
            // A fresh server starts with no services. Services are added again later through
            // enableService or resumeServices.
            gattServer.clearServices();
        }
    }

    /**
     * sets the used GATT Mode.
     * @param mode the GATT Mode which is running.
     */
    public final void setMode(BleLibTypes.BleLibMode mode){
        this.mode = mode;
    }

    /**
     * Finds the requested service by it's UUID in the list of services.
     * @param uuid service UUID to find.
     * @return the service wrapper.
     */
    private GattServiceWrapper findService(UUID uuid){
        //iterate services
        for(GattServiceWrapper service :  services){
            if(service.getServiceUuid().equals(uuid)){
                return service;
            }
        }
        return null;
    }

    /**
     * Finds the requested service by it's UUID in the list of services. If the
     * service is the current selected service, returns the current selected
     * service otherwise starts {@link #findService(UUID)}
     * @param uuid service UUID to find.
     * @return the service wrapper.
     */
    private GattServiceWrapper getService(UUID uuid){
        GattServiceWrapper wrapper = null;
        // The cached service is checked first so that the repeated requests of a long read or
        // write skip the list scan.
        if(currentService != null){
            wrapper = currentService;
            if(wrapper.getServiceUuid().equals(uuid)){
                return wrapper;
            }
        }
        wrapper = findService(uuid);
        return wrapper;
    }

    /**
     * Registers a GATT service.
     * @param wrapper service to register.
     * @throws BleAdvertiseException in case of already registered service.
     */
    public final void registerService(GattServiceWrapper wrapper) throws BleAdvertiseException{
        boolean foundService = false;
        // Duplicates are found by UUID. The loop does not stop at the first match.
        for(GattServiceWrapper service : services){
            if(service.getServiceUuid().equals(wrapper.getServiceUuid())){
                foundService = true;
            }
        }
        if(foundService){
            throw new BleAdvertiseException("Service already found.");
        }

        // A registered service is only Added. It is not published until enableService succeeds.
        wrapper.setState(BleTypes.ServiceState.ServiceStateAdded);
        this.services.add(wrapper);
    }

    /**
     * Add a GATT service.
     * @param wrapper service to add.
     * @return Successful of adding Service.
     * @throws BleGattException Failure of adding Service.
     */
    private boolean addGattService(GattServiceWrapper wrapper) throws BleGattException{
        boolean ret = false;
        try{
            BluetoothGattService service = wrapper.getGattService();
            if(service != null){
                //add the service to the gatt server
                ret = gattServer.addService(service);
            }else{
                throw new BleGattException("Gatt service is null");
            }
        }catch(Exception e){
            // Any exception here is wrapped, including the BleGattException for a null service
            // thrown just above.
            throw new BleGattException(e);
        }

        if(ret == false){
            throw new BleGattException("Error while add Gatt Service");
        }

        return ret;
    }

    /**
     * Enable a GATT service.
     * @param uuid service UUID to enable.
     * @throws BleAdapterException no service found with the passed UUID.
     * @throws BleServiceException requested service is in wrong state.
     * @throws BleGattException requested service can't be enabled.
     */
    public final void enableService(UUID uuid) throws BleGattException, BleAdapterException, BleServiceException{
        GattServiceWrapper wrapper = null;

        wrapper =  findService(uuid);
        if(wrapper == null){
            throw new BleAdapterException("Service "+uuid+"not found");
        }

        BleTypes.ServiceState state = wrapper.getState();
        // Enabling is allowed only from Added, Disabled or Enabled_BLE_not_ready. Enabled and Init
        // are rejected, so the same service cannot be added twice.
        if((state != BleTypes.ServiceState.ServiceStateAdded)&&(state != BleTypes.ServiceState.ServiceStateDisabled)&&(state != BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready)){
            throw new BleServiceException("Service in wrong state: "+state);
        }

        // While the adapter is off or no server is open, the service is only marked as pending.
        // resumeServices adds it once BLE is ready.
        if(isAdapterOn() == false){
            //Service wird "nur" auf den Status auf Enable ready gesetzt
            wrapper.setState(BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
        }else{
            if(isOpen() == false){
                wrapper.setState(BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
            }else{
                // On success the state stays as it was until onServiceAdded reports GATT_SUCCESS.
                addGattService(wrapper);
            }
        }
    }

    /**
     * Connects the GATT server to the given device.
     * @param device device to connect to.
     * @return true if the connection was initiated.
     * @throws BleGattException if no server or device is available or the connection fails.
     */
    public final boolean connect(BleDevice device) throws BleGattException{
        if(this.gattServer == null){
            throw new BleGattException("No Valid GATT Server found");
        }

        if(device == null){
            throw new BleGattException("No Valid device found");
        }

        if(device.hasDevice() == false){
            throw new BleGattException("No Valid device found");
        }

        boolean ret;
        try{
            // A direct connect (autoConnect false) is used, and the device is remembered only when
            // the stack accepts the request.
            ret = this.gattServer.connect(device.getDevice(), false);
        }catch(Exception e){
            throw new BleGattException(e);
        }
        if(ret == false){
            throw new BleGattException("Error while conneting to device.");
        }
        this.deviceManager.setDevice(device);
        return ret;
    }

    /**
     * Disable a GATT service.
     * @param uuid service UUID to disable.
     * @throws BleException in case of any error with disabling the service.
     */
    public final void disableService(UUID uuid) throws BleException{
        GattServiceWrapper wrapper = null;

        wrapper = findService(uuid);
        if(wrapper == null){
            throw new BleAdapterException("Service not found");
        }
        // The state is set to Disabled before the removal, so if removal fails the wrapper still
        // shows Disabled.
        if((wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled)||(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready)){
            wrapper.setState(BleTypes.ServiceState.ServiceStateDisabled);
            if(isOpen() && (gattServer.getService(wrapper.getServiceUuid()) != null)){
                // A pending service was never added to the stack, so it is removed only when the
                // open server holds it.
                removeGattService(wrapper);
            }
        }else{
            throw new BleServiceException("Service has wrong state");
        }
    }

    /**
     * Remove the service from memory. If the service is still enabled, will
     * disable the service first.
     * @param uuid service UUID to remove.
     * @throws BleException Exception in case of any error with removing the service.
     */
    public final void unregisterService(UUID uuid) throws BleException{
        GattServiceWrapper wrapper = null;

        wrapper = findService(uuid);
        if(wrapper == null){
            throw new BleAdapterException("Service not found");
        }
        // A service in Enabled_BLE_not_ready is dropped without calling disableService.
        if(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled){
            disableService(uuid);
        }
        services.remove(wrapper);
    }

    /**
     * Checks if a service is enabled.
     * @return true if enabled, otherwise false
     */
    public final boolean hasEnabledService(){
        for(GattServiceWrapper wrapper : services){
            // Services that are pending BLE do not count as enabled here.
            if(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled){
                return true;
            }
        }
        return false;
    }

    /**
     * Serialize reading characteristic values from Buffer.
     * Notify master about new data in case of GATT Long read procedure.
     * Reply to read requests and handle buffer pointers.
     * @param device current involved device
     * @param requestId need for response
     * @param offset current pointer position
     * @param characteristic current involved characteristic
     */
    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic){
        //Bei Bedarf hier den handle der Write operation checken und mit der lastwrite matchen.
        boolean longRead = true;
        BleDevice currDev = deviceManager.getDevice();

        // Requests from any device other than the current one are dropped without a response.
        if((currDev == null)||(device == null)||(device.equals(currDev.getDevice()) == false)){
            //No device or no Connection or not the connected device
            return;
        }

        try{
            //checks if services are running and disables anything else if unknow UUID appears
            GattServiceWrapper service = getService(characteristic.getService().getUuid());
            if(service == null){
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
            }else{
                if(service.getState() != BleTypes.ServiceState.ServiceStateEnabled){
                    throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
                }
            }

            BleCharacteristic receivedCharacteristic;
            UUID uuid = characteristic.getUuid();

            // The cached characteristic is reused only if it still belongs to the matched service.
            // This avoids returning a same-UUID characteristic from a different service.
            if((currentCharacteristic != null)&&(currentCharacteristic.getCharacteristicUuid().equals(uuid))&&(service.getCharacteristics().contains(currentCharacteristic))){
                receivedCharacteristic = currentCharacteristic;
            }else{
                receivedCharacteristic = findCharacteristic(service,uuid);
            }

            if(receivedCharacteristic == null){
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
            }else{
                currentService = service;
                currentCharacteristic = receivedCharacteristic;
            }

            // An offset equal to the read length is still valid and returns an empty tail.
            // Anything larger is rejected with InvalidOffset.
            if(offset <= receivedCharacteristic.getReadLength()){
                //Check if readoffset is valid
            }else{
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidOffset);
            }

            //More segments follow if the rest does not fit into this response
            if(offset+22 <= receivedCharacteristic.getReadLength()){
                longRead = true;
            }else{
                longRead = false;
            }

            // The listener decides once per read. Later segments reuse readAllowed until the read
            // ends or an error clears it; a request at offset 0 always starts a new read.
            if((readInProgress == false)||(offset == 0)){
                //Set reading with readoffset
                this.readInProgress = true;
                this.readOffset = offset;
                if(this.listener != null){
                    //Send notification to the application that characteristic was read
                    this.readAllowed = this.listener.onCharacteristicRead(service, receivedCharacteristic, currDev.getUuid(), readOffset);
                }else{
                    this.readAllowed = false;
                }
            }

            if(this.readAllowed == false){
                //Send response to client and stop reading
                sendResponse(requestId,0, null);
                this.readInProgress = false;
                this.readAllowed = false;
                this.readOffset = 0;
            }else{
                //Send response to client
                sendResponse(requestId, offset, receivedCharacteristic.read(offset));
                //Check if it was the last segment and notify application about last segment if applicable
                if(longRead == false){
                    if(this.listener != null){
                        // The end of a read is reported through onCharacteristicWritten, using the
                        // offset of the first segment.
                        this.listener.onCharacteristicWritten(service, receivedCharacteristic, currDev.getUuid(), readOffset);
                    }
                    this.readInProgress = false;
                    this.readAllowed = false;
                    this.readOffset = 0;
                }
            }

        }catch(BleGattException ge){
            // Every failure resets all tracking, including any long write in progress.
            sendErrorResponse(requestId,ge.getAttError().getValue());
        }
    }

    /**
     * Serialize writing characteristic values in buffer.
     * Notify master of new data in case of GATT Long write procedure.
     * Reply to write requests and handle buffer pointers.
     * @param device who sends
     * @param requestId need for reply
     * @param characteristic characteristic which was sent
     * @param preparedWrite long write mode
     * @param responseNeeded need to reply
     * @param offset buffer address (only used by long-write procedure)
     * @param value actual value
     */
    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){
        //The device which is not the connected one cant send anything to the server
        BleDevice currDev = deviceManager.getDevice();
        // Writes from a device that is not the current one get no response at all.
        if((currDev == null)||(device == null)||(device.equals(currDev.getDevice()) == false)){
            return;
        }

        // This local shadows the field of the same name, so the read cache is left alone by
        // writes.
        BleCharacteristic currentCharacteristic = null;
        try{
            //checks if services are running and disables anything else if unknow UUID appears
            GattServiceWrapper service = getService(characteristic.getService().getUuid());
            if(service == null){
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
            }else{
                if(service.getState() != BleTypes.ServiceState.ServiceStateEnabled){
                    throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
                }
            }

            UUID uuid = characteristic.getUuid();
            if((lastWriteCharacteristic != null)&&(lastWriteCharacteristic.getCharacteristicUuid().equals(uuid))&&(service.getCharacteristics().contains(lastWriteCharacteristic))){
                currentCharacteristic = lastWriteCharacteristic;
            }else{
                currentCharacteristic = findCharacteristic(service,uuid);
            }

            if(currentCharacteristic != null){
                this.currentService = service;
                this.lastWriteCharacteristic = currentCharacteristic;
            }else{
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
            }

            // A plain write ends any pending long write without executing it, and the swap below
            // then runs for the plain write.
            if(preparedWrite == false){
                if(this.prepareQueued == true){
                    //Check for GATT Long write
                    this.prepareQueued = false;
                }
            }

            // Only the first prepared write sets the flags. Later segments leave them as they are
            // until execute or an error.
            if((preparedWrite == true)&&(this.prepareStarted == false)){
                //Start GATT long write operation and set flags
                this.prepareStarted = true;
                this.prepareQueued = true;
            }
            int currLen = value.length;

            // The value must fit inside the maximum length at its offset. For example, with a
            // maximum of 100, 20 bytes at offset 80 pass and 20 bytes at offset 81 fail.
            if(currLen + offset <= currentCharacteristic.getMaxLength()){
                //Write to buffer
                currentCharacteristic.write(value, offset);
                //Send response
                sendResponse(requestId, offset, value);

                // Only a completed plain write swaps the buffers and notifies the listener. Long
                // writes do both in onExecuteWrite.
                if((preparedWrite == false)&&(this.prepareQueued == false)){
                    //Move read buffer to write buffer
                    currentCharacteristic.swapBuffers();
                    if(this.listener != null){
                        //Notify the application about new values
                        this.listener.onDataReceived(service, currentCharacteristic, currDev.getUuid(),offset);
                    }
                }

            }else{
                // An overflow is reported as InvalidHandle, not as an offset or length error.
                throw new BleGattException(BleTypes.AttError.AttErrorInvalidHandle);
            }
        }catch(BleGattException ge){
            if(currentCharacteristic != null){
                //Clear intermediate write buffer
                currentCharacteristic.clearWriteBuffer();
            }
            sendErrorResponse(requestId, ge.getAttError().getValue());
        }
    }

    /**
     * Finds the characteristic with the given UUID in the service.
     * @param service service to search in
     * @param uuid UUID to search for
     * @return the characteristic or null if none matches
     */
    private static BleCharacteristic findCharacteristic(GattServiceWrapper service, UUID uuid){
        //Loop over the bluetooth service
        for(BleCharacteristic bleCharacteristic : service.getCharacteristics()){
            //Check characteristic uuid
            if(bleCharacteristic.getCharacteristicUuid().equals(uuid)){
                //Store the characteristic
                return  bleCharacteristic;
            }
        }
        return null;
    }

    /**
     * Clears the tracking state and sends an error response.
     * @param requestId from a previous request.
     * @param status of the request handling which should be send.
     */
    private void sendErrorResponse(int requestId, int status){
        //on error get rid of characteristics
        this.lastWriteCharacteristic = null;
        this.currentCharacteristic = null;
        this.currentService = null;
        this.prepareStarted = false;
        this.prepareQueued = false;
        this.readInProgress = false;
        this.readAllowed = false;
        this.readOffset = 0;

        // This assumes a current device exists. Both request handlers check that before they can
        // get here.
        this.gattServer.sendResponse(deviceManager.getDevice().getDevice(), requestId, status, 0, null);
    }

    /**
     * Send a successful response.
     * @param requestId from a previous request.
     * @param offset buffer address
     * @param buffer characteristic-value
     */
    private void sendResponse(int requestId, int offset, byte[] buffer){
        this.gattServer.sendResponse(deviceManager.getDevice().getDevice(), requestId, BluetoothGatt.GATT_SUCCESS, offset, buffer);
    }

    /**
     * Desctriptors have no Implementation
     * @param device who sends
     * @param requestId need for reply
     * @param offset buffer address
     * @param descriptor descriptor which was sent
     */
    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor){

    }

    /**
     * Desctriptors have no Implementation
     * @param device who sends
     * @param requestId need for reply
     * @param descriptor descriptor which was sent
     * @param preparedWrite long write mode
     * @param responseNeeded need to reply
     * @param offset buffer address (only used by long-write procedure)
     * @param value actual value
     */
    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value){

    }

    /**
     * Execute a GATT Long-write operation when the transmission is complete.
     * @param device who sends
     * @param requestId need for reply
     * @param execute execute the GATT Long-write operation
     */
    @Override
    public final void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute){
        //abfangen der long write operationen
        if(execute && this.prepareQueued && this.lastWriteCharacteristic != null){
            try{
                BleDevice currDev = deviceManager.getDevice();
                //Move buffered data
                this.lastWriteCharacteristic.swapBuffers();
                //send response to client
                sendResponse(requestId, 0, null);
                if(this.listener != null){
                    //Notify the application about new values
                    this.listener.onDataReceived(this.currentService, this.lastWriteCharacteristic, currDev.getUuid(),0);
                }
            }catch(Exception e){
                //Nothing to do here
            }finally{
                this.prepareQueued = false;
                this.prepareStarted = false;
            }
        }else{
            //cancelled or nothing queued: drop the prepared data and answer the client
            if(this.lastWriteCharacteristic != null){
                this.lastWriteCharacteristic.clearWriteBuffer();
            }
            this.prepareQueued = false;
            this.prepareStarted = false;
            BleDevice currDev = deviceManager.getDevice();
            if((currDev != null)&&(currDev.hasDevice())){
                sendResponse(requestId, 0, null);
            }
        }
    }

    /**
     * Notifications are not handled.
     * @param device
     * @param status
     */
    @Override
    public final void onNotificationSent(BluetoothDevice device, int status){
        //Nothing to do here
    }

    /**
     * Notify the device about connection state to a device.
     * Update the current device and forward the new connection state to the listener.
     * @param device current involved device
     * @param status GATT status code
     * @param newState BT connection state
     */
    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState){
        //If connection state has changed update the device
        if(this.mode == BleLibTypes.BleLibMode.BleLibModeSlave){
            switch(newState){
                case BluetoothProfile.STATE_CONNECTED:
                    // A second connect event while already connected is ignored entirely and is
                    // not passed to the listener.
                    if(this.connectionState != BleTypes.ConnectionState.BleConnectionStateConnected){
                        this.deviceManager.updateDevice(device);
                    }else{
                        //already connected: ignore the event
                        return;
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    break;
                default:
                    break;
            }
        }

        BleDevice currDev = this.deviceManager.getDevice();
        // A current entry without an attached device still lets the event through.
        if((currDev == null)||(currDev.hasDevice() && currDev.getDevice().equals(device) == false)){
            //The device which is not the connected one cant send anything to the server
            //Or the connected device is not connected at the moment
            return;
        }

        // Events with a non-success status do not change connectionState and are not forwarded.
        if(status == BluetoothGatt.GATT_SUCCESS){ // GATT success
            //Hier nun der switch für alle interessanten status
            switch(newState){
                case BluetoothProfile.STATE_CONNECTED:
                    this.connectionState = BleTypes.ConnectionState.BleConnectionStateConnected;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    this.connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
                    break;
                default:
                    break;
            }

            if(this.listener != null){
                //Notify the application about the new connection state
                this.listener.onConnectionStateChanged(this.connectionState);
            }
        }
    }

    @Override
    public final void onServiceAdded(int status, BluetoothGattService service){
        if(status == BluetoothGatt.GATT_SUCCESS){
            // This assumes the added service is still registered. A service unregistered in the
            // meantime would give a null wrapper here.
            GattServiceWrapper wrapper = findService(service.getUuid());
            wrapper.setState(BleTypes.ServiceState.ServiceStateEnabled);

            if(listener != null){
                listener.onServiceAdded(wrapper);
            }
        }
    }

    /**
     * @return True if the server is open and the adapter is on, so a device can be connected.
     */
    public final boolean isReadyToConnect(){
        return isOpen() && isAdapterOn();
    }

    /**
     * Check if the GATT server was open before.
     * @return True if the server is open.
     */
    public final boolean isOpen(){
        if(this.gattServer != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Checks if Adapter is ON and UP.
     * @return True if the Bluetooth is turned on.
     */
    public final boolean isAdapterOn(){
        BleTypes.BleAdapterState state = adapterProvider.getAdapterState();
        if(state == BleTypes.BleAdapterState.BleAdapterStateOn){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Resets the tracking state, the connection state and all characteristics.
     * */
    public final void reset(){
        //just clear all local references
        this.currentService = null;
        this.currentCharacteristic = null;
        this.lastWriteCharacteristic = null;
        this.prepareStarted = false;
        this.prepareQueued = false;
        this.readInProgress = false;
        this.readAllowed = false;
        this.readOffset = 0;
        this.connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;

        // Reset keeps the registered services and their states and clears only the characteristic
        // data.
        for(GattServiceWrapper service : this.services){
            for(BleCharacteristic characteristic : service.getCharacteristics()){
                characteristic.reset();
            }
        }
    }

    /**
     * Disables all enabled services and marks them as waiting for BLE to be ready.
     * */
    public final void suspendServices() throws BleException{
        for(GattServiceWrapper wrapper : this.services){
            if(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled){
                //This Service shall be disabled
                this.disableService(wrapper.getServiceUuid());
                //Set the internal service state to "enabled but ble(this) not ready"
                wrapper.setState(BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
            }
        }
    }

    /**
     * @return List of services.
     * */
    public final ArrayList<GattServiceWrapper> getServices(){
        // The live list is returned. Callers that change it change the registry.
        return this.services;
    }

    /**
     * Clear the GATT server internal values
     * */
    public final void clearTracking(){
        //when connection to the gatt server terminated, make tracking obviously invalid
        this.currentCharacteristic = null;
        this.lastWriteCharacteristic = null;
        this.currentService = null;
    }

    /**
     * Enables again all services which are waiting for BLE to be ready.
     * */
    public final void resumeServices() throws BleException{
        //Check first if adapter is on
        if(this.isAdapterOn()){
            for(GattServiceWrapper wrapper : this.services){
                if(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready){
                    //start the service
                    this.enableService(wrapper.getServiceUuid());
                }
            }
        }
    }

    /**
     * @return a list of all enable services.
     * */
    public final ArrayList<UUID> getEnabledServiceUuids(){
        ArrayList<UUID> uuids = new ArrayList<UUID>(this.services.size());
        for(GattServiceWrapper wrapper : this.services){
            // Several wrappers can share a parent UUID. Each parent UUID is listed once.
            if((wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled)&&(uuids.contains(wrapper.getParentUuid()) == false)){
                uuids.add(wrapper.getParentUuid());
            }
        }
        return uuids;
    }

    /**
     * clears all services from stack.
     * @throws BleException
     * */
    public final void clearServices() throws BleException{
        if(this.gattServer == null){
            throw new BleGattException("No Valid GATT Server found");
        }

        // disableService never changes the list, so iterating it here is safe. clear() then drops
        // every service.
        for(GattServiceWrapper wrapper : this.services){
            if(wrapper.getState() == BleTypes.ServiceState.ServiceStateEnabled){
                this.disableService(wrapper.getServiceUuid());
            }
        }
        this.services.clear();
    }

    /**
     * Disconnect from an opened client session.
     * @throws BleGattException
     */
    public final void disconnect() throws BleGattException{
        BleDevice currDev = this.deviceManager.getDevice();
        if(this.gattServer == null){
            throw new BleGattException("No Valid GATT Server found");
        }

        if(currDev == null){
            throw new BleGattException("No Valid device found");
        }

        if(currDev.hasDevice() == false){
            throw new BleGattException("No Valid device found");
        }
        try{
            this.gattServer.cancelConnection(currDev.getDevice());
        }catch(Exception e){
            throw new BleGattException(e);
        }
        // The device is cleared right away, before the stack reports the disconnect.
        this.deviceManager.clearDevice();
    }

    /**
     * Close the server
     * */
    public final void close(){
        if(this.gattServer != null){
            try{
                this.gattServer.close();
            }catch(Exception e){
                //Silent Close. Really not important
            }
            // After close, open() creates a new server with no services.
            this.connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
            this.gattServer = null;
        }
    }

    /**
     * Writes given data into the specified characteristic
     *
     * @param svcUuid Uuid of the Service the specified characteristic belongs too
     * @param charUuid Uuid of the characteristic the data shall be written into
     * @param value Array with binary data
     * @param offset position in the block where the data shall be written
     * @return true in case of success
     * @throws BleAdapterException
     * @throws BleServiceException
     * @throws CharacteristicNotFoundException
     */
    public final boolean writeCharacteristic(UUID svcUuid, UUID charUuid, byte[] value, int offset) throws BleAdapterException, BleServiceException, CharacteristicNotFoundException{
        boolean ret = false;

        GattServiceWrapper wrapper = this.findService(svcUuid);
        BleCharacteristic characteristic = null;

        if(wrapper == null){
            throw new BleAdapterException("Service not found");
        }else{
            if(wrapper.getState() != BleTypes.ServiceState.ServiceStateEnabled){
                throw new BleServiceException("Service in wrong state");
            }
        }
        //Find characteristic
        for(BleCharacteristic candidate : wrapper.getCharacteristics()){
            if(candidate.getCharacteristicUuid().equals(charUuid)){
                characteristic = candidate;
                break;
            }
        }
        if(characteristic != null){
            // This is a local update: the value is written and swapped in straight away, and no
            // notification is sent to the client.
            characteristic.write(value,offset);
            characteristic.swapBuffers();
            ret = true;
        }else{
            throw new CharacteristicNotFoundException("Characteristic not found");
        }
        return ret;
    }

    /**
     * Remove the GATT Service from the stack.
     * @param wrapper service to remove.
     * @throws BleGattException
     * */
    private final boolean removeGattService(GattServiceWrapper wrapper) throws BleGattException{
        boolean ret  =false;
        try{
            ret = this.gattServer.removeService(wrapper.getGattService());
        }catch(Exception e){
            throw new BleGattException(e);
        }
        // A false result from the stack is raised as an exception, so callers never see false.
        if(ret == true){
            if(this.listener != null){
                this.listener.onServiceRemoved(wrapper);
            }
        }else{
            throw new BleGattException("Error during Gatt Service removal");
        }

        return ret;
    }
}
