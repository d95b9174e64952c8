package com.telmerex.ble.core;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Wrapper for the BluetoothGattService.
 * It creates a new basic service with all defined characteristics.
 * It contains the GATT service UUID and it's parent uuid.
 */
final class GattServiceWrapper{
    static {
        BleLibSingleton.getInstance();
    }
    private BluetoothGattService gattService;
    /**
     * The list is copied from the caller's list, so later changes to the caller's list do not
     * reach the service.
     */
    private ArrayList<BleCharacteristic> characteristics = new ArrayList<BleCharacteristic>(10);
    private BleTypes.ServiceState state;
    //Identifier of the wrapper, independent of the GATT service UUID.
    private UUID parentUuid;

    public GattServiceWrapper(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics, UUID parentUuid) throws BleScanException {
        for (BleCharacteristic characteristic : characteristics) {
            this.characteristics.add(characteristic);
        }
        this.state = BleTypes.ServiceState.ServiceStateInit;
        //Create Bluetooth Service with uuid by found UUID
        if (createGattService(serviceUuid) == false) {
            throw new BleScanException("Error while create the Bluetooth Service");
        }
        this.parentUuid = parentUuid;
    }

    /**
     * Creates the GATT service with all required GATT characteristics.
     * @param uuid service UUID
     * @return True if the service is created
     */
    private boolean createGattService(UUID uuid) {
        boolean ret = false;
        // An enabled service is not rebuilt, so the published instance stays in use.
        if(this.state != BleTypes.ServiceState.ServiceStateEnabled){
            gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for(BleCharacteristic characteristic : this.characteristics){
                gattService.addCharacteristic(characteristic.getGattCharacteristic());
            }
            ret =true;
        }
        return ret;
    }

    public final UUID getParentUuid(){
        return parentUuid;
    }

    /**
     * @return the service UUID
     */
    public final UUID getServiceUuid(){
        // The service UUID comes from the wrapped service, so gattService must already be built.
        // The constructor guarantees this.
        return gattService.getUuid();
    }

    /**
     * Sets the actual service state.
     * @param state to set.
     */
    public final void setState(BleTypes.ServiceState state){
        this.state = state;
    }

    /**
     * @return the actual active service state.
     */
    public final BleTypes.ServiceState getState(){
        return this.state;
    }

    /**
     * @return true if the passed object wraps a service with the same UUID value.
     */
    @Override
    public final boolean equals(Object thatObj){
        boolean ret = true;

        if(this != thatObj){
            //reference not same
            if((thatObj instanceof GattServiceWrapper) == false){
                //not the same class
                ret = false;
            }
            else{
                // UUIDs are compared by value, so distinct UUID objects with the same value match.
                if(((GattServiceWrapper)thatObj).gattService.getUuid().equals(gattService.getUuid()) == false){
                    ret = false;
                }
            }
        }
        return ret;
    }

    @Override
    public final int hashCode(){
        // The hash is based on the service UUID, as equals is.
        return gattService.getUuid().hashCode();
    }

    @Override
    public final String toString(){
        String buffer = "";

        buffer += "Bluetooth Service with UUID" + this.gattService.getUuid();

        return buffer;
    }

    /**
     * Creates the GATT service again unless the service is enabled.
     * @param uuid the service UUID
     * @return true if the service is created
     * @throws BleException
     */
    public final boolean initService(UUID uuid) throws BleException{
        // This rebuilds the service with the stored characteristics. A new UUID changes
        // getServiceUuid without touching the registry.
        return createGattService(uuid);
    }

    /**
     * @return the wrapped {@link BluetoothGattService}
     */
    public final BluetoothGattService getGattService(){
        return this.gattService;
    }

    /**
     * Sets the parentUuid.
     * @param uuid parent UUID
     */
    public final void setParentUuid(UUID uuid){
        this.parentUuid = uuid;
    }

    /**
     * @return all the GATT characteristics.
     */
    public final ArrayList<BleCharacteristic> getCharacteristics(){
        return this.characteristics;
    }
}
