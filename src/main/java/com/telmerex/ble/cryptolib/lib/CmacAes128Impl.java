package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * CmacAes128Impl specify the implementation of Cmac Aes Algorithm.
 * This spi is used from the provider.
 */
public final class CmacAes128Impl extends MacSpi {

    private Cipher cipher;
    private CmacState state;
    private byte[] checksum;
    private byte[] initVector;

    public CmacAes128Impl() {
        super();
        cipher = null;
        state = null;
        checksum = null;
    }

    /* Reset checksum to the init vector and clear the buffer */
    @Override
    protected final void engineReset() {
        checksum = initVector.clone();
        // Throws NullPointerException if reset is called before engineInit, since the init vector
        // and state are only set there.
        state.buffer = CryptoLib.filledBytes(16, (byte) 0);
        state.bufferLen = 0;
    }

    /* Update processing one byte at time*/
    @Override
    protected final void engineUpdate(byte input) {
        byte[] data = {input};

        processInput(data, 1);
    }

    /* Update data processing */
    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        // The second and third parameters are used as start offset and length respectively: bytes
        // from offset up to offset + len are copied.
        byte[] data = Arrays.copyOfRange(input, offset, offset + len);

        processInput(data, len);
    }

    /* Doing the final and reset the engine cmac */
    @Override
    protected final byte[] engineDoFinal() {
        if (checksum == null) {
            throw new IllegalStateException("CMAC not initialized");
        }

        // An exactly full last block uses subkey1; a partial or empty block is padded with 0x80
        // and uses subkey2, so an empty message gives 0x80 followed by zeros, xored with subkey2.
        if (state.bufferLen == 16) {
            // the last message block is complete
            checksum = CryptoLib.xorBlocks(checksum, state.buffer);
            checksum = CryptoLib.xorBlocks(checksum, state.subkey1);
        } else {
            int i;
            // the last message block is partial
            for (i = 0; i < state.bufferLen; i++) {
                checksum[i] ^= state.buffer[i];
            }
            // After the loop i equals bufferLen, so the pad byte lands right after the data;
            // bufferLen is below 16 here.
            checksum[i] ^= 0x80;
            checksum = CryptoLib.xorBlocks(checksum, state.subkey2);
        }
        try {
            checksum = cipher.doFinal(checksum);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked cipher errors give an all-zero block in place of an exception.
            checksum = CryptoLib.filledBytes(16, (byte) 0);
        }
        // Mac.doFinal then calls engineReset, so the next message starts from the init vector again.
        state.bufferLen = 0;
        return checksum;
    }

    /* Return Mac Length */
    @Override
    protected final int engineGetMacLength() {
        return 16;
    }

    /* Cmac init */
    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        int msb;

        state = new CmacState();

        /* IV from the given parameters, otherwise all zero */
        if (params != null) {
            // Any non-null spec must be an IvParameterSpec, otherwise a ClassCastException is
            // thrown; its IV becomes the starting chaining value.
            checksum = ((IvParameterSpec) params).getIV();
        } else {
            checksum = CryptoLib.filledBytes(16, (byte) 0);
        }
        initVector = checksum.clone();
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmParameterException();
        }
        cipher.init(Cipher.ENCRYPT_MODE, key);

        state.bufferLen = 0;

        /* Subkey encryption */
        Arrays.fill(state.subkey1, (byte) 0);
        try {
            // Subkey derivation starts from the AES encryption of an all-zero block under the key.
            state.subkey1 = cipher.doFinal(state.subkey1);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            state.subkey1 = CryptoLib.filledBytes(16, (byte) 0);
        }
        // The top bit is captured before shifting because it decides whether the constant 0x87 is
        // folded in.
        msb = state.subkey1[0] & 0x80;

        /* Subkey creation */
        for (int i = 0; i < 15; i++) {
            state.subkey1[i] <<= 1;
            if ((state.subkey1[i + 1] & 0x80) == 128) {
                state.subkey1[i] |= 0x01;
            }
        }
        state.subkey1[15] <<= 1;

        if (msb > 0) {
            state.subkey1[15] ^= 0x87;
        }

        /* Second subkey creation */
        state.subkey2 = Arrays.copyOf(state.subkey1, state.subkey1.length);
        // subkey2 is derived from subkey1 by the same doubling step, so this must run after
        // subkey1 is final.
        msb = state.subkey2[0] & 0x80;
        for (int i = 0; i < 15; i++) {
            state.subkey2[i] <<= 1;
            if ((state.subkey2[i + 1] & 0x80) == 128) {
                state.subkey2[i] |= 0x01;
            }
        }
        state.subkey2[15] <<= 1;

        if (msb > 0) {
            state.subkey2[15] ^= 0x87;
        }
    }

    /* Update processing (private method); the last block stays buffered for the final step */
    private void processInput(byte[] in, int inLength) {
        int inOfs = 0;

        int spaceLeft;

        // The strict comparison keeps a full final block buffered, so engineDoFinal can still
        // choose the subkey1 path; with 16 bytes buffered and 1 new byte, one block is encrypted
        // and 1 byte stays.
        while (state.bufferLen + inLength > inOfs + 16) {

            spaceLeft = 16 - state.bufferLen;
            // spaceLeft bytes fill the buffer to exactly 16 before it is chained into checksum.
            System.arraycopy(in, inOfs, state.buffer, state.bufferLen, spaceLeft);
            inOfs += spaceLeft;
            state.bufferLen = 0;

            checksum = CryptoLib.xorBlocks(checksum, state.buffer);
            try {
                checksum = cipher.doFinal(checksum);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                checksum = CryptoLib.filledBytes(16, (byte) 0);
            }
        }
        // Whatever remains, at most 16 bytes in total, stays in the buffer for later updates or
        // the final step.
        System.arraycopy(in, inOfs, state.buffer, state.bufferLen, inLength - inOfs);
        state.bufferLen += (inLength - inOfs);
    }
}
