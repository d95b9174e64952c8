package com.calrolix.lokplatform.license;

/** The licence is invalid, expired or in the wrong state. */
public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked. create catches it to refuse the platform, and shutdown ignores it.
     */
    public LicenseException( String message )
    {
        super( message );
    }
}
