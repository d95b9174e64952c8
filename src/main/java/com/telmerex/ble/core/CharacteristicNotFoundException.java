package com.telmerex.ble.core;

/**
 * Characteristic not found in the service.
 */
final class CharacteristicNotFoundException extends BleException
{
    /**
     * processState does not wrap this type; it propagates as it is, as a BleException.
     */
    CharacteristicNotFoundException(String message)
    {
        super(message);
    }
}
