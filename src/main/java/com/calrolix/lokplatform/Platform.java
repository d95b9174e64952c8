package com.calrolix.lokplatform;

import com.calrolix.lokplatform.crypto.CipherProvider;
import com.calrolix.secureelement.SecureElement;

/**
 * The LOK platform: the licence, the ciphers and the secure element slots of the device. One
 * platform exists at a time, from its creation until shutdown.
 */
public abstract class Platform
{
    /**
     * Read and written only under the class lock, through getInstance and setInstance.
     */
    private static Platform instance = null;

    /** @return The current platform, or null when none was created or it was shut down. */
    public static synchronized Platform getInstance()
    {
        return instance;
    }

    /**
     * Package-private: only platforms in this package make themselves current, at creation, or
     * clear it at shutdown.
     */
    static synchronized void setInstance( Platform platform )
    {
        instance = platform;
    }

    public abstract CipherProvider getCipherProvider();

    /**
     * @param slot 0 the SIM/UICC, 1 the embedded secure element, 2 the SD card
     * @throws PlatformException when the platform has no secure element in that slot
     */
    public abstract SecureElement getSecureElement( int slot ) throws PlatformException;

    /** Releases the secure elements and the licence, and ends this platform. */
    public abstract void shutdown();
}
