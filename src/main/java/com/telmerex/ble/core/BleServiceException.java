package com.telmerex.ble.core;

/**
 * Service in a wrong state.
 */
final class BleServiceException extends BleException
{
    /**
     * processState catches this and rethrows it wrapped in a BleException.
     */
    BleServiceException(String message)
    {
        super(message);
    }
}
