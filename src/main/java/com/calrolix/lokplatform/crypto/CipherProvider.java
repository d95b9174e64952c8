package com.calrolix.lokplatform.crypto;

/** Creates the ciphers of the platform. */
public interface CipherProvider
{
    /**
     * Throws CryptoException when no cipher can be made with the given key.
     */
    DesCipher createCipher( byte[] key ) throws CryptoException;
}
