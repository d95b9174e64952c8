package com.telmerex.ble.core;

/**
 * The GATT service of a project could not be created.
 */
final class BleScanException extends Exception
{
    /**
     * Extends Exception, not BleException, so a catch of BleException does not catch it.
     */
    BleScanException(String message)
    {
        super(message);
    }
}
