/*
 * Runs the app end to end under Robolectric against a WalletServer on a local URL. Before each
 * test, setUp starts the server, points the app at it through a system property and switches
 * Bluetooth LE on. Each test launches the launcher activity, works real views and broadcasts, and
 * follows screens with next(), which takes intents off the app's started-activity queue. Waits go
 * through waitFor(), which polls while running the main looper. stopApp() clears the card manager
 * and the static activity state that would otherwise carry over into the next test.
 */
package com.obrador.kaba_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.telephony.GsmAlphabet;
import com.countrypicker.CountryPicker;
import com.obrador.kaba_key.ble.BLEDataHandler;
import com.obrador.kaba_key.gcm.GcmIntentService;
import com.obrador.kaba_key.gcm.GcmManager;
import com.obrador.kaba_key.utilities.DataStore;
import com.obrador.kaba_key.utilities.KabaCardManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The number as the server stores it: country code 353 followed by the 871234567 the tests
     * type.
     */
    private static final String NUMBER = "353871234567";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Looked up once per test instance; its shadow state is switched on or off to drive the
     * Bluetooth overlay.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private WalletServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so registrations, SMS records and room keys from one test
        // never reach another.
        server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
        System.setProperty("kaba.server.url", server.url());
        // Bluetooth must be on and LE reported as supported, or the login screen covers the form
        // with its Bluetooth overlay.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws Exception {
        // The card manager and static state are released before the server goes away.
        stopApp();
        System.clearProperty("kaba.server.url");
        server.stop();
    }

    @Test
    @Config(qualifiers = "en-rZA")
    public void newUserRegistersWithTheSmsCodeAndPushesSynchronise() throws Exception {
        Activity login = launch();
        EditText prefix = login.findViewById(R.id.edit_phone_number_prefix);
        EditText number = login.findViewById(R.id.edit_phone_number);
        TextView country = login.findViewById(R.id.edit_country);
        CheckBox privacy = login.findViewById(R.id.check_login);
        View register = login.findViewById(R.id.btn_register);
        // The locale's country (South Africa) is not offered: no country, so Register stays disabled.
        assertEquals("", country.getText().toString());
        number.setText("871234567");
        privacy.setChecked(true);
        assertFalse(register.isEnabled());
        // A typed prefix finds its country.
        prefix.setText("+44");
        assertEquals("United Kingdom", country.getText().toString());
        assertTrue(register.isEnabled());
        privacy.setChecked(false);
        assertFalse(register.isEnabled());
        privacy.setChecked(true);
        // Three digits are not enough for the login form, so Register turns off again.
        number.setText("123");
        assertFalse(register.isEnabled());
        number.setText("871234567");

        ((View) country.getParent()).performClick();
        idle();
        CountryPicker picker = (CountryPicker) ((LoginActivity) login).getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) ((ViewGroup) picker.getView()).getChildAt(0);
        // Every entry starting with "Ireland" is clicked; picking it fills in both the country
        // name and the +353 prefix.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith("Ireland")) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals("Ireland", country.getText().toString());
        assertEquals("+353", prefix.getText().toString());
        assertTrue(register.isEnabled());

        register.performClick();
        // Register starts the token screen, which echoes the prefix and number back with a space
        // between them.
        Activity token = start(next());
        assertEquals("+353 871234567", ((TextView) token.findViewById(R.id.text_entered_phone)).getText().toString());
        View tokenRegister = token.findViewById(R.id.btn_register);
        assertFalse(tokenRegister.isEnabled());
        // The code reaches the app only as a delivered SMS built from the text the server sent to
        // this number; the token screen's Register is then clicked.
        app.sendOrderedBroadcast(sms(server.lastSms(NUMBER)), null);
        idle();
        tokenRegister.performClick();
        assertEquals(PINSelectionActivity.class.getName(), next().getComponent().getClassName());
        // Registration leaves the user marked in the persistent store and on the server.
        assertTrue(KabaCardManager.getCardManager().getPersistentStore().isUserRegistered());
        assertTrue(server.isRegistered(NUMBER));

        // A push (no payload) makes the SDK synchronise: the room key the server now has arrives.
        server.addRoomKey(NUMBER, "room-101", 1, "101", "2099-01-01 12:00");
        // Granting the push sender permission lets the test's own broadcast through to the push
        // receiver.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        push();
        // Synchronising runs off the main thread, so the test polls for the deployed key count to
        // reach one.
        waitFor(() -> KabaCardManager.getDeployedKeys(false).size() == 1);
        // The push service lets go of the wake lock the receiver took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With the app not running, the push goes through GCMDeFiActivity, which starts the SDK.
        stopApp();
        // A second key is added so the count can rise to two once this second push is handled.
        server.addRoomKey(NUMBER, "room-102", 1, "102", "2099-01-01 12:00");
        push();
        Intent defi = next();
        assertEquals(GCMDeFiActivity.class.getName(), defi.getComponent().getClassName());
        start(defi);
        // GCMDeFiActivity starts the push service; the test runs it directly to finish the
        // synchronise.
        runService(shadowOf(app).getNextStartedService());
        waitFor(() -> KabaCardManager.getDeployedKeys(false).size() == 2);
    }

    @Test
    public void registrationErrorsAreShownAndRegisterStillWorks() throws Exception {
        Activity login = launch();
        // The server fails the next call with this code, which the app shows as the "SMS not sent"
        // dialog.
        server.failNextCall(69300);
        fillForm(login);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertDialog("SMS not sent", "No SMS could be sent to 871234567. Please check the number.");

        // After the error the form still works: Register goes on to the token screen.
        login.findViewById(R.id.btn_register).performClick();
        Activity token = start(next());
        EditText code = token.findViewById(R.id.edit_token);
        View register = token.findViewById(R.id.btn_register);
        String sent = server.lastSms(NUMBER).substring("Your registration token: ".length());
        // Picks a six-digit code certain to differ from the one sent, so the server rejects it.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        register.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertDialog("Invalid key", "This room key is not valid.");

        // A call that cannot be made (no valid server URL) leaves Register working.
        KabaCardManager.getCardManager().getPersistentStore().saveServerURL("no server");
        code.setText(sent);
        register.performClick();
        assertDialog("Error", "No connection to the server. Please check your network connection.");
        KabaCardManager.getCardManager().getPersistentStore().saveServerURL(server.url());
        register.performClick();
        assertEquals(PINSelectionActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void registeredUserGoesOnToPinSelectionOrHome() throws Exception {
        // Because the server already knows the number, Register skips the token screen and goes
        // straight to PIN selection.
        server.setRegistered(NUMBER);
        fillForm(launch());
        assertEquals(PINSelectionActivity.class.getName(), next().getComponent().getClassName());

        // A restart keeps the persistent store: with no PIN set the app returns to PIN selection,
        // and once a PIN is set it goes Home.
        restart();
        assertEquals(PINSelectionActivity.class.getName(), next().getComponent().getClassName());
        DataStore.setPINSet(app);
        restart();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void privacyLinkAboutBluetoothOverlayAndReaderMessages() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        Activity login = launch();
        View overlay = login.findViewById(R.id.layout_bt_disabled);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Bluetooth is off", ((TextView) login.findViewById(R.id.text_bt_error_title)).getText().toString());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The overlay hides only after the app receives the state-change broadcast, not just from
        // the adapter's state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(View.GONE, overlay.getVisibility());

        TextView privacy = login.findViewById(R.id.check_login);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent web = next();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/privacy",
                shadowOf((WebView) start(web).findViewById(R.id.web_view)).getLastLoadedUrl());

        ((Toolbar) login.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about_menu_item, 0);
        assertDialog("About", "App version: 1.0\nSDK version: 1.13.3.0\nPhone: Not registered");

        // Without analytics (its start failed), Bluetooth off on resume and a lock's answer still show.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class).create();
        // Clearing the analytics manager before start and resume checks that the overlay and
        // reader messages do not depend on it.
        second.get().analyticsManager = null;
        assertEquals(View.VISIBLE, second.start().resume().get().findViewById(R.id.layout_bt_disabled).getVisibility());
        // A reader reply that the app turns into the "Access not granted" dialog.
        second.get().onReceiveIDCMessageFromReader(new BLEDataHandler(new byte[] {0x00, 0x01, 0x05}));
        assertDialog("Access not granted", "The door did not accept your room key. Please try again or call support.");
    }

    /** A push message (with no payload) as the system hands it to the app's receiver, which starts the push service. */
    private void push() {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "YOUR_GCM_SENDER_ID"));
        idle();
        // The receiver only starts the push service; the test then runs that service itself.
        runService(shadowOf(app).getNextStartedService());
    }

    private static void runService(Intent intent) {
        // Fails the test if the started service is not the push service.
        assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and passes it one start command (flags 0, start id 1), so its work
        // runs in the test.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Launches the activity the manifest names as launcher, and waits for its push registration. */
    private Activity launch() throws Exception {
        Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Waits until a push registration id is stored, so pushes sent later have somewhere to go.
        waitFor(() -> !new GcmManager(app).getRegistrationId().isEmpty());
        return launcher;
    }

    /** The app's process ends: the card manager is released and the app's static state is gone. */
    private static void stopApp() {
        // Releases the card manager so the next launch creates a new one.
        KabaCardManager.finalise();
        // The active-activity count goes back to zero, as in a new process, so a push with no
        // activity left running goes through GCMDeFiActivity.
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "activeActivityCount", 0);
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "isBLESupported", true);
    }

    private void restart() throws Exception {
        stopApp();
        launch();
    }

    private Activity start(Intent intent) {
        try {
            // setup() takes the activity through create, start, resume and visible; a class name
            // that does not load fails the test as an AssertionError.
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Flushes work the activity posted while starting, such as dialogs or follow-on
            // screens.
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ireland's prefix typed, the number, the privacy box, then Register. */
    private static void fillForm(Activity login) {
        ((EditText) login.findViewById(R.id.edit_phone_number_prefix)).setText("+353");
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("871234567");
        ((CheckBox) login.findViewById(R.id.check_login)).setChecked(true);
        // Register sends the request at once; callers wait for the dialog or the next screen.
        login.findViewById(R.id.btn_register).performClick();
    }

    /** The next screen the app starts, waiting for it. */
    private Intent next() throws Exception {
        // A one-element array holds the intent, because the lambda cannot assign a local variable.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // screen started and never the same one twice.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Dismissing and resetting clears the latest dialog, so a later wait for a non-null dialog
        // only sees a new one.
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, which is how results posted from background
        // threads reach the UI in the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline; past it the assertion fails with "timed out" instead of the loop
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each poll first runs the main looper, then sleeps 10 ms so background threads get
            // time to finish.
            idle();
            Thread.sleep(10);
        }
    }

    /** The system's SMS_RECEIVED broadcast for a text, as a GSM SMS-DELIVER PDU. */
    private static Intent sms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A fixed 15-byte header comes first, then the packed text.
        pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x55, 0x00, 0x00, 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00}, 0, 15);
        // The body is the text in GSM 7-bit packed form, as the header expects.
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        // The receiver reads "pdus" as an array of byte arrays, one per message part; here there
        // is a single part.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
    }
}
