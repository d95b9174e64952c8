package com.calrolix.lokplatform;

/** A failure of the LOK platform, such as a secure element slot it does not have. */
public class LokPlatformException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, being a RuntimeException, so callers need not declare or catch it.
     */
    public LokPlatformException( String message )
    {
        super( message );
    }
}
