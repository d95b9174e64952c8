package com.telmerex.ble.cryptolib.lib;

/**
 * Working state of one CMAC computation: the last, possibly partial, block and the two subkeys.
 */
final class CmacState {
    byte[] buffer = new byte[16];
    /**
     * Number of valid bytes in buffer, from 0 to 16.
     */
    int bufferLen = 0;
    byte[] subkey1 = new byte[16];
    byte[] subkey2 = new byte[16];
}
