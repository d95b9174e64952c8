package com.telmerex.ble.core;

/**
 * Encapsulates the enumeration types for the Ble Lib
 */
public final class BleLibTypes
{
    /**
     * getValue runs from 0 for ultra low to 3 for high.
     */
    public enum PowerLevel {
        BleLibPowerLevelHigh(3),
        BleLibPowerLevelMedium(2),
        BleLibPowerLevelLow(1),
        BleLibPowerLevelUltraLow(0);

        private int value;          /**!< Integer value*/

        PowerLevel(int state)
        {
            value = state;
        }

        public final int getValue()
        {
            return value;
        }

        /**
         * Provide a human readable string output of the object
         * @return string of value
         */
        @Override
        public final String toString()
        {

            // Cases follow the numeric values, so a new constant needs a matching case here or it
            // prints as unknown.
            switch (this.value)
            {
                case 0:
                    return "BLE lib Power Level Ultra Low";
                case 1:
                    return "BLE lib Power Level Low";
                case 2:
                    return "BLE Lib Power Level Medium";
                case 3:
                    return "BLE Lib Power Level High";
                default:
                    return "Unknown Power Level";
            }
        }
    }

    /**
     * Operation modes: Slave, Master.
     */
    public enum BleLibMode {
            BleLibModeSlave(0),        /**!< BLE only in Slave position*/
            BleLibModeMaster(1);       /**!< BLe only in Master position*/


        /**
         * Used only by toString. This enum has no getValue.
         */
        private int value;              /**!< int state*/

        BleLibMode(int state)
        {
            value = state;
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
                    return "BLE Lib Mode Slave";
                case 1:
                    return "BLE Lib Mode Master";
                default:
                    return "Unknown Ble Lib Mode";
            }
        }
    }

    /**
     * States reported by the library to the user callback.
     */
    public enum BleLibState {
        /**
         * These are the states reported to the user. BleManager maps the internal
         * BleTypes.BleState values onto them.
         */
        BleLibStateUnknown(0),                  /**!< BLE Lib State Unknown*/
        BleLibStateInitDone(1),                 /**!< BLE Lib State Init Done*/
        BleLibStateDisabled(2),                 /**!< BLE Lib State Disabled*/
        BleLibStateEnabled(3),                  /**!< BLE Lib State Enabled*/
        /**
         * Values 4 and 5 are not assigned. Errors start at 6.
         */
        BleLibStateErrorNotSupported(6),        /**!< BLE Lib State Error Not Supported*/
        BleLibStateErrorNotActivated(7),        /**!< BLE Lib State Error Not Activated*/
        BleLibStateErrorGeneral(8);             /**!< BLE Lib State Error General*/

        private int value;                      /**!< int state*/

        BleLibState(int state)
        {
            value = state;
        }

        /**
         * Provide a human readable string output of the object
         *
         * @return string of value
         */
        @Override
        public final String toString()
        {

            // Each value needs a case here, as in PowerLevel.
            switch (this.value) {
                case 0:
                    return "BLE Lib State Unknown";
                case 1:
                    return "BLE Lib State Init Done";
                case 2:
                    return "BLE Lib State Disabled";
                case 3:
                    return "BLE Lib State Enabled";

                case 6:
                    return "BLE Lib State Error BLE not supported";
                case 7:
                    return "BLE Lib State Error BLE not activated";
                case 8:
                    return "BLE Lib State Error General";
                default:
                    return "Unknown State";
            }
        }
    }
}
