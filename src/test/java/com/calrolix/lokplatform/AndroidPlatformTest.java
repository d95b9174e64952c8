/*
 * Checks three things: AndroidPlatform.create registers the single Platform instance; shutdown
 * clears it so the same licence is accepted again; a malformed licence yields no platform.
 */
package com.calrolix.lokplatform;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {

    /** The licence WalletSyncManager creates its platform with. */
    private static final String LICENCE =
            "96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void shutdown() {
        // Only a platform that was created is shut down, leaving the next test free to create its
        // own.
        if (Platform.getInstance() != null) {
            Platform.getInstance().shutdown();
        }
    }

    @Test
    public void sdkLicenceIsAcceptedAgainAfterShutdown() {
        Platform platform = AndroidPlatform.create(LICENCE, null, context);
        assertNotNull(platform);
        assertSame(platform, Platform.getInstance());
        platform.shutdown();
        assertNull(Platform.getInstance());
        assertNotNull(AndroidPlatform.create(LICENCE, null, context));
    }

    @Test
    public void malformedLicenceCreatesNoPlatform() {
        // Dropping the first two characters makes the licence malformed, and no instance is
        // registered either.
        assertNull(AndroidPlatform.create(LICENCE.substring(2), null, context));
        assertNull(Platform.getInstance());
    }
}
