package com.calrolix.lokplatform.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher that uses DES or 3DES in "CBC" mode without padding.
 */
public final class DesCipher
{
	private Cipher cipher;
	private Key key;
	private String algorithm;
    private boolean useIv;
    /** Key length in bytes: 8 for DES, 24 for 3DES. **/
    private int keySize;

    public DesCipher()
    {
    }
    
    /**
     * Initialise the DES Cipher.
     */
    public DesCipher(byte dummy) throws CryptoException
    {
    	this();
        cipher = null;
        key = null;
        algorithm = null;
        useIv = true;
        keySize = 0;   // Initialise the key size to invalid
        try
        {
            // Only single DES is configured, so setKey always takes the 8-byte branch.
            keySize = 8;
            algorithm = "DES";
            cipher = Cipher.getInstance( "DES/CBC/NoPadding" );
        }
        catch( Exception e )
        {
            throw new CryptoException("Crypto engine: " + e.getMessage());    	
        }
    }
    
	/** Sets the key used by this cipher. */
    public void setKey( byte[] newKey ) throws CryptoException
    {
        byte[] keyBytes;

        // algorithm is null after the no-argument constructor, so setKey needs the byte
        // constructor to have run first.
        if( algorithm.equals("RSA") )
        {
            throw new CryptoException("RSA cipher requires a public key modulus and exponent.");
        }

        // A 3DES key is built from 16 bytes of newKey: bytes 0-15 fill 0-15 and bytes 0-7 repeat
        // into 16-23, so K1 K2 becomes K1 K2 K1.
        if(24 == keySize)
        {
            // If this is a 3DES key then set first to the key itself, then the first
            // part of the key.
            keyBytes = new byte[24];
            System.arraycopy(newKey, 0, keyBytes, 0, 16);
            System.arraycopy(newKey, 0, keyBytes, 16, 8);
        }
        else
        {
            // Only the first 8 bytes of newKey are used. A shorter array makes arraycopy throw.
            keyBytes = new byte[8];
            System.arraycopy(newKey, 0, keyBytes, 0, 8);
        }   

        // Set the key payload byte array.
        key = new SecretKeySpec( keyBytes, algorithm );
    }

    public byte[] decrypt( byte[] initVector, byte[] data, int size) throws CryptoException
    {
       	try
    	{    		
    		if( useIv )
    		{
    			if(initVector == null)
    			{
    				// A null IV becomes eight zero bytes, one DES block.
    				initVector = new byte[8];
    			}

    			IvParameterSpec ivSpec = new IvParameterSpec( initVector );
    	        // The cipher is re-initialised on every call, so one call's chaining state never
    	        // carries into the next.
    	        cipher.init( Cipher.DECRYPT_MODE, key, ivSpec );
    		}
    		else
    		{
    			cipher.init( Cipher.DECRYPT_MODE, key );
    		}
    		// With NoPadding, size must be a multiple of 8 or IllegalBlockSizeException is raised.
    		// Only the first size bytes of data are decrypted, and the output has that length.
    		return cipher.doFinal( data, 0, size );
    	}
        catch( InvalidKeyException e )
        {
        	throw new CryptoException( "Invalid key specified for the algorithm." );
        }
        catch( InvalidAlgorithmParameterException e )
        {
        	throw new CryptoException( "Invalid algorithm." );
        }
        catch( IllegalBlockSizeException e )
        {
        	throw new CryptoException( "Invalid bock size for the algorithm." );
        }
        catch( BadPaddingException e )
        {
        	throw new CryptoException( "Invalid padding for the algorithm." );
        }
    }
}
