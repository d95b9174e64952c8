package com.telmerex.ble.cryptolib.lib;

/**
 * Possible algorithms for crypto operations.
 * eAlgo_AES128 for AES128 and eAlgo_AES256 for AES256
 */
public enum AesAlgorithm {
    eAlgo_AES128(0),
    eAlgo_AES256(1);

    private int code;

    private AesAlgorithm(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        // Maps the numeric code to a readable name used in messages.
        switch (code) {
            case 0: {
                return "AES 128";
            }
            case 1: {
                return "AES 256";
            }
            default: {
                return "Unknown Algorithm";
            }
        }
    }

}
