/*
 * Decrypts a fixed CBC vector with a DES key and checks the plain text, then checks that bad input
 * raises CryptoException.
 */
package com.calrolix.lokplatform.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.calrolix.utilities.ByteArray;

import org.junit.Test;

public class DesCipherTest {

    /** The CBC example of FIPS 81. */
    @Test
    public void decryptsKnownCbcVector() throws CryptoException {
        DesCipher cipher = DesCipherFactory.getInstance().createCipher(ByteArray.hexStrToBytes("0123456789ABCDEF"));
        byte[] data = ByteArray.hexStrToBytes("E5C7CDDE872BF27C43E934008C389C0F683788499A7C05F6");
        byte[] plain = cipher.decrypt(ByteArray.hexStrToBytes("1234567890ABCDEF"), data, data.length);
        assertArrayEquals("Now is the time for all ".getBytes(), plain);
        // A null IV together with a length of 20, which is not a multiple of the 8-byte block,
        // must fail.
        assertThrows(CryptoException.class, () -> cipher.decrypt(null, data, 20));
    }
}
