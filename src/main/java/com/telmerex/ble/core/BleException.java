package com.telmerex.ble.core;

/**
 * Checked exception of the library internals (GATT server, adapter, services, advertising).
 */
class BleException extends Exception
{
    BleException(String message)
    {
        super(message);
    }

    /**
     * processState uses this form to wrap GATT, adapter and service exceptions.
     */
    BleException(Throwable cause)
    {
        super(cause);
    }

    BleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
