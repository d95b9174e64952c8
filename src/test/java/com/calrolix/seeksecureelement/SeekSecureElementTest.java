/*
 * Opens the SIM applet at index 0 through a newly created platform and exchanges a command APDU
 * with it. Then checks that a different AID cannot be opened.
 */
package com.calrolix.seeksecureelement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekSecureElementTest {

    private static final String LICENCE =
            "96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098";

    @Test
    public void simAppletExchangesApdus() {
        Platform platform = AndroidPlatform.create(LICENCE, null, RuntimeEnvironment.getApplication());
        try {
            SecureElement sim = platform.getSecureElement(0);
            assertEquals(0, sim.getType());
            sim.open("a000000003000000");
            // The select answer and the exchange below both carry only the status bytes 90 00,
            // with no data.
            assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, sim.getSelectResponse("a000000003000000"));
            // The AID is given in upper case here and in lower case above, so both forms must
            // reach the same applet.
            byte[] response = sim.exchange("A000000003000000", ByteArray.hexStrToBytes("80CA9F7F00"));
            assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, response);
            assertThrows(SeConnectionException.class, () -> sim.open("A0000000041010"));
        } finally {
            // Shutdown in finally frees the single Platform instance even when an assertion fails.
            platform.shutdown();
        }
    }
}
