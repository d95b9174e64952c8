/*
 * Drives the door-unlock screens end to end under Robolectric against a local WalletServer. setUp
 * registers the phone with the SDK, confirming with the code from its last SMS, marks a PIN as
 * set, and synchronises until the room key is provisioned and deployed. It then restarts
 * LoginActivity to reach HomeActivity. Each test taps Unlock, waits for the room's GATT service on
 * the phone, and lets a DoorLock approach and unlock over that server. The card manager and the
 * activity counter are static, so tearDown resets them and stops the server before the next test.
 */
package com.obrador.kaba_key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.PropertyKeys;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.obrador.kaba_key.utilities.DataStore;
import com.obrador.kaba_key.utilities.KabaCardManager;
import com.telmerex.bleplugin.PhoneBluetooth;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.DoorLock;
import standin.WalletServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    static final String NUMBER = "4915112345678";

    final Context context = RuntimeEnvironment.getApplication();
    WalletServer server;
    WalletServer.RoomKey room;
    ActivityController<HomeActivity> homeController;
    HomeActivity home;
    ActivityController<UnlockDoorActivity> unlockController;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
        System.setProperty("kaba.server.url", server.url());
        room = server.addRoomKey(NUMBER, "room-101", 1, "101", "2099-01-01 12:00");

        // a registered user with a PIN and the room's key synchronised, as the app's token screen leaves it
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        // Registration waits until the push registration id is no longer empty.
        waitFor(() -> !first.get().gcmManager.getRegistrationId().isEmpty());
        IDConnectManager sdk = KabaCardManager.getCardManager();
        // A one-element array lets the anonymous listener hand its result back to this method.
        final String[] result = new String[1];
        RegistrationListener listener = new RegistrationListener() {
            public void success(boolean alreadyRegistered, String walletInstanceId) {
                result[0] = "ok";
            }

            public void fail(int code, String description) {
                result[0] = "fail " + code;
            }
        };
        sdk.registerWallet(listener, Collections.singletonList(new Property(PropertyKeys.PHONE_NUMBER.getName(), NUMBER)),
                NUMBER, ConfirmationMethod.SMS);
        // Waits only for some result; the outcome of this first step is not asserted.
        waitFor(() -> result[0] != null);
        String sms = server.lastSms(NUMBER);
        result[0] = null;
        // The code is the six characters after "token: ", which is 7 characters long: for "...
        // token: 123456" the substring runs from its index + 7 to + 13 and gives "123456".
        sdk.completeRegistration(listener, sms.substring(sms.indexOf("token: ") + 7, sms.indexOf("token: ") + 13));
        waitFor(() -> result[0] != null);
        assertEquals("ok", result[0]);
        sdk.getPersistentStore().saveUserRegistered(true);
        DataStore.setPINSet(context);
        sdk.synchronize();
        // Waits for both the server-side provisioning and exactly one deployed key.
        waitFor(() -> room.isProvisioned() && KabaCardManager.getDeployedKeys(false).size() == 1);

        first.pause().stop().destroy();

        // the app starts again and goes to Home; the SDK keeps the screen that created it, which closes
        ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class).setup();
        // Home is built from the intent that the second LoginActivity started.
        homeController = Robolectric.buildActivity(HomeActivity.class, shadowOf(second.get()).getNextStartedActivity()).setup();
        second.pause().stop().destroy();
        home = homeController.get();
    }

    @After
    public void tearDown() throws Exception {
        // paused screens stop their timers, which would otherwise run into the next test
        if (unlockController != null) {
            unlockController.pause();
        }
        // unlock() already pauses Home, so it is paused here only if it is still resumed; mResumed
        // is private to Activity and read by reflection.
        if (ReflectionHelpers.<Boolean>getField(home, "mResumed")) {
            homeController.pause();
        }
        // The card manager and the static activity count outlive the test, so both are reset for
        // the next one.
        KabaCardManager.finalise();
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "activeActivityCount", 0);
        server.stop();
    }

    /** Runs the main looper until the condition holds (the SDK works on its own threads too). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15-second limit; each round runs the main-looper tasks that are due and sleeps 20 ms so
        // the SDK's threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps the button with this text. */
    static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Every Button whose text matches is clicked, and matching views that are not buttons are
        // ignored.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
    }

    /** The GATT service of the room key's BLE project. */
    UUID service() {
        // The most significant half is the first four key bytes, read big-endian, shifted into the
        // top 32 bits and ORed with 0x11000. For example, key bytes 12 34 56 78 give
        // 0x12345678_00011000, a UUID that starts 12345678-0001-1000.
        return new UUID(0x000000000001_1000L | (long) ByteBuffer.wrap(room.fileKey).getInt() << 32, 0x8000E83935499F35L);
    }

    /** Taps Unlock on Home and opens the screen it starts. */
    UnlockDoorActivity unlock() throws Exception {
        tap(home, R.string.unlock);
        Intent next = shadowOf(home).getNextStartedActivity();
        homeController.pause();
        assertEquals(UnlockDoorActivity.class.getName(), next.getComponent().getClassName());
        unlockController = Robolectric.buildActivity(UnlockDoorActivity.class, next).setup();
        UnlockDoorActivity unlock = unlockController.get();
        // The countdown starts at 10.
        assertEquals("10 " + home.getString(R.string.time_remaining),
                ((TextView) unlock.findViewById(R.id.text_seconds_remaining)).getText().toString());
        // The key is usable by a lock only once the room's service is on the phone's GATT server.
        waitFor(() -> PhoneBluetooth.gattServer().getService(service()) != null);
        PhoneBluetooth.confirmServices();
        return unlock;
    }

    @Test
    public void grantedShowsDoorUnlockedForThreeSeconds() throws Exception {
        UnlockDoorActivity unlock = unlock();
        DoorLock lock = new DoorLock(room.fileKey, room.keyRO);
        // With the room's own key pair the lock connects and reads the room file, which is
        // room.data cut to fileSize.
        assertTrue(lock.approach(PhoneBluetooth.gattServer()));
        assertArrayEquals(Arrays.copyOf(room.data, room.fileSize), lock.getFile());
        assertTrue(lock.unlock(5000));
        assertArrayEquals(new byte[] {0x00, 0x01, 0x01}, lock.getAppMessage());
        // The granted answer makes the unlock screen start DoorUnlockedActivity.
        waitFor(() -> shadowOf(unlock).peekNextStartedActivity() != null);
        Intent next = shadowOf(unlock).getNextStartedActivity();
        assertEquals(DoorUnlockedActivity.class.getName(), next.getComponent().getClassName());
        DoorUnlockedActivity unlocked = Robolectric.buildActivity(DoorUnlockedActivity.class, next).setup().get();
        // Still open after 2900 ms of looper time, and finishing at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(unlocked.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(unlocked.isFinishing());
    }

    @Test
    public void errorCodeShowsAccessNotGrantedOnHome() throws Exception {
        UnlockDoorActivity unlock = unlock();
        DoorLock lock = new DoorLock(room.fileKey, room.keyRO);
        // The lock answers 0x05 instead of its default answer, so access is refused.
        lock.setAnswer(0x05);
        assertTrue(lock.approach(PhoneBluetooth.gattServer()));
        assertTrue(lock.unlock(5000));
        waitFor(unlock::isFinishing);
        // The room service is withdrawn once the unlock screen finishes.
        waitFor(() -> PhoneBluetooth.gattServer().getService(service()) == null);
        // The refusal dialog appears on Home once it is resumed, and no DoorUnlockedActivity is
        // started.
        homeController.resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.activity_access_not_granted_title), shadowOf(dialog).getTitle());
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }

    @Test
    public void lockWithAnotherRoomsKeysOpensNothing() throws Exception {
        UnlockDoorActivity unlock = unlock();
        WalletServer.RoomKey other = server.addRoomKey("4915100000000", "room-102", 1, "102", "2099-01-01 12:00");
        // The right file key with another room's read key: the lock cannot read the room file and
        // stops with status 0x80.
        DoorLock lock = new DoorLock(room.fileKey, other.keyRO);
        assertFalse(lock.approach(PhoneBluetooth.gattServer()));
        assertEquals(0x80, lock.getStatus());
        // A failed approach leaves the phone as it was: no new screen, no dialog, and the unlock
        // screen still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(unlock).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void cancelOrTenSecondsWithoutAnswerDeactivateTheKey() throws Exception {
        UnlockDoorActivity unlock = unlock();
        // Cancel finishes the screen at once, and the service goes away.
        tap(unlock, R.string.generic_cancel);
        assertTrue(unlock.isFinishing());
        waitFor(() -> PhoneBluetooth.gattServer().getService(service()) == null);

        // unlock() taps on Home, so Home must be resumed again first.
        homeController.resume();
        unlock = unlock();
        long start = System.currentTimeMillis();
        waitFor(unlock::isFinishing);
        // Without a lock, the 10-second countdown ends the screen: more than 8000 ms of real time
        // must pass, within waitFor's 15-second limit.
        assertTrue(System.currentTimeMillis() - start > 8000);
        waitFor(() -> PhoneBluetooth.gattServer().getService(service()) == null);
    }
}
