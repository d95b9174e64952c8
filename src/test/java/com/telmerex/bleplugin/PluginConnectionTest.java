/*
 * Exercises PluginConnection through its exchange call, which takes a UTF-8 JSON request and
 * returns a JSON object whose code is 0 on success and negative on errors. Key files are written,
 * read, listed and deleted. Activating a file starts a BLE project on the phone's GATT server,
 * which DoorLock then approaches to read the file and pass messages. The SdkListener records each
 * message the plug-in sends to the app as type and data, and serves config params from the config
 * map. Each test builds a fresh plug-in in setUp and releases it in tearDown.
 */
package com.telmerex.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.telmerex.ble.extensions.SdkListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.DoorLock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectionTest {
    /**
     * Its first four bytes, 0000012C, are the project id 0x12C and the leading field of SERVICE.
     */
    static final byte[] FILE_KEY = bytes("0000012C0102030405060708090A0B0C");
    static final UUID SERVICE = UUID.fromString("0000012C-0001-1000-8000-E83935499F35");
    /**
     * The key a lock must hold to read the file; a lock holding KEY_RW instead fails with status
     * 0x80.
     */
    static final byte[] KEY_RO = bytes("000102030405060708090A0B0C0D0E0F");
    static final byte[] KEY_RW = bytes("F0E0D0C0B0A090807060504030201000");
    /**
     * Shared static array, refilled with 0 to 39 in every setUp.
     */
    static final byte[] DATA = new byte[40];

    final Context context = RuntimeEnvironment.getApplication();
    final List<Object[]> messages = new ArrayList<>();
    final Map<String, String> config = new HashMap<>();
    PluginConnection plugin;

    final SdkListener sdk = new SdkListener() {
        public void sendMessageToUI(int type, byte[] data) {
            messages.add(new Object[] {type, data});
        }

        public String getConfigParam(String key) {
            return config.get(key);
        }
    };

    @Before
    public void setUp() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // BLE support is switched on so that BLUETOOTH_SUPPORTED answers 1.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) i;
        }
        plugin = new PluginConnection(context, sdk);
    }

    @After
    public void tearDown() {
        // The bad-request test releases the plug-in itself and sets the field to null so it is not
        // released twice.
        if (plugin != null) {
            plugin.release();
        }
    }

    static byte[] bytes(String hex) {
        return ByteUtils.hexToBytes(hex);
    }

    static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    JSONObject call(String json) throws Exception {
        // The reply bytes are parsed as a JSON object; a reply that is not JSON fails the test
        // here.
        return new JSONObject(new String(plugin.exchange(null, json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    int code(String json) throws Exception {
        return call(json).optInt("code");
    }

    String write(String extra) {
        // The data field is padded to 48 bytes, while filesize says 40; READ hands back the padded
        // length.
        byte[] padded = new byte[48];
        System.arraycopy(DATA, 0, padded, 0, DATA.length);
        // File name, app id room-101 and qualifier 7 belong together; later requests use the same
        // pair.
        return "{\"operation\":\"WRITE\",\"filename\":\"" + b64(FILE_KEY) + "\",\"walletCustomerAppId\":\"room-101\","
                + "\"qualifier\":7,\"keyRO\":\"" + b64(KEY_RO) + "\",\"keyRW\":\"" + b64(KEY_RW) + "\",\"keyDeriveInfo\":\""
                + b64(bytes("A1A2A3A4")) + "\",\"filesize\":40,\"data\":\"" + b64(padded) + "\"" + extra + "}";
    }

    /** SET_DEVICE_ID, WRITE, ACTIVATE, as the SDK provisions and activates a room key. */
    void activeKey() throws Exception {
        assertEquals(0, code("{\"operation\":\"SET_DEVICE_ID\",\"deviceId\":\"" + b64(bytes("CAFE")) + "\"}"));
        assertEquals(0, code(write("")));
        assertEquals(0, code("{\"operation\":\"ACTIVATE\",\"walletCustomerAppId\":\"room-101\",\"qualifier\":7}"));
        // Confirming the services last lets the activated project finish starting before a lock
        // approaches.
        PhoneBluetooth.confirmServices();
    }

    @Test
    public void lockReadsTheKeyAndExchangesMessagesWithTheApp() throws Exception {
        activeKey();
        DoorLock lock = new DoorLock(FILE_KEY, KEY_RO);
        // The lock reads the file with the right key from the phone's server; the next asserts
        // check what it read.
        assertTrue(lock.approach(PhoneBluetooth.gattServer()));
        assertArrayEquals(DATA, lock.getFile());
        assertEquals("CAFE", ByteUtils.toHexString(lock.getDeviceId()));
        // 0008 is the byte length of room-101, followed by its text; the tail ends with the
        // qualifier 7 as 00000007.
        assertArrayEquals(bytes("0008" + ByteUtils.toHexString("room-101".getBytes(StandardCharsets.UTF_8)) + "010400000007"),
                message(4));

        // The app queues 000101 for the lock before the lock unlocks.
        assertEquals(0, code("{\"operation\":\"IDC_MESSAGE\",\"code\":0,\"data\":\"" + b64(bytes("000101")) + "\"}"));
        lock.setAnswer(0x2A);
        assertTrue(lock.unlock(1000));
        assertArrayEquals(bytes("000101"), lock.getAppMessage());
        // message throws when no message of a type exists, so this asserts that a type 3 message
        // came with null data.
        assertNull(message(3));
        // The lock's answer 0x2A reaches the app as type 0, behind the same leading 00 01 as the
        // app's message.
        assertArrayEquals(bytes("00012A"), message(0));
    }

    @Test
    public void lockWithoutTheRightKeysFails() throws Exception {
        activeKey();
        DoorLock lock = new DoorLock(FILE_KEY, KEY_RW);
        assertFalse(lock.approach(PhoneBluetooth.gattServer()));
        assertEquals(0x80, lock.getStatus());
        // A file name one higher, 0x12D, names no stored key, so approach fails.
        assertFalse(new DoorLock(bytes("0000012D0102030405060708090A0B0C"), KEY_RO).approach(PhoneBluetooth.gattServer()));

        // Driven directly, with an empty PendingBuffer and no GATT server.
        CommandProcessor processor = new CommandProcessor(new PendingBuffer());
        // A command starting 11 02 and naming the file gets 0 in the third reply byte for project
        // 0x12C.
        assertEquals(0, processor.processCommand(bytes("1102" + ByteUtils.toHexString(FILE_KEY)), 0x12C)[2]);
        assertArrayEquals(bytes("02F003"), processor.processCommand(bytes("02F002"), 0x12C));
    }

    /** The data of the last message of the given type the plug-in sent to the app. */
    byte[] message(int type) {
        // Scans backwards, so the newest message of the type wins.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ((int) messages.get(i)[0] == type) {
                return (byte[]) messages.get(i)[1];
            }
        }
        throw new AssertionError("no message of type " + type);
    }

    @Test
    public void keyFileIsWrittenReadListedAndDeleted() throws Exception {
        assertEquals(0, code(write("")));
        JSONObject read = call("{\"operation\":\"READ\",\"filename\":\"" + b64(FILE_KEY) + "\"}");
        assertEquals("room-101", read.getString("walletCustomerAppId"));
        assertEquals(40, read.getInt("filesize"));
        // READ returns the stored padded data, compared by base64 length: 48 bytes encode to 64
        // characters.
        assertEquals(b64(new byte[48]).length(), read.getString("data").length());
        JSONObject inventory = call("{\"operation\":\"INVENTORY\"}");
        // INVENTORY lists the file under the same base64 name it was written with.
        assertEquals(b64(FILE_KEY), inventory.getJSONArray("files").getJSONObject(0).getString("filename"));

        // a change must name the checksum of the stored data
        assertEquals(-2, code(write(",\"precondition\":\"" + b64(new byte[16]) + "\"")));
        // The precondition returned by READ matches the stored data, so the rewrite succeeds;
        // sixteen zero bytes gave -2.
        assertEquals(0, code(write(",\"precondition\":\"" + read.getString("precondition") + "\"")));
        // one file name belongs to one app id and qualifier
        assertEquals(-103, code(write("").replace("room-101", "room-102")));

        plugin.release();
        // A new plug-in still finds the file, so files outlive release.
        plugin = new PluginConnection(context, sdk);
        assertEquals(7, call("{\"operation\":\"READ\",\"filename\":\"" + b64(FILE_KEY) + "\"}").getInt("qualifier"));
        assertEquals(0, code("{\"operation\":\"DELETE\",\"filename\":\"" + b64(FILE_KEY) + "\"}"));
        // Once deleted, READ answers -100 for the name.
        assertEquals(-100, code("{\"operation\":\"READ\",\"filename\":\"" + b64(FILE_KEY) + "\"}"));
        assertEquals(0, call("{\"operation\":\"INVENTORY\"}").getJSONArray("files").length());
    }

    @Test
    public void activateStartsTheKeysProjectAndDeactivateStopsIt() throws Exception {
        assertEquals(0, code(write("")));
        assertEquals(0, code("{\"operation\":\"ACTIVATE\",\"walletCustomerAppId\":\"room-101\",\"qualifier\":7}"));
        BluetoothGattServer server = PhoneBluetooth.gattServer();
        assertNotNull(server.getService(SERVICE));
        PhoneBluetooth.confirmServices();
        // Type 2 messages report the project's state: 1 after confirmation, 0 after deactivation.
        assertArrayEquals(new byte[] {1}, message(2));
        assertEquals(0, code("{\"operation\":\"DEACTIVATE\",\"walletCustomerAppId\":\"room-101\",\"qualifier\":7}"));
        assertNull(server.getService(SERVICE));
        assertArrayEquals(new byte[] {0}, message(2));

        // ACTIVATE with no app id or qualifier succeeds and brings the service back.
        assertEquals(0, code("{\"operation\":\"ACTIVATE\"}"));
        assertNotNull(server.getService(SERVICE));
        // An unknown app id gives -100, a missing qualifier -202.
        assertEquals(-100, code("{\"operation\":\"ACTIVATE\",\"walletCustomerAppId\":\"room-999\",\"qualifier\":7}"));
        assertEquals(-202, code("{\"operation\":\"ACTIVATE\",\"walletCustomerAppId\":\"room-101\"}"));

        // a deactivation put off while a state change runs is done when the change ends
        PhoneBluetooth.confirmServices();
        // Forces project 0x12C into the wait-for-disable state, as if a state change were running.
        BleManager.getInstance().setConnectionState(BleManager.ConnectionState.ConnectionStateWaitForDisable, 0x12C);
        // While that change runs, DEACTIVATE answers -200 and is put off.
        assertEquals(-200, code("{\"operation\":\"DEACTIVATE\",\"walletCustomerAppId\":\"room-101\",\"qualifier\":7}"));
        // The lock's approach drives the connection state on; the put-off deactivation then
        // removes the service.
        new DoorLock(FILE_KEY, KEY_RO).approach(server);
        assertNull(server.getService(SERVICE));
    }

    @Test
    public void settingsAndInformationOperationsReply() throws Exception {
        // Config values are strings: rssi as "-70" is accepted, and preselected_file selects
        // preselect mode.
        assertEquals(0, code("{\"operation\":\"CONFIG_PARAM_UPDATED\",\"FileSelectionMode\":\"preselected_file\",\"rssi\":\"-70\"}"));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());
        assertEquals(-102, code("{\"operation\":\"CONFIG_PARAM_UPDATED\",\"powerlevel\":\"loud\"}"));
        // The same rssi as a JSON number is rejected with -102, as is an unknown powerlevel.
        assertEquals(-102, code("{\"operation\":\"CONFIG_PARAM_UPDATED\",\"rssi\":-70}"));

        assertEquals("1.0.2.0", call("{\"operation\":\"GET_INFO\"}").getString("version"));
        assertEquals(1, call("{\"operation\":\"BLUETOOTH_SUPPORTED\"}").getInt("supported"));

        assertEquals(0, code("{\"operation\":\"SET_DEVICE_ID\",\"deviceId\":\"" + b64(bytes("CAFE")) + "\"}"));
        // A missing deviceId gives -202; an IDC_MESSAGE without code gives -202 too.
        assertEquals(-202, code("{\"operation\":\"SET_DEVICE_ID\"}"));
        assertEquals(0, code("{\"operation\":\"IDC_MESSAGE\",\"code\":0,\"data\":\"" + b64(bytes("000101")) + "\"}"));
        assertEquals(-202, code("{\"operation\":\"IDC_MESSAGE\",\"data\":\"AAEB\"}"));

        assertEquals(0, code(write("")));
        // After registration the plug-in drops its key files, so the inventory is empty.
        assertEquals(0, code("{\"operation\":\"AFTER_REGISTRATION\"}"));
        assertEquals(0, call("{\"operation\":\"INVENTORY\"}").getJSONArray("files").length());
        // the device id outlives the plug-in, which takes the SDK's config params when it starts
        plugin.release();
        // A lower-case key in the SDK's config params, read by the new plug-in at construction.
        config.put("fileselectionmode", "preselected_file");
        plugin = new PluginConnection(context, sdk);
        // The device id set earlier is still there after release and restart.
        assertEquals("CAFE", ByteUtils.toHexString(SettingsManager.getInstance().getUniqueDeviceID()));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());
    }

    @Test
    public void badRequestsGiveErrorCodes() throws Exception {
        // Text that is not JSON gives -200; a missing or unknown operation -201.
        assertEquals(-200, code("not json"));
        assertEquals(-201, code("{\"filename\":\"AA==\"}"));
        assertEquals(-201, code("{\"operation\":\"FORMAT\"}"));
        // A missing filename gives -202, and a one-character filename -102.
        assertEquals(-202, code("{\"operation\":\"READ\"}"));
        assertEquals(-102, code("{\"operation\":\"READ\",\"filename\":\"A\"}"));
        // A filesize of 70 against 48 bytes of data is refused with -102; a misspelt keyRW is a
        // missing field, -202.
        assertEquals(-102, code(write("").replace("\"filesize\":40", "\"filesize\":70")));
        assertEquals(-202, code(write("").replace("\"keyRW\"", "\"keyRX\"")));
        // None of the refused writes left a file behind.
        assertFalse(call("{\"operation\":\"INVENTORY\"}").getJSONArray("files").length() > 0);
        plugin.release();
        // After release, even GET_INFO answers -102.
        assertEquals(-102, code("{\"operation\":\"GET_INFO\"}"));
        // Cleared so tearDown does not release a second time.
        plugin = null;
    }
}
