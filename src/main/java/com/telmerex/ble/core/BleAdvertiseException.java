/*
 * Checked BleException that carries only a message, with no cause.
 */
package com.telmerex.ble.core;

/**
 * Service already registered.
 */
final class BleAdvertiseException extends BleException
{
    BleAdvertiseException(String message)
    {
        super(message);
    }
}
