package com.telmerex.ble.core;

/**
 * Exception of the public library API ({@link BleManager}).
 */
public class BleLibException extends Exception
{
    /**
     * Public, unlike BleException, and the base of the Project exceptions.
     */
    public BleLibException(String message)
    {
        super(message);
    }

    public BleLibException(Throwable cause)
    {
        super(cause);
    }

    public BleLibException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
