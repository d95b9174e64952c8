package com.calrolix.lokplatform.crypto;

/** A cipher could not be created or failed to process the data. */
public class CryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked: callers of createCipher must handle it or declare it.
     */
    public CryptoException( String message )
    {
        super( message );
    }
}
