package com.telmerex.ble.core;

/**
 * The project is already added.
 */
public final class ProjectExistsException extends BleLibException
{
    /**
     * Only a message-and-cause form exists; the cause may be null.
     */
    public ProjectExistsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
