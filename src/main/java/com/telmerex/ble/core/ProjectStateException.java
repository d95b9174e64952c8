package com.telmerex.ble.core;

/**
 * The project is in a state that does not allow the call.
 */
public final class ProjectStateException extends BleLibException
{
    /**
     * Only a message-and-cause form exists; the cause may be null.
     */
    public ProjectStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
