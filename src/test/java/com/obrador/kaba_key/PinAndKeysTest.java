/*
 * Drives the PIN, room-list and support screens under Robolectric against a local WalletServer,
 * starting each activity from the intent the previous one started. registeredStart registers the
 * phone through the SDK with the six-digit SMS code and restarts LoginActivity; homeWithPin then
 * chooses PIN 1234 to reach Home. A broadcast receiver records sync-complete and sync-fail actions
 * in events, which also takes the registration results, and awaitSync uses it to wait out syncs.
 * The static SDK state, the activity count, the BLE flag and the server URL property are reset
 * after each test.
 */
package com.obrador.kaba_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.PropertyKeys;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.obrador.kaba_key.gcm.GcmManager;
import com.obrador.kaba_key.utilities.KabaCardManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import standin.WalletServer;

/** PIN and room-key screens, through the app's activities against the wallet-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinAndKeysTest {

    private static final String NUMBER = "447700900123";

    private WalletServer server;
    /**
     * Synchronised because the broadcast receiver and the SDK listener add to it while the test
     * thread checks, removes and clears entries.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BroadcastReceiver syncs = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        };
        // Both sync outcomes land in events, so a failed sync also ends awaitSync.
        IntentFilter filter = new IntentFilter(KabaBaseActivity.SYNC_COMPLETE);
        filter.addAction(KabaBaseActivity.SYNC_FAIL);
        app.registerReceiver(syncs, filter);
        server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
        System.setProperty("kaba.server.url", server.url());
    }

    @After
    public void tearDown() throws Exception {
        KabaCardManager.finalise();
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "activeActivityCount", 0);
        // Restores the static BLE-support flag to true for the next test.
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "isBLESupported", true);
        System.clearProperty("kaba.server.url");
        server.stop();
    }

    /** Runs the main looper, and its delayed tasks, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 60-second limit; each round advances the main looper by 100 ms, so delayed tasks fall
        // due as well, unlike a plain idle.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The intents of the activities started since the last call. */
    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each call drains the queue of started intents, so a later call sees only the intents
        // started after it.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /**
     * Like next(), this drains every pending intent, matching or not, so a later check starts
     * afresh.
     */
    private static boolean wasStarted(Class<?> activity) {
        for (Intent i : started()) {
            if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the last started activity of the expected class, with its intent; forgets the others. */
    private static <T extends Activity> T next(Class<T> expected) {
        // When the class was started more than once, the last intent wins.
        Intent found = null;
        for (Intent i : started()) {
            if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(expected.getSimpleName() + " not started", found);
        return Robolectric.buildActivity(expected, found).setup().get();
    }

    /** Registers the phone in the SDK as the token screen does, then restarts the app. */
    private void registeredStart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both the push registration id and the card manager must exist before registering.
        await(() -> !new GcmManager(login).getRegistrationId().isEmpty() && KabaCardManager.getCardManager() != null);
        IDConnectManager manager = KabaCardManager.getCardManager();
        RegistrationListener listener = new RegistrationListener() {
            public void success(boolean alreadyRegistered, String id) { events.add("registered"); }
            public void fail(int code, String message) { events.add("failed " + code); }
        };
        List<Property> properties = new ArrayList<>();
        properties.add(new Property(PropertyKeys.PHONE_NUMBER.getName(), NUMBER));
        manager.registerWallet(listener, properties, NUMBER, ConfirmationMethod.SMS);
        // remove() is true only when the entry is present, and it also consumes the entry, so the
        // second await below needs a new success.
        await(() -> events.remove("registered"));
        // The first run of six digits in the last SMS is taken as the confirmation code.
        Matcher code = Pattern.compile("\\d{6}").matcher(server.lastSms(NUMBER));
        assertTrue(code.find());
        manager.completeRegistration(listener, code.group());
        await(() -> events.remove("registered"));
        manager.getPersistentStore().saveUserRegistered(true);
        // A new LoginActivity for the registered user; the intent it starts is left for the
        // caller's next().
        Robolectric.buildActivity(LoginActivity.class).setup();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    /** A registered user chooses the PIN 1234 and lands on Home. */
    private HomeActivity homeWithPin() throws Exception {
        registeredStart();
        // A registered user without a PIN is sent to PIN selection.
        PINSelectionActivity selection = next(PINSelectionActivity.class);
        type(selection, R.id.enter_passcode_field, "1234");
        type(selection, R.id.confirm_passcode_field, "1234");
        selection.findViewById(R.id.btn_submit).performClick();
        return next(HomeActivity.class);
    }

    /** Home's room button, then the PIN query with the given PIN. */
    private static PINQueryActivity queryPin(HomeActivity home, String pin) {
        home.findViewById(R.id.btn_show_room).performClick();
        PINQueryActivity query = next(PINQueryActivity.class);
        type(query, R.id.enter_passcode_field, pin);
        query.findViewById(R.id.btn_submit).performClick();
        return query;
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choosePinThenCheckAndChangeIt() throws Exception {
        registeredStart();
        PINSelectionActivity selection = next(PINSelectionActivity.class);
        type(selection, R.id.enter_passcode_field, "123");
        type(selection, R.id.confirm_passcode_field, "123");
        // Three digits keep Submit disabled, and four digits enable it.
        assertFalse(enabled(selection, R.id.btn_submit));
        type(selection, R.id.enter_passcode_field, "1234");
        type(selection, R.id.confirm_passcode_field, "1234");
        assertTrue(enabled(selection, R.id.btn_submit));
        selection.findViewById(R.id.btn_submit).performClick();
        next(HomeActivity.class);

        // a new start of the app goes to Home, and the stored PIN is the one checked
        Robolectric.buildActivity(LoginActivity.class).setup();
        HomeActivity home = next(HomeActivity.class);
        assertTrue(home.isSecretPINCorrect("1234"));
        assertFalse(home.isSecretPINCorrect("4321"));

        // PIN change from Home's link: a wrong current PIN changes nothing, the right one does
        TextView link = home.findViewById(R.id.text_change_pin);
        // The change-PIN link is a ClickableSpan inside the text, so it is clicked directly.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        // peek leaves the intent queued for next() and keeps it for receiveResult below.
        Intent intent = shadowOf(home).peekNextStartedActivityForResult().intent;
        PINChangeActivity change = next(PINChangeActivity.class);
        assertEquals(home.getString(R.string.unlock_your_room), text(change, R.id.text_back));
        type(change, R.id.enter_passcode_field, "9999");
        type(change, R.id.enter_new_passcode_field, "567");
        // A three-digit new PIN keeps Submit disabled.
        assertFalse(enabled(change, R.id.btn_submit));
        type(change, R.id.enter_new_passcode_field, "5678");
        change.findViewById(R.id.btn_submit).performClick();
        // A wrong current PIN shows an incorrect-PIN dialog, and the screen stays open.
        assertEquals(change.getString(R.string.pin_incorrect_title), latestDialogTitle());
        assertFalse(change.isFinishing());
        type(change, R.id.enter_passcode_field, "1234");
        change.findViewById(R.id.btn_submit).performClick();
        assertTrue(change.isFinishing());
        // The change screen's result is delivered to Home by hand, and Home then shows the
        // PIN-changed dialog.
        shadowOf(home).receiveResult(intent, shadowOf(change).getResultCode(), null);
        Dialog changed = ShadowDialog.getLatestDialog();
        assertTrue(changed.isShowing());
        assertTrue(ShadowView.innerText(changed.getWindow().getDecorView()).contains(home.getString(R.string.pin_changed)));
        assertTrue(home.isSecretPINCorrect("5678"));
        assertFalse(home.isSecretPINCorrect("1234"));
    }

    /** The row texts of the room list and the one marked as selected. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Rows are checked by text colour: a row in this colour gets a "*", so rows 102 (marked)
        // and 101 read "102* 101".
        int marked = list.getResources().getColor(R.color.kaba_blue);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.room_number_text);
            rows.append(row.getText()).append(row.getCurrentTextColor() == marked ? "* " : " ");
        }
        return rows.toString().trim();
    }

    @Test
    public void twoRoomsAreListedAndTheTappedOneIsUsed() throws Exception {
        server.addRoomKey(NUMBER, "room-101", 1, "101", "2031-01-01 12:00");
        server.addRoomKey(NUMBER, "room-102", 1, "102", "2030-06-01 12:00");
        // The third room has the earliest checkout, and only the other two are expected in the
        // list.
        server.addRoomKey(NUMBER, "room-100", 1, "100", "2020-01-01 12:00");
        HomeActivity home = homeWithPin();
        Button rooms = home.findViewById(R.id.btn_show_room);
        // The button's tag carries the number of listed rooms, 2 here, and its text offers a
        // change of selection.
        await(() -> Integer.valueOf(2).equals(rooms.getTag()));
        assertEquals(home.getString(R.string.change_room_selection), rooms.getText().toString());

        queryPin(home, "9999");
        assertEquals(home.getString(R.string.pin_incorrect_title), latestDialogTitle());
        // A wrong PIN shows the dialog and opens no room selection.
        assertFalse(wasStarted(ChangeRoomSelectionActivity.class));
        queryPin(home, "1234");
        ChangeRoomSelectionActivity selection = next(ChangeRoomSelectionActivity.class);
        ListView list = selection.findViewById(R.id.list_rooms);
        String before = rows(list);
        // Either order is accepted, but 102 must be the marked room.
        assertTrue(before, before.equals("102* 101") || before.equals("101 102*"));
        // Index of 101: "101 102*" gives 0, and "102* 101" gives 1.
        int other = before.startsWith("101") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
        shadowOf(Looper.getMainLooper()).idle();
        // The mark moves to 101, so "101 102*" becomes "101* 102".
        assertEquals(before.replace("*", "").replace("101", "101*"), rows(list));

        // Built without an intent, the information screen still shows 101, so the selection was
        // stored.
        RoomInformationActivity information = Robolectric.buildActivity(RoomInformationActivity.class).setup().get();
        assertEquals("101", text(information, R.id.text_room_number));
        // The last pending analytics event, read by reflection, must name the unlock of room 101.
        home.startUnlockSequence(null);
        assertTrue(wasStarted(UnlockDoorActivity.class));
        List<?> events = ReflectionHelpers.getField(home.analyticsManager.getEventClient(), "pending");
        String unlocked = events.get(events.size() - 1).toString();
        assertTrue(unlocked, unlocked.startsWith("DoorOpenActivated") && unlocked.contains("RoomNumber=101"));
    }

    /** Waits for a sync to end, and for any other one the screens started, then forgets them. */
    private void awaitSync() throws Exception {
        await(() -> !events.isEmpty());
        // Waits a fixed 1500 ms after the first event, not after the last, to let follow-up syncs
        // end before events is cleared.
        long quiet = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > quiet);
        events.clear();
    }

    @Test
    public void noKeysScreenUntilARoomArrivesThenRoomInformation() throws Exception {
        homeWithPin();
        // No room key exists yet, so Home sends the user to the no-keys screen.
        NoAvailableKeysActivity noKeys = next(NoAvailableKeysActivity.class);
        awaitSync();
        SwipeRefreshLayout spinner = noKeys.findViewById(R.id.swipe_container);
        // The next server call fails with 500; the spinner shows during the refresh and stops once
        // the failed sync is broadcast.
        server.failNextCall(500);
        noKeys.refreshButtonPressed(null);
        assertTrue(spinner.isRefreshing());
        awaitSync();
        assertFalse(spinner.isRefreshing());
        // a sync the SDK refuses stops the spinner too
        KabaCardManager.getCardManager().getPersistentStore().saveUserRegistered(false);
        noKeys.refreshButtonPressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinner.isRefreshing());
        // The registration flag is restored right away, so later refreshes reach the server again.
        KabaCardManager.getCardManager().getPersistentStore().saveUserRegistered(true);
        assertFalse(noKeys.isFinishing());

        server.addRoomKey(NUMBER, "room-101", 1, "101", "2031-01-01 12:00");
        noKeys.refreshButtonPressed(null);
        // With a room now on the server, the refresh ends the no-keys screen and opens Home.
        await(noKeys::isFinishing);
        HomeActivity home = next(HomeActivity.class);
        // With one room, Home offers room information instead of a room change.
        assertEquals(home.getString(R.string.show_room_information), text(home, R.id.btn_show_room));
        queryPin(home, "1234");
        assertEquals("101", text(next(RoomInformationActivity.class), R.id.text_room_number));
    }

    @Test
    public void selectedRoomSentAgainWithoutCheckoutCountsAsExpired() throws Exception {
        server.addRoomKey(NUMBER, "room-101", 1, "101", "2031-01-01 12:00");
        HomeActivity home = homeWithPin();
        awaitSync();
        // The only room is selected after the first sync.
        assertTrue(KabaCardManager.hasCurrentlySelectedKey(home));
        // the hotel takes the room back, then sends it again without a checkout date
        server.removeRoomKey(NUMBER, "room-101", 1);
        home.synchronizeKeys();
        awaitSync();
        server.addRoomKey(NUMBER, "room-101", 1, "101", null);
        home.synchronizeKeys();
        awaitSync();
        // Drains earlier intents, so wasStarted below sees only those from the new Home start.
        started();
        // Home's next start finds the selected room without a checkout date: expired, so no keys
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(KabaCardManager.hasCurrentlySelectedKey(home));
        assertTrue(wasStarted(NoAvailableKeysActivity.class));
    }

    @Test
    public void supportCallAndLocationBeforeUnlock() throws Exception {
        server.addRoomKey(NUMBER, "room-101", 1, "101", "2031-01-01 12:00");
        HomeActivity home = homeWithPin();
        awaitSync();
        assertTrue(KabaCardManager.hasCurrentlySelectedKey(home));
        started();

        // Call asks for the phone permission first, then calls the support number
        for (int tap = 0; tap < 2; tap++) {
            // First tap: the permission is requested and no call is made. After the grant, the
            // second tap places the call.
            home.clickSupportNumber(null);
            // Confirms the call dialog with its positive button.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (tap == 0) {
                assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
                assertFalse(started().toString().contains(Intent.ACTION_CALL));
                shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            }
        }
        // started() was drained before the loop, so the first intent left is the call.
        Intent call = started().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + home.getString(R.string.phone_support_number), call.getDataString());

        // without multiple advertisement, Unlock asks for location until it is on and granted
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        Settings.Secure.putInt(home.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        home.startUnlockSequence(null);
        assertEquals(home.getString(R.string.msg_ask_for_location_title), latestDialogTitle());
        // With location mode off there is a second dialog: the location-service one, shown just
        // before the latest, location-permission one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(home.getString(R.string.msg_ask_for_location_service_title),
                shadowOf((AlertDialog) shown.get(shown.size() - 2)).getTitle().toString());
        assertFalse(wasStarted(UnlockDoorActivity.class));
        Settings.Secure.putInt(home.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location on and coarse location granted, Unlock goes ahead.
        home.startUnlockSequence(null);
        assertTrue(wasStarted(UnlockDoorActivity.class));
    }
}
