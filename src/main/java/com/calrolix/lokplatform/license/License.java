package com.calrolix.lokplatform.license;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.crypto.CryptoException;
import com.calrolix.lokplatform.crypto.DesCipher;
import com.calrolix.utilities.ByteArray;

/**
 * Handles License Key for the LOK platform.
 * 
 */
public final class License
{	
    /** License decryption key (placeholder). */
    private static final byte[] cipherKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	/** Test context bytes; not used. */
    private static final byte[] encrypted_test_ctxt = new byte[]{48, 66, 48, 66, 48, 68, 48, 68, 48, 69, 48, 69, 48, 70, 48, 70};

    
    private byte[] features = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    private byte[] payload = null;

    private static License instance = null;
    
	/**
	 * After decryption the payload must hold at least 32 bytes: the expiry at 16-23 and the
	 * feature bytes at 24-31.
	 */
	private License(String key) throws LicenseException
	{
	    byte[] data = ByteArray.hexStrToBytes(key);
		loadLicense( data );
	}
	
    /** Initialises the license.
     * 
     *  @param key
     *          Hex encoded license.
     * 
     *  @throws LicenseException
     */
    public static synchronized License init(String key) throws LicenseException
    { 
	    // Only one license may be loaded, and destroy must run before another init. If the
	    // constructor throws, instance stays null, so init can be called again.
	    if ( instance != null )
	    {
		      throw new LicenseException("The license has already been initialised.");
	    }
		License lic = new License( key );
		instance = lic;
		return instance;
	}
    
    /** Called to destroy the instance of the license.
     * 
     *  Allows the license data to be invalidated in memory before removal.
     * 
     * @throws LicenseException
     */
    public static synchronized void destroy() throws LicenseException 
    {
      /* Overwrite memory buffers to discourage access. */
      if(instance != null)
      {
        // Only features is overwritten. payload is released along with the instance.
        ByteArray.overwriteBuffer(instance.features);
        instance = null;
      }
      instance = null;
    }
    
	/** Decrypts and loads a license key.
     *  
     *   @throws LicenseException */
	private void loadLicense(byte[] encrypted) throws LicenseException 
	{
		try
		{
		    DesCipher cipher = Platform.getInstance().getCipherProvider().createCipher(cipherKey);
            byte[] pvtCtxt = new byte[8];		    
		    payload = cipher.decrypt( pvtCtxt, encrypted, encrypted.length );
	
			// check if the license has expired
	    	long expiry = ByteArray.getLongBE( payload, 16, 8 );
	    	for( int i = 0; i < 8; i++ )
	    	{
	    		// Bytes 24-31 are stored reversed: payload[31] becomes features[0] and payload[24]
	    		// becomes features[7].
	    		features[ 7-i ] = payload[ i + 24 ];
	    	}
		    // expiry is compared with epoch milliseconds. A license whose expiry equals the
		    // current time still loads.
		    if( System.currentTimeMillis() > expiry )
		    {
		    	throw new LicenseException("License expired");
		    }
		    for( int i = 0; i < 8; i++ )
		    {
		    	features[ 7-i ] = payload[ i + 24 ];
		    }
		}
		catch (IllegalStateException e) 
		{
		    // Both causes are reduced to a fixed message, and the original exception is not kept.
		    throw new LicenseException("IllegalStateException");
		}
		catch (CryptoException ce) 
		{
			throw new LicenseException("CipherException");
		}	
	}
	
    /** Checks whether a feature is enabled.
     * 
     * This method is used to determine whether a specified feature is enabled in the license.
     * 
     * @param feature
     *          The feature number to check. Numbering starts at 1, the max number of features
     *          that can be stored is 64.
     * 
     * @return  true if the feature is enabled, otherwise false.
     */
	public static synchronized boolean isFeatureEnabled( int feature ) throws LicenseException
    {
	    boolean result = false;
        // With no license loaded this returns false without checking the range.
        if ( instance != null )
        {
            if ( ( feature > 64 ) || ( feature <= 0 ) )
            {
                throw new LicenseException("Feature numbers allowed: min 1, max 64. " + feature + " is not allowed");
            }
            
            // Feature 1 is bit 0 of features[0]. For example, feature 10 gives byteNum 1 and
            // bitNum 1, so it tests mask 0x02 of features[1].
            int byteNum = ( feature - 1 ) / 8;
            int bitNum = ( feature - 1 ) % 8;
            
            if ( ( instance.features[ byteNum ] & ( 1 << bitNum ) ) != 0 )
            {
                result = true;
            }
        }
        return result;
    }
}
