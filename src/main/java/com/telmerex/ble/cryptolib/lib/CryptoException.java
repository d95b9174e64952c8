/*
 * Checked exception for CryptoLib failures, built from a message alone or together with its
 * underlying cause.
 */
package com.telmerex.ble.cryptolib.lib;

/**
 * Failure of a CryptoLib operation.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
