/*
 * Checks CryptoLib's AES-CMAC and AES ECB/CBC against published vectors, all under one 128-bit
 * KEY, with prefixes of the 64-byte PLAIN as CMAC inputs. The cmac helper runs the init, update,
 * doFinal sequence the library needs. Further cases show that a zero chaining vector gives plain
 * CMAC and that a vector set at init persists across doFinal. One test builds the logger singleton
 * on a thread without a Looper.
 */
package com.telmerex.ble.cryptolib.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.util.Arrays;

/** Known-answer vectors: RFC 4493 (AES-CMAC) and NIST SP 800-38A F.1.1, F.2.1, F.2.2. */
@RunWith(RobolectricTestRunner.class)
public class CryptoLibTest {
    private static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    private static final byte[] PLAIN = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

    private static byte[] hex(String s) {
        // Prefixing 01 keeps leading zero bytes that BigInteger would drop and keeps the value
        // positive; the copy strips that marker. For "000102" the number 0x01000102 yields bytes
        // 01 00 01 02, returned as 00 01 02.
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static byte[] cmac(CryptoLib lib, int length) throws CryptoException {
        // A null chaining vector gives the standard CMAC that the vectors expect.
        lib.cmacInit(KEY, null);
        // The length is taken from the start of PLAIN: the cases use 0, 16, 40 and 64 bytes.
        lib.cmacUpdate(PLAIN, length);
        return lib.cmacDoFinal();
    }

    @Test
    public void aesCmacRfc4493() throws Exception {
        CryptoLib lib = new CryptoLib();
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), cmac(lib, 0));
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), cmac(lib, 16));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), cmac(lib, 40));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), cmac(lib, 64));
        // a zero chaining vector is the standard CMAC
        lib.cmacInitAndUpdate(PLAIN, 40, new byte[16]);
        // cmacInitAndUpdate receives no key, yet matches the keyed result, so it reuses the key
        // from the last cmacInit.
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), lib.cmacDoFinal());
        // a chaining vector stays in force for the next message after doFinal
        lib.cmacInit(KEY, hex("000102030405060708090a0b0c0d0e0f"));
        lib.cmacUpdate(PLAIN, 40);
        byte[] chained = lib.cmacDoFinal();
        // No cmacInit comes between the two runs. The equal outputs show that doFinal clears the
        // message but keeps the key and vector.
        lib.cmacUpdate(PLAIN, 40);
        assertArrayEquals(chained, lib.cmacDoFinal());
    }

    @Test
    public void loggerStartsOnAThreadWithoutLooper() throws Exception {
        ReflectionHelpers.setStaticField(CryptoLogger.class, "instance", null);
        Throwable[] error = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                CryptoLogger.getInstance();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        worker.start();
        worker.join();
        assertNull(error[0]);
    }

    @Test
    public void aesEcbAndCbcSp800_38a() throws Exception {
        CryptoLib lib = new CryptoLib();
        lib.setKey(KEY);
        assertArrayEquals(hex("3ad77bb40d7a3660a89ecaf32466ef97f5d3d58503b9699de785895a96fdbaaf"
                + "43b1cd7f598ece23881b00e3ed0306887b0c785e27e8ad3f8223207104725dd4"), lib.encryptEcb(PLAIN));
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] cbc = hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
                + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7");
        assertArrayEquals(cbc, lib.encryptCbc(PLAIN, iv));
        // Decrypting with the same IV must restore PLAIN exactly.
        assertArrayEquals(PLAIN, lib.decryptCbc(cbc, iv));
    }
}
