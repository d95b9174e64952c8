package com.telmerex.ble.core;

/**
 * Failure of the GATT server; carries the ATT error code sent to the central.
 */
final class BleGattException extends BleException
{
    /**
     * Default for the message and cause constructors, which name no specific ATT error.
     */
    private BleTypes.AttError attError = BleTypes.AttError.AttErrorUnlikelyError;

    BleGattException(String message)
    {
        super(message);
    }

    BleGattException(Throwable cause)
    {
        super(cause);
    }

    BleGattException(BleTypes.AttError attError)
    {
        // The message is the error's text form.
        super(attError.toString());
        this.attError = attError;
    }

    public final BleTypes.AttError getAttError()
    {
        return attError;
    }
}
