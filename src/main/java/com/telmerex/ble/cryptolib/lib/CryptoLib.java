package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoLib is the main class of the crypto library.
 * It contains the initialization of the standard java libraries for AES algorithms.
 */
public final class CryptoLib {

    // Static Fields
    private static SecureRandom random = new SecureRandom();
    private static CryptoLogger logger = CryptoLogger.getInstance();

    // Member Fields
    private Cipher cbcCipher = null;
    private Cipher ecbCipher = null;
    private Mac cmac = null;
    private IvParameterSpec iv = null;
    private SecretKeySpec key = null;
    private SecretKeySpec cmacKey = null;

    /**
     * Constructor.
     * It initializes the three standard java Aes algorithms
     * @throws CryptoException
     */
    public CryptoLib() throws CryptoException {
        try {
            this.ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            this.cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The provider is passed directly, so it does not need to be registered with the
            // platform.
            this.cmac = Mac.getInstance("CmacAes128", new CmacProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        } catch (Exception e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        }
        // Logging is turned off for the shared logger whenever an instance is created.
        logger.setEnabled(false);
    }

    /**
     * Initialize the CmacAes algorithm with the given key and iv.
     * @param key the key for processing the Cmac
     * @param iv optional iv for processing the Cmac. If it is not specified the spec will be null.
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    private void initCmac(SecretKeySpec key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.cmac.init(key, iv);
    }

    /**
     * This method check if if the data to be encrypted/decrypted are in modulo with the defined algorithm
     * @param algo specify which algorithm to use
     * @param dataLength the data length
     * @return boolean that indicate success or not
     * @throws CryptoException if something is wrong Exception will be thrown
     */
    private static boolean checkAlgorithm(AesAlgorithm algo, int dataLength) throws CryptoException {
        // Only AES128 input is checked; any other algorithm passes unchanged.
        switch (algo) {
            case eAlgo_AES256:
                throw new CryptoException("Not supported Algorithm");

            case eAlgo_AES128:
                // The low four bits must be zero, so the length is a multiple of 16; for example
                // 32 passes and 20 fails.
                if ((dataLength & 0xF) != 0) {
                    throw new CryptoException("Data is not block aligned");
                }
                // Also rejects a zero length, which passes the alignment check.
                if (dataLength < (128 / 8)) {
                    throw new CryptoException("Be at least as large as the minimum block size");
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Return a byte array with random bytes
     * @param size the quantity of random bytes needed
     * @return the array with random bytes
     * @throws CryptoException if something is wrong Exception will be thrown
     */
    public static byte[] randomBytes(int size) throws CryptoException {
        // Only zero is rejected here; a negative size fails when the array is allocated.
        if (size == 0) {
            throw new CryptoException("Wrong length");
        }
        byte[] block = new byte[size];
        try {
            random.nextBytes(block);

        } catch (Exception e) {
            throw new CryptoException("Error during random generator", e);
        }
        return block;
    }

    /**
     * This method fills a byte array with given value
     * @param len the array length
     * @param fill the value for filling the array
     * @return the byte array with all bytes specified
     */
    public static byte[] filledBytes(int len, byte fill) {
        byte[] block = new byte[len];
        for (int i = 0; i < len; i++) {
            block[i] = fill;
        }
        return block;
    }

    /**
     * This method make the xor between two arrays of byte
     * @param block1 first parameter
     * @param block2 second parameter
     * @return the array of byte result of a xor operation
     */
    public static final byte[] xorBlocks(byte[] block1, byte[] block2) {
        // Mismatched or non-16-byte inputs give an empty array, not an exception, and later AES
        // calls then fail on the 0-byte block.
        if (block1.length != block2.length) {
            block1 = new byte[0];
        } else if (block1.length != 16) {
            block1 = new byte[0];
        } else {
            // block1 is changed in place and returned, so callers passing a shared array see it
            // modified.
            block1[0] ^= block2[0];
            block1[1] ^= block2[1];
            block1[2] ^= block2[2];
            block1[3] ^= block2[3];
            block1[4] ^= block2[4];
            block1[5] ^= block2[5];
            block1[6] ^= block2[6];
            block1[7] ^= block2[7];
            block1[8] ^= block2[8];
            block1[9] ^= block2[9];
            block1[10] ^= block2[10];
            block1[11] ^= block2[11];
            block1[12] ^= block2[12];
            block1[13] ^= block2[13];
            block1[14] ^= block2[14];
            block1[15] ^= block2[15];
        }
        return block1;
    }

    /**
     * Encrypt operation.
	 * It encrypt the given byte array with the existing key defined with setKey.
     * @param data the data to encrypt
     * @return the data encrypted
     * @throws CryptoException in case of error exception will be thrown
     */
    public final byte[] encryptEcb(byte[] data) throws CryptoException {
        if (this.key == null) {
            throw new CryptoException("No such key");
        }
        if (this.ecbCipher == null) {
            throw new CryptoException("ECB Algorithm not ready");
        }

        try {
            checkAlgorithm(AesAlgorithm.eAlgo_AES128, data.length);
            // The cipher is re-initialised on every call, so one instance can serve encryption and
            // decryption in turn.
            this.ecbCipher.init(Cipher.ENCRYPT_MODE, this.key);
            byte[] encrypted = this.ecbCipher.doFinal(data);

            return encrypted;
        } catch (InvalidKeyException ex) {
            throw new CryptoException("Invalid key", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new CryptoException("Wrong Block size", ex);
        } catch (BadPaddingException ex) {
            throw new CryptoException("Wrong or missing padding", ex);
        } catch (IllegalStateException ex) {
            throw new CryptoException("Wrong state, not initialized for encryption or decryption", ex);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Decrypt operation.
     * It decrypt the given byte array with existing key defined with setKey.
     * @param data the data to decrypt
     * @param initVector the iv which has been used to encrypt the data
     * @return the data decrypted
     * @throws CryptoException in case of error exception will be thrown
     */
    public final byte[] decryptCbc(byte[] data, byte[] initVector) throws CryptoException {
        if (this.key == null) {
            throw new CryptoException("No such key");
        }
        if (this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }
        try {
            checkAlgorithm(AesAlgorithm.eAlgo_AES128, data.length);

            this.cbcCipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(initVector));
            byte[] decrypted = this.cbcCipher.doFinal(data);

            return decrypted;
        } catch (InvalidKeyException ex) {
            throw new CryptoException("Invalid key", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CryptoException("Wrong IV", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new CryptoException("Wrong block size", ex);
        } catch (BadPaddingException ex) {
            throw new CryptoException("Wrong or missing padding", ex);
        } catch (Exception e) {
            throw new CryptoException("Crypt Lib Error", e);
        }
    }

    /**
     * Ecnrypt operation.
     * It encrypt the given byte array with the existing key defined with setKey.
     * @param data the data to encrypt
     * @param iv the iv to use for encrypting the data
     * @return the data encrypted
     * @throws CryptoException in case of error exception will be thrown
     */
    public final byte[] encryptCbc(byte[] data, byte[] iv) throws CryptoException {
        if (this.key == null) {
            throw new CryptoException("No such key");
        }
        if (this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }
        // Unlike decryptCbc there is no catch-all here, so other runtime exceptions from the
        // cipher reach the caller unwrapped.
        try {
            checkAlgorithm(AesAlgorithm.eAlgo_AES128, data.length);

            this.cbcCipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
            byte[] encrypted = this.cbcCipher.doFinal(data);

            return encrypted;
        } catch (InvalidKeyException ex) {
            throw new CryptoException("Invalid key", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CryptoException("Wrong IV", ex);
        } catch (IllegalBlockSizeException ex) {
            throw new CryptoException("Wrong Block size", ex);
        } catch (BadPaddingException ex) {
            throw new CryptoException("Wrong or missing padding", ex);
        }
    }

    /**
     * Set the key for the conversion methods encrypt/decrypt.
     * @param key the key to set
     * @throws CryptoException in case of error exception will be thrown
     */
    public final void setKey(byte[] key) throws CryptoException {
        // Accepts 16-byte keys only, matching AES128.
        if (key.length != 16) {
            throw new CryptoException("Wrong key length");
        }
        try {
            this.key = new SecretKeySpec(key, "AES");
        } catch (IllegalArgumentException ex) {
            throw new CryptoException("Wrong key", ex);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Initialize the CMAC engine.
     * @param key the the key to generate the mac
     * @param iv the iv that has to be used for calculating the Cmac
     * @throws CryptoException in case of error exception will be thrown
     */
    public final void cmacInit(byte[] key, byte[] iv) throws CryptoException {
        if (this.cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        if (key.length != 16) {
            throw new CryptoException("Wrong key length");
        }

        try {
            this.cmacKey = new SecretKeySpec(key, "AES");
            // A null iv makes the engine start from an all-zero chaining value.
            if (iv == null) {
                this.iv = null;
            } else {
                this.iv = new IvParameterSpec(iv);
            }
            // Every init discards any partially processed message and derives fresh subkeys.
            initCmac(this.cmacKey, this.iv);
        } catch (IllegalArgumentException ex) {
            throw new CryptoException("Wrong key", ex);
        } catch (InvalidKeyException ex) {
            throw new CryptoException("Wrong key", ex);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * It calls the update method of CMAC algorithm with the given length and data
     * @param data is the input data for generate the Cmac
     * @param len is the length of input data
     * @throws CryptoException in case of error exception will be thrown
     */
    public final void cmacUpdate(byte[] data, int len) throws CryptoException {
        if (this.cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            // Only the first len bytes are copied, so data may be longer than len; a negative len
            // fails at allocation and is wrapped.
            byte[] arrayData = new byte[len];
            if (len > 0) {
                System.arraycopy(data, 0, arrayData, 0, len);
            }
            this.cmac.update(arrayData);
        } catch (Exception e) {
            logger.logInfo("Test:" + e.getMessage());
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Cmac initialization and update operation
     * @param data is the input data for generate the Cmac
     * @param len is the length of input data
     * @param iv is the iv which needed from Cmac algorithm
     * @throws CryptoException in case of error exception will be thrown
     */
    public final void cmacInitAndUpdate(byte[] data, int len, byte[] iv) throws CryptoException {
        if (this.cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            // Reuses the key from the last cmacInit; before any cmacInit, cmacKey is null and init
            // fails, wrapped as a CryptoException.
            initCmac(this.cmacKey, new IvParameterSpec(iv));
            cmacUpdate(data, len);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * The final of CMAC operation
     * @return the CMAC
     * @throws CryptoException in case of error exception will be thrown
     */
    public final byte[] cmacDoFinal() throws CryptoException {
        if (this.cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            // Mac.doFinal also resets the engine, so a new message can follow without another
            // init.
            byte[] mac = this.cmac.doFinal();
            return mac;
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }
}
