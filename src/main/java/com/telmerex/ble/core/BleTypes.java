package com.telmerex.ble.core;

/**
 * Package-private holder of internal enums. BleManager maps BleState to the public
 * BleLibTypes.BleLibState.
 */
final class BleTypes
{

    /**
     * Internal BLE states.
     */
    public enum BleState
    {
        /**
         * Values run from 0 to 18 without gaps. toString matches on them, so a new state needs a
         * case there.
         */
        BleStateReset(0),                       /**!< Ble State Reset*/
        /**
         * BleManager has no case for this, the next state or BleStateUnknown, and reports them as
         * a general error.
         */
        BleStateTurningOff(1),                  /**!< Ble State Turning off*/
        BleStateTurningOffForced(2),            /**!< Ble State Turning off forced*/
        BleStateWaitForRadio(3),                /**!< Ble State Wait For Radio*/
        BleStateBleAdapterReady(4),             /**!< Ble State Ble Adapter Ready*/
        /**
         * BleManager refreshes its services when this state arrives.
         */
        BleStateInitDone(5),                    /**!< Ble State Init Done*/
        BleStateDisabled(6),                    /**!< Ble State Disabled*/
        BleStateIdle(7),                        /**!<Ble State Idle*/
        /**
         * BleManager takes advertising and scanning as the sign that BLE is enabled.
         */
        BleStateAdvertising(8),                 /**!< Ble State  Advertising*/
        BleStateScanning(9),                    /**!<Ble State Scanning*/
        BleStateConnecting(10),                 /**!<Ble State Connecting*/
        BleStateConnected(11),                  /**!<Ble State Connected*/
        BleStateDisconnecting(12),              /**!<Ble State Disconnecting*/
        BleStateDisconnected(13),               /**!< Ble State Disconnected*/
        BleStateErrorNotActivated(14),          /**!< Ble State Error Not Activated*/
        BleStateErrorNotSupported(15),          /**!< Ble State Error Not Supported*/
        BleStateErrorGattServerNotFound(16),    /**!< Ble State Error Gatt Server Not Found*/
        BleStateErrorGeneral(17),               /**!< Ble State Error General*/
        BleStateUnknown(18);                    /**!</Ble State Unknown*/

        private int value;

        BleState(int value)
        {
            this.value = value;
        }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString() {

            switch (this.value) {
                case 0:
                    return "Ble State Reset";
                case 1:
                    return "Ble State Turning off";
                case 2:
                    return "Ble State Turning off forced";
                case 3:
                    return "Ble State Wait For Radio";
                case 4:
                    return "Ble State Ble Adapter Ready";
                case 5:
                    return "Ble State Init Done";
                case 6:
                    return "Ble State Disabled";

                case 7:
                    return "Ble State Idle";
                case 8:
                    return  "Ble State Advertising";
                case 9:
                    return "Ble State Scanning";
                case 10:
                    return "Ble State Connecting";
                case 11:
                    return "Ble State Connected";
                case 12:
                    return "Ble State Disconnecting";
                case 13:
                    return "Ble State Disconnected";
                case 14:
                    return "Ble State Error Not Activated";
                case 15:
                    return "Ble State Error Not Supported";

                case 16:
                    return "Ble State Error Gatt Server Not Found";
                case 17:
                    return "Ble State Error General";
                case 18:
                    return "Ble State Unknown";
                default:
                    return "Unknown State";
            }
        }
    }

    /**
     * A ServiceState is used to identify the actual state
     * of a service.
     */
    public enum ServiceState
    {
        /**
         * Only ServiceStateEnabled makes BleManager stop a service before a mode change.
         * Enabled_BLE_not_ready does not.
         */
        ServiceStateInit(0),
        ServiceStateAdded(1),
        ServiceStateEnabled(2),
        ServiceStateEnabled_BLE_not_ready(3),
        ServiceStateDisabled(4);

        private int value;


    ServiceState(int state)
    {
        this.value = state;
    }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString()
        {

            switch (this.value) {
                    case 0:
                        return "BLE Service State Init";
                    case 1:
                        return "BLE Service State Added";
                    case 2:
                        return "BLE Service State Enabled";
                    case 3:
                        return "BLE Service State Enabled, BLE not ready";
                    case 4:
                        return "BLE Service State Disabled";
                    default:
                        return "Unknown State";
            }
        }
    }

    /**
     * Access type of a GATT characteristic.
     */
    public enum AccessType
    {
        /**
         * BleCharacteristic rejects NotSet. The other three map to GATT read, write, or both.
         */
        BleAccessNotSet(0),
        BleAccessReadOnly(1),
        BleAccessWriteOnly(2),
        BleAccessReadWrite(3);


        private int value;


        AccessType(int state)
        {
            this.value = state;
        }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString() {

            switch (this.value) {
                case 0:
                    return  "BLE Access Not Set";
                case 1:
                    return "BLE Access Read Only";
                case 2:
                    return "BLE Access Write Only";
                case 3:
                    return "BLE Access Read/Write";
                default:
                    return "Unknown State";
            }

        }
    }

    /**
     * States of the Bluetooth adapter.
     */
    public enum BleAdapterState
    {
        /**
         * Used for any adapter value the wrapper doesn't map.
         */
        BleAdapterStateUnknown(0),
        /**
         * 10 to 13 equal Android's BluetoothAdapter STATE_OFF, STATE_TURNING_ON, STATE_ON and
         * STATE_TURNING_OFF. The wrapper maps them by switch, not by value.
         */
        BleAdapterStateOff(10),
        BleAdapterStateTurningOn(11),
        BleAdapterStateOn(12),
        BleAdapterStateTurningOff(13);


        private int value;
    BleAdapterState(int state)
    {
        this.value = state;
    }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString() {

            switch (this.value) {
                case 0:
                    return  "BLE Adapter State Unknown";
                case 10:
                    return "BLE Adapter State Off";
                case 11:
                    return "BLE Adapter Turning On";
                case 12:
                    return "BLE Adapter State On";
                case 13:
                    return "BLE Adapter Turning Off";
                default:
                    return "Unknown Ble Adapter State";
            }
        }
    }

    /**
     * These values don't match Android's BluetoothProfile connection states, where disconnected is
     * 0, so convert by name, not by number.
     */
    public enum ConnectionState
    {
        BleConnectionStateConnecting(0),
        BleConnectionStateConnected(1),
        BleConnectionStateDisconnected(2);

        private int value;


        ConnectionState(int state)
        {
            this.value = state;
        }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString() {

            switch (this.value) {
                case 0:
                    return "BLE State connecting";
                case 1:
                    return "BLE State connected";
                case 2:
                    return "BLE State disconnected";
                default:
                    return "Unknown Status";
            }
        }

    }


    /**
     * ATT protocol error codes.
     */
    public enum AttError
    {
        /**
         * Values are the ATT protocol error codes, with 0x00 for success. There is no toString
         * override, so these print by constant name.
         */
        AttErrorSuccess(0x00),
        AttErrorInvalidHandle(0x01),
        AttErrorReadNotPermitted(0x02),
        AttErrorWriteNotPermitted(0x03),
        AttErrorInvalidPdu(0x04),
        AttErrorInsufficientAuthentication(0x05),
        AttErrorRequestNotSupported(0x06),
        AttErrorInvalidOffset(0x07),
        AttErrorInsufficientAuthorization(0x08),
        AttErrorPrepareQueueFull(0x09),
        AttErrorAttributeNotFound(0x0A),
        AttErrorAttributeNotLong(0x0B),
        AttErrorInsufficientEncryptionKeySize(0x0C),
        AttErrorInvalidAttributeValueLength(0x0D),
        AttErrorUnlikelyError(0x0E),
        AttErrorInsufficientEncryption(0x0F),
        AttErrorUnsupportedGroupType(0x10),
        AttErrorInsufficientResources(0x11);

        private int value;

        AttError(int error)
        {
            this.value = error;
        }

        public final int getValue()
        {
            return value;
        }
    }
}
