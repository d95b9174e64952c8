/*
 * Runs the SDK end to end as an app would: created through IDConnectFactory on a Robolectric
 * activity, pointed at a local WalletServer, registered with an SMS code, and synchronised. It
 * then drives the BLE plug-in's key files and GATT projects. Listener callbacks append short
 * strings to events, and the plug-in's messages to reader; both are synchronized lists. await
 * spins the main looper in 100 ms steps until a condition holds. Many waits remove the entry they
 * wait for, so waiting again for the same string needs a new occurrence. tearDown finalises the
 * SDK when an instance still exists and stops the server.
 */
package com.telmerex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PropertyKeys;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.bleplugin.PhoneBluetooth;
import com.telmerex.bleplugin.SettingsManager;
import com.telmerex.core.store.EncryptedStore;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WalletServer;

/** The SDK as the app builds and uses it, against the wallet-server stand-in and the BLE plugin. */
@RunWith(RobolectricTestRunner.class)
public class WalletSyncManagerTest {

    /**
     * The phone number used for registration, for finding the SMS code and for attaching room keys
     * on the server.
     */
    private static final String NUMBER = "447700900123";
    /** The licence the SDK gives the platform. */
    private static final String LICENCE =
            "96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098";

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** The plugin's messages: type and data. */
    private final List<String> reader = Collections.synchronizedList(new ArrayList<String>());
    private WalletServer server;
    private Activity activity;
    private IDConnectManager manager;

    private final SynchroniseListener syncListener = new SynchroniseListener() {
        public void synchronisationStarted() { events.add("started"); }
        // Failures carry their code, so an await timeout shows which one came in.
        public void synchronisationFailed(int code, String description) { events.add("failed " + code); }
        public void synchronisationComplete() { events.add("complete"); }
        public void cardsUpdated() { events.add("cards"); }
    };
    private final BLEListener bleListener = new BLEListener() {
        public void success() { }
        public void failure(SeConnectionException e) { events.add("ble failed"); }
    };
    private final SeUIListener uiListener = new SeUIListener() {
        public void onReceiveMessageFromReader(int type, byte[] data) {
            reader.add(type + " " + Arrays.toString(data));
        }
    };
    private final RegistrationListener registration = new RegistrationListener() {
        // "registered false" is logged both after registerWallet and after completeRegistration,
        // so register waits for it twice.
        public void success(boolean alreadyRegistered, String id) { events.add("registered " + alreadyRegistered); }
        public void fail(int code, String message) { events.add("registration failed " + code); }
    };
    private final ConnectionListener connection = new ConnectionListener() {
        public void success() { events.add("done"); }
        public void fail(int code, String message) { events.add("not done " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // A started activity is the context the SDK is created on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The server takes the same credentials that create(true) sets on the SDK.
        server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
    }

    @After
    public void tearDown() throws Exception {
        // A test may end with no SDK instance, as when creation is refused, so finalise is only
        // called when one exists.
        if (manager != null && WalletSyncManager.getInstance() != null) {
            manager.finalise();
        }
        server.stop();
    }

    /** Creates the SDK as the app does; the URL only ever reaches it through the store. */
    private IDConnectManager create(boolean credentials) throws Exception {
        // Only the BLE profile is requested; technology discovery later returns just BLE.
        List<ProfileIDs> profiles = new ArrayList<>();
        profiles.add(ProfileIDs.BLE);
        manager = IDConnectFactory.createIDConnectManager(activity, syncListener, "wallet-id", "push-1", PushTypes.GCM,
                profiles, bleListener, uiListener);
        // Without credentials the SDK has no server URL, username or password unless one was saved
        // earlier.
        if (credentials) {
            manager.getPersistentStore().saveServerURL(server.url());
            manager.setUsername("YOUR_USERNAME");
            manager.setPassword("YOUR_PASSWORD");
        }
        return manager;
    }

    /** Runs the main looper, and its delayed tasks, until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // A 20-second limit; a timeout reports both lists.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; sync " + events + ", plugin " + reader);
            }
            // idleFor moves the looper clock forward, so delayed tasks come due; the short sleep
            // gives other threads time to post work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private void awaitEvent(String event) throws Exception {
        // remove returns true only when the entry was present, and consumes it.
        await(() -> events.remove(event));
    }

    private static SecureElement plugin() throws Exception {
        return WalletSyncManager.getInstance().getSecureElement(SeType.BLE, false);
    }

    private static JSONObject pluginCall(String json) throws Exception {
        // Same JSON exchange as the app uses, reached through the SDK's BLE secure element.
        return new JSONObject(new String(plugin().exchange(null, json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    private static int pluginFiles() throws Exception {
        return pluginCall("{\"operation\":\"INVENTORY\"}").getJSONArray("files").length();
    }

    /** Whether the BLE project of the room's key file is advertised by the phone's GATT server. */
    private static boolean projectStarted(WalletServer.RoomKey room) {
        BluetoothGattServer gatt = PhoneBluetooth.gattServer();
        // Hex of the file key's first four bytes: 00 00 01 2C gives "0000012C", the leading field
        // of the project's service UUID.
        String project = String.format("%02X%02X%02X%02X", room.fileKey[0], room.fileKey[1], room.fileKey[2], room.fileKey[3]);
        return gatt.getService(UUID.fromString(project + "-0001-1000-8000-E83935499F35")) != null;
    }

    /** Waits for the room's project, confirms it as the Bluetooth stack would, and sees the plugin report it. */
    private void activated(WalletServer.RoomKey room) throws Exception {
        await(() -> projectStarted(room));
        // Confirming the services lets the plug-in finish starting the project.
        PhoneBluetooth.confirmServices();
        // The plug-in reports the started project as a type 2 message with data [1].
        await(() -> reader.remove("2 [1]"));
    }

    private void register() throws Exception {
        List<Property> properties = new ArrayList<>();
        properties.add(new Property(PropertyKeys.PHONE_NUMBER.getName(), NUMBER));
        manager.registerWallet(registration, properties, NUMBER, ConfirmationMethod.SMS);
        awaitEvent("registered false");
        // The confirmation code is the first run of six digits in the last SMS the server sent to
        // the number.
        Matcher code = Pattern.compile("\\d{6}").matcher(server.lastSms(NUMBER));
        assertTrue(code.find());
        manager.completeRegistration(registration, code.group());
        awaitEvent("registered false");
    }

    /** @return what the synchronise listener saw */
    private List<String> synchronise() throws Exception {
        manager.synchronize();
        await(() -> events.contains("complete"));
        // A snapshot is returned, then events is cleared so the next sync starts from an empty
        // list.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void registerSynchroniseActivateAndRestart() throws Exception {
        create(true);
        // The store holds no registration before register is called.
        assertFalse(manager.getPersistentStore().isUserRegistered());
        // a key file left from an earlier registration
        String zeros = "\"AAAAAAAAAAAAAAAAAAAAAA==\"";
        assertEquals(0, pluginCall("{\"operation\":\"WRITE\",\"filename\":\"AAABAAAAAAAAAAAAAAAAAQ==\",\"walletCustomerAppId\":\"old\","
                + "\"qualifier\":1,\"keyRO\":" + zeros + ",\"keyRW\":" + zeros + ",\"keyDeriveInfo\":" + zeros
                + ",\"filesize\":1,\"data\":" + zeros + "}").optInt("code"));

        register();
        EncryptedStore store = WalletSyncManager.getInstance().getPersistentStore();
        assertTrue(store.isUserRegistered());
        assertNotNull(store.getDeviceId());
        // Registration clears the leftover key file from the plug-in.
        await(() -> pluginFiles() == 0);
        // The stored device id reaches the plug-in's settings, though maybe not at once.
        await(() -> Arrays.equals(store.getDeviceId(), SettingsManager.getInstance().getUniqueDeviceID()));

        WalletServer.RoomKey room101 = server.addRoomKey(NUMBER, "room-101", 1, "101", "2030-01-01 12:00");
        WalletServer.RoomKey room102 = server.addRoomKey(NUMBER, "room-102", 2, "102", "2030-01-02 12:00");
        // A sync that brings new room keys reports the cards update between start and completion.
        assertEquals(Arrays.asList("started", "cards", "complete"), synchronise());
        List<WalletApplication> cards = manager.getAllCards();
        assertEquals(2, cards.size());
        assertEquals("101", cards.get(0).getMetadata().getCustomParameters().get("roomnumber"));
        assertEquals("2030-01-02 12:00", cards.get(1).getMetadata().getCustomParameters().get("checkoutdate"));
        // Each synchronised card becomes a key file in the plug-in.
        assertEquals(2, pluginFiles());
        assertTrue(room101.isProvisioned() && room102.isProvisioned());

        reader.clear();
        manager.activateCard("room-101", 1);
        activated(room101);
        assertTrue(store.isWalletAppActive("room-101", 1));
        manager.deactivateAllCards();
        // Deactivating every card stops the room's project and clears its active flag in the
        // store.
        await(() -> !projectStarted(room101));
        assertFalse(store.isWalletAppActive("room-101", 1));

        manager.sendMessageToBleReader(0, new byte[] {0, 1, 1});
        byte[][] queued = new byte[1][];
        // The message to the reader ends up in the plug-in's queue; the loop repeats until a
        // non-empty message comes out.
        await(() -> (queued[0] = SettingsManager.getInstance().getNextMessageFromQueue()).length > 0);
        assertArrayEquals(new byte[] {0, 1, 1}, queued[0]);
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(0, new byte[] {5});
        // A message the plug-in sends to the UI reaches uiListener as "0 [5]".
        await(() -> reader.remove("0 [5]"));

        // a push with no payload is a sync started by the server
        manager.handlePushMessage(new Intent());
        // A push with no payload starts a sync; with nothing changed, no cards update comes
        // between start and completion.
        await(() -> events.equals(Arrays.asList("started", "complete")));
        events.clear();

        List<ProfileIDs> technologies = new ArrayList<>();
        // The list is filled in the callback, so the test waits until it is non-empty.
        manager.requestAvailableTechnologies(list -> technologies.addAll(list));
        await(() -> !technologies.isEmpty());
        assertEquals(Collections.singletonList(ProfileIDs.BLE), technologies);

        // a restart finds the registration and keys, and hands the stored device id to the plugin
        assertEquals(0, pluginCall("{\"operation\":\"SET_DEVICE_ID\",\"deviceId\":\"AQID\"}").optInt("code"));
        manager.finalise();
        // finalise shuts the platform down, and creating the SDK again brings it back.
        assertNull(Platform.getInstance());
        create(true);
        assertNotNull(Platform.getInstance());
        assertTrue(manager.getPersistentStore().isUserRegistered());
        assertEquals(2, manager.getAllCards().size());
        byte[] deviceId = WalletSyncManager.getInstance().getPersistentStore().getDeviceId();
        // The device id set to 010203 through the plug-in is replaced by the stored one after the
        // restart.
        await(() -> Arrays.equals(deviceId, SettingsManager.getInstance().getUniqueDeviceID()));
        reader.clear();
        manager.activateCard("room-102", 2);
        // Activation still works on the recreated SDK for a card loaded from the store.
        activated(room102);
    }

    @Test
    public void restOfTheApiReachesTheServerAndThePlugin() throws Exception {
        create(true);
        register();
        WalletServer.RoomKey room101 = server.addRoomKey(NUMBER, "room-101", 1, "101", "2030-01-01 12:00");
        server.addRoomKey(NUMBER, "room-102", 2, "102", "2030-01-02 12:00");
        synchronise();

        reader.clear();
        manager.activateCard("room-101", 1);
        activated(room101);
        manager.deactivateCard("room-101", 1);
        await(() -> !projectStarted(room101));

        // After removal and a sync, the card and its key file are gone; addApp and a sync bring
        // both back.
        manager.removeApp(connection, "room-102", 2);
        awaitEvent("done");
        synchronise();
        assertEquals(1, manager.getAllCards().size());
        assertEquals(1, pluginFiles());
        manager.addApp(connection, "room-102");
        awaitEvent("done");
        synchronise();
        assertEquals(2, manager.getAllCards().size());
        assertEquals(2, pluginFiles());

        manager.setConfigParam("fileselectionmode", "preselected_file");
        assertEquals("preselected_file", manager.getConfigParam("fileselectionmode"));
        // A config param set on the SDK reaches the plug-in's settings.
        await(() -> SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile);
        manager.setGCMToken("push-2");
        // The new push token is sent on to the server under the registered number.
        await(() -> "push-2".equals(server.pushId(NUMBER)));

        manager.unregisterWallet(connection);
        awaitEvent("done");
        // Unregistering removes the number's registration on the server.
        assertFalse(server.isRegistered(NUMBER));
    }

    @Test
    public void noSdkWithoutItsLicence() throws Exception {
        // while another platform holds the licence, it is refused to the SDK
        Platform holder = AndroidPlatform.create(LICENCE, null, activity);
        // This platform holds LICENCE for as long as the test keeps it.
        assertNotNull(holder);
        try {
            create(false);
            fail();
        } catch (SeConnectionException e) {
            // A refused creation leaves no SDK instance behind.
            assertNull(WalletSyncManager.getInstance());
        }
        holder.shutdown();
        // Once the holder shuts down, the same creation succeeds.
        create(false);
        assertNotNull(WalletSyncManager.getInstance());
    }

    @Test
    public void activatingAnUnknownCardOrAGroupWithAnUndeployedChildIsReported() throws Exception {
        create(true);
        try {
            // No card is stored yet, so activation throws WalletApplicationNotFoundException.
            manager.activateCard("room-101", 1);
            fail();
        } catch (WalletApplicationNotFoundException e) {
            // no card is stored before the first sync
        }
        List<WalletApplication> apps = new ArrayList<>();
        // Both apps share the group name "suite"; activating by that name meets the child that is
        // NOT_ACTIVE.
        apps.add(new WalletApplication("suite-a", "suite", AppStatus.DEPLOYED, "1", null, Technologies.BLE, SeType.BLE, 1));
        apps.add(new WalletApplication("suite-b", "suite", AppStatus.NOT_ACTIVE, "1", null, Technologies.BLE, SeType.BLE, 1));
        manager.getPersistentStore().saveWalletApplications(apps);
        manager.activateCard("suite", 1);
        // The failure comes back through BLEListener instead of an exception.
        awaitEvent("ble failed");
    }

    @Test
    public void serverParametersAreCheckedAndAFailedCallBlocksNoLaterSync() throws Exception {
        create(true);
        register();
        manager.finalise();
        // The recreated SDK finds the saved URL but has been given no password.
        create(false);
        manager.setUsername("YOUR_USERNAME");
        try {
            manager.synchronize();
            fail();
        } catch (ServerParamException e) {
            // The exception says which of username, password and URL are set; only the password is
            // missing.
            assertTrue(e.isUsernameSet() && !e.isPasswordSet() && e.isUrlSet());
        }
        try {
            // Registration checks the same parameters and fails the same way.
            manager.registerWallet(registration, new ArrayList<Property>(), NUMBER, ConfirmationMethod.SMS);
            fail();
        } catch (ServerParamException e) {
            assertTrue(e.isUsernameSet() && !e.isPasswordSet() && e.isUrlSet());
        }
        manager.setPassword("YOUR_PASSWORD");
        // Setting the password is enough for a sync to start, so the failed calls block nothing
        // later.
        assertEquals("started", synchronise().get(0));

        // the URL can also be set directly
        manager.getPersistentStore().saveServerURL("http://127.0.0.1:9");
        // setServerURL replaces the unreachable URL just saved in the store, and the sync starts
        // against the real server.
        manager.setServerURL(server.url());
        assertEquals("started", synchronise().get(0));
    }
}
