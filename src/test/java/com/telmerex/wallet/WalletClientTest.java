package com.telmerex.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PropertyKeys;
import com.elrevia.params.PushTypes;
import com.elrevia.params.Status;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.sun.net.httpserver.HttpServer;
import com.telmerex.wallet.callback.DeviceIdListener;
import com.telmerex.wallet.callback.InitiateRegistrationCallback;
import com.telmerex.wallet.callback.NextOperationCallback;
import com.telmerex.wallet.callback.SEDataCallback;
import com.telmerex.wallet.callback.SynchDeviceCallback;
import com.telmerex.wallet.model.Operation;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class WalletClientTest {

    private static final String NUMBER = "447700900123";

    /** Every callback the client makes, in order. */
    private static final class Calls implements DeviceIdListener, InitiateRegistrationCallback, NextOperationCallback,
            SEDataCallback, SynchDeviceCallback, ConnectionListener {
        /**
         * Synchronised because callbacks may be added on a thread other than the one reading in
         * next().
         */
        final List<Object[]> got = Collections.synchronizedList(new ArrayList<Object[]>());
        /**
         * Index of the next unchecked callback, so got.size() == read means every callback so far
         * has been checked.
         */
        int read;

        public void onDeviceRegistered(boolean already, byte[] deviceId) { got.add(new Object[] {"registered", already, deviceId}); }
        /**
         * The token is not recorded, so index 2 holds the id.
         */
        public void onRegistrationInitiated(boolean already, String id, String token) { got.add(new Object[] {"initiated", already, id}); }
        public void onNextOperation(Operation operation) { got.add(new Object[] {"operation", operation}); }
        /**
         * The status is dropped: index 1 is the operation id and index 2 the data.
         */
        public void onSeData(Status status, long operationId, byte[] data) { got.add(new Object[] {"seData", operationId, data}); }
        public void onSynchronised(List<WalletApplication> apps) { got.add(new Object[] {"synchronised", apps}); }
        public void success() { got.add(new Object[] {"success"}); }
        /**
         * Only the code is kept, at index 1.
         */
        public void fail(int code, String message) { got.add(new Object[] {"fail", code}); }

        /** Waits for the next callback, running the main looper that reply handling posts to. */
        Object[] next(String kind) throws InterruptedException {
            // Waits at most ten seconds, then the assertion below fails with "no callback".
            long end = System.currentTimeMillis() + 10000;
            while (got.size() <= read && System.currentTimeMillis() < end) {
                // Under Robolectric, runnables posted to the main looper run only when it is
                // idled, so without this no reply callback ever arrives.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no callback", got.size() > read);
            Object[] call = got.get(read++);
            assertEquals(kind, call[0]);
            return call;
        }
    }

    private WalletServer server;
    private WalletClient client;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        // The server takes the same credentials the client sends below.
        server = new WalletServer("user", "secret").start();
        client = new WalletClient(RuntimeEnvironment.getApplication());
        client.setBaseUrl(server.url());
        client.setUserName("user");
        client.setPassword("secret");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void initiate(String number) throws ServerParamException {
        List<Property> info = new ArrayList<>();
        info.add(new Property(PropertyKeys.PHONE_NUMBER.getName(), number));
        // The number goes in twice: as an argument and as the PHONE_NUMBER property.
        client.initiateWalletRegistration(calls, "", "wallet", number, PushTypes.GCM, null,
                Collections.singletonList(ProfileIDs.BLE), "1.13.3.0", info, ConfirmationMethod.SMS);
    }

    private String register() throws Exception {
        initiate(NUMBER);
        String id = (String) calls.next("initiated")[2];
        Matcher code = Pattern.compile("token: (\\d{6})").matcher(server.lastSms(NUMBER));
        assertTrue(code.find());
        client.registerWallet(calls, id, code.group(1));
        // A fresh registration must report already = false.
        assertFalse((Boolean) calls.next("registered")[1]);
        return id;
    }

    @Test
    public void registersWithTheSmsCodeAndRefusesAWrongOne() throws Exception {
        initiate(NUMBER);
        Object[] initiated = calls.next("initiated");
        assertFalse((Boolean) initiated[1]);
        String id = (String) initiated[2];
        assertNotNull(id);
        // Stripping non-digits leaves the code only while the SMS has no other digits.
        String code = server.lastSms(NUMBER).replaceAll("\\D", "");
        // Picks a code that differs from the real one, including when the real one is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";

        client.registerWallet(calls, id, wrong);
        assertEquals(WalletServer.WRONG_CODE, calls.next("fail")[1]);
        // The refused code must leave the number unregistered, so the same id can still register
        // below.
        assertFalse(server.isRegistered(NUMBER));

        client.registerWallet(calls, id, code);
        Object[] registered = calls.next("registered");
        assertFalse((Boolean) registered[1]);
        assertNotNull(registered[2]);
        assertTrue(server.isRegistered(NUMBER));
    }

    @Test
    public void alreadyRegisteredNumberIsReportedAsSuch() throws Exception {
        server.setRegistered(NUMBER);
        initiate(NUMBER);
        Object[] initiated = calls.next("initiated");
        // For a number already registered, the callback reports already = true and no id.
        assertTrue((Boolean) initiated[1]);
        assertNull(initiated[2]);
    }

    @Test
    public void synchronisationBringsTwoRoomKeysAndTheirFiles() throws Exception {
        String id = register();
        WalletServer.RoomKey[] rooms = {
            server.addRoomKey(NUMBER, "room-101", 0, "101", "2030-01-01 11:00"),
            server.addRoomKey(NUMBER, "room-102", 0, "102", "2030-01-02 11:00")};

        // This call sends the password; the calls below pass true and rely on the session it
        // opened.
        client.nextOperation(calls, id, false);
        assertEquals(Operation.EXCHANGE_SE_DATA, calls.next("operation")[1]);
        // From here on the session cookie must carry the calls: basic auth would now be refused.
        client.setPassword("wrong");
        // One EXCHANGE_SE_DATA round per room, in the order the keys were added.
        for (WalletServer.RoomKey room : rooms) {
            client.exchangeSEData(calls, id, true);
            Object[] seData = calls.next("seData");
            JSONObject write = new JSONObject(new String((byte[]) seData[2], StandardCharsets.UTF_8));
            assertEquals("WRITE", write.getString("operation"));
            assertEquals(room.walletAppId, write.getString("walletCustomerAppId"));
            assertArrayEquals(room.fileKey, Base64.decode(write.getString("filename"), Base64.DEFAULT));
            // Code 0 acknowledges the write, and only then does the room count as provisioned.
            client.exchangeSEDataResult(calls, (Long) seData[1], "{\"code\":0}".getBytes(StandardCharsets.UTF_8), true);
            calls.next("success");
            assertTrue(room.isProvisioned());
        }

        client.nextOperation(calls, id, true);
        assertEquals(Operation.SYNCHRONISE, calls.next("operation")[1]);
        // An empty list reports nothing installed, so both rooms come back, in the order added.
        client.synchDeviceFromWallet(calls, id, new ArrayList<WalletApplicationInfo>(), true);
        @SuppressWarnings("unchecked")
        List<WalletApplication> apps = (List<WalletApplication>) calls.next("synchronised")[1];
        assertEquals(2, apps.size());
        assertEquals("room-101", apps.get(0).getWalletAppId());
        assertEquals("101", apps.get(0).getMetadata().getCustomParameters().get("roomnumber"));
        assertEquals("2030-01-02 11:00", apps.get(1).getMetadata().getCustomParameters().get("checkoutdate"));

        // useCookie means the same for nextOperation as for the calls above
        client.nextOperation(calls, id, true);
        assertEquals(Operation.NOP, calls.next("operation")[1]);
        // Without the cookie, the wrong password set above must give 401.
        client.nextOperation(calls, id, false);
        assertEquals(401, calls.next("fail")[1]);
    }

    @Test
    public void httpErrorReachesFailOnceWithItsCode() throws Exception {
        String id = register();
        server.failNextCall(500);
        client.nextOperation(calls, id, true);
        assertEquals(500, calls.next("fail")[1]);
        // Gives a second callback time to arrive; read == size then proves fail came only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.read, calls.got.size());
    }

    @Test
    public void callWithoutBaseUrlThrows() {
        client.setBaseUrl(null);
        try {
            client.nextOperation(calls, "id", true);
            fail();
        } catch (ServerParamException e) {
            // The exception records which settings are present; only the URL is missing here.
            assertFalse(e.isUrlSet());
            assertTrue(e.isUsernameSet());
            assertTrue(e.isPasswordSet());
        }
    }

    @Test
    public void malformedRepliesReachFailOnce() throws Exception {
        // Port 0 lets the system choose a free loopback port, which the base URL below reads back.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Held in a one-element array so the handler lambda sees each new body. The bodies are an
        // unknown operation, a reply without status or operation, and an empty object, and each
        // must give code -1.
        final String[] body = {"{\"r\":{\"status\":{\"code\":29000},\"operation\":\"REBOOT\"}}"};
        bad.createContext("/", exchange -> {
            byte[] out = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        bad.start();
        try {
            client.setBaseUrl("http://127.0.0.1:" + bad.getAddress().getPort());
            client.nextOperation(calls, "id", true);
            assertEquals(-1, calls.next("fail")[1]);
            body[0] = "{\"r\":{\"code\":29000}}";
            client.nextOperation(calls, "id", true);
            assertEquals(-1, calls.next("fail")[1]);
            body[0] = "{}";
            client.nextOperation(calls, "id", true);
            assertEquals(-1, calls.next("fail")[1]);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(calls.read, calls.got.size());
        } finally {
            bad.stop(0);
        }
    }
}
