package com.telmerex.ble.cryptolib.lib;

import java.security.Provider;

/**
 * Provider of the AES-128 CMAC ("CmacAes128", {@link CmacAes128Impl}) used by CryptoLib.
 */
public final class CmacProvider extends Provider {

    public CmacProvider() {
        super("CmacProvider", 1.0, "AES-128 CMAC");
        // The key must be "Mac." plus the algorithm name for Mac.getInstance to find the class.
        put("Mac.CmacAes128", CmacAes128Impl.class.getName());
    }
}
