package com.calrolix.lokplatform;

/** A failure of the platform; the name the SDK engine catches. */
public class PlatformException extends LokPlatformException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked like its parent, though getSecureElement still declares it.
     */
    public PlatformException( String message )
    {
        super( message );
    }
}
