package com.calrolix.lokplatform.crypto;

/**
 * Provides DesCipher objects.
 */
public final class DesCipherFactory implements CipherProvider
{
    private static DesCipherFactory instance = null;
    
    /**
     * Gets the global default instance of DesCipherFactory.
     * 
     * @return The global instance of DesCipherFactory.
     */
    public static CipherProvider getInstance()
    {
        // Created on first call. The factory holds no state, so any instance serves.
        if ( ( instance == null ) )
        {
            instance = new DesCipherFactory();
        }
        return instance;
    }
    
    /** Creates a DES cipher in CBC mode initialised with the given key. */
    @Override
    public DesCipher createCipher( byte[] key ) throws CryptoException
    {
        // The byte argument only picks the DES constructor. The key must hold at least 8 bytes.
        DesCipher cipher = new DesCipher( (byte) 0 );
        cipher.setKey( key );
        return cipher;
    }
}
