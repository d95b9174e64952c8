package com.telmerex.ble.core;

/**
 * No project with this identifier.
 */
public final class ProjectNotFoundException extends BleLibException
{
    /**
     * Only a message-and-cause form exists; the cause may be null.
     */
    public ProjectNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
