package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;

import com.calrolix.lokplatform.crypto.CipherProvider;
import com.calrolix.lokplatform.crypto.DesCipherFactory;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.license.LicenseException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.seeksecureelement.SeekSecureElement;

import standin.SdCard;

/**
 * The platform on an Android device; the SIM and the embedded secure element are reached through
 * SEEK, the SD card through its stand-in (stubs/standin).
 */
public final class AndroidPlatform extends Platform
{
    private final Context context;
    /**
     * Indexed by slot: 0 the SIM, 1 the embedded secure element, 2 the SD card. Each is created on
     * first use and kept until shutdown.
     */
    private final SecureElement[] secureElements = new SecureElement[3];

    private AndroidPlatform( Context context )
    {
        this.context = context;
    }

    /**
     * Creates the platform and loads its licence.
     *
     * @param license  Hex encoded licence.
     * @param activity The calling activity, or null when a context is given.
     * @param context  The context, or null when an activity is given.
     * @return The platform, or null when the licence is refused.
     */
    public static Platform create( String license, Activity activity, Context context )
    {
        // An activity is itself a context, and it is preferred when both are given.
        AndroidPlatform platform = new AndroidPlatform( ( activity != null ) ? activity : context );
        // The licence is decrypted with the platform's cipher, so the platform is current first.
        setInstance( platform );
        try
        {
            License.init( license );
        }
        catch ( LicenseException e )
        {
            // A refused licence leaves no current platform behind, so getInstance returns null
            // again.
            setInstance( null );
            return null;
        }
        return platform;
    }

    /** @return The activity or context the platform was created with. */
    public Context getContext()
    {
        return context;
    }

    @Override
    public CipherProvider getCipherProvider()
    {
        return DesCipherFactory.getInstance();
    }

    @Override
    public synchronized SecureElement getSecureElement( int slot ) throws PlatformException
    {
        // Only slots 0 to 2 exist. Any other slot, negative ones included, is refused rather than
        // indexing out of range.
        if ( ( slot < 0 ) || ( slot >= secureElements.length ) )
        {
            throw new PlatformException( "No secure element in slot " + slot );
        }
        if ( secureElements[ slot ] == null )
        {
            // Slot 2 is the SD card. Slots 0 and 1 go through SEEK with the slot number passed on
            // as given.
            secureElements[ slot ] = ( slot == 2 ) ? new SdCard() : new SeekSecureElement( context, slot );
        }
        return secureElements[ slot ];
    }

    /**
     * Synchronized with getSecureElement, so a release cannot interleave with the creation of an
     * element.
     */
    @Override
    public synchronized void shutdown()
    {
        for ( int i = 0; i < secureElements.length; i++ )
        {
            if ( secureElements[ i ] != null )
            {
                secureElements[ i ].release();
                // Cleared so that a later getSecureElement creates a fresh element instead of
                // returning a released one.
                secureElements[ i ] = null;
            }
        }
        try
        {
            License.destroy();
        }
        catch ( LicenseException e )
        {
            // destroy only wipes the loaded licence
        }
        // Another platform may have been made current since this one was created. Only this
        // platform's own registration is removed.
        if ( getInstance() == this )
        {
            setInstance( null );
        }
    }
}
