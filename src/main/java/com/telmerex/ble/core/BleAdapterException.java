package com.telmerex.ble.core;

/**
 * No such service registered.
 */
final class BleAdapterException extends BleException
{
    /**
     * processState catches this and rethrows it wrapped in a BleException.
     */
    BleAdapterException(String message)
    {
        super(message);
    }
}
