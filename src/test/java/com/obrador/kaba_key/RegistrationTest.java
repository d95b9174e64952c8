package com.obrador.kaba_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.countrypicker.CountryPicker;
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
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String NUMBER = "353871234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private WalletServer server;

    @Before
    public void setUp() throws Exception {
        server = new WalletServer("YOUR_USERNAME", "YOUR_PASSWORD").start();
        System.setProperty("kaba.server.url", server.url());
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws Exception {
        KabaCardManager.finalise();
        ReflectionHelpers.setStaticField(KabaBaseActivity.class, "activeActivityCount", 0);
        server.stop();
    }

    @Test
    @Config(qualifiers = "en-rZA")
    public void newUserRegistersWithTheSmsCode() throws Exception {
        final Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        EditText prefix = login.findViewById(R.id.edit_phone_number_prefix);
        TextView country = login.findViewById(R.id.edit_country);
        assertEquals("", country.getText().toString());

        // The locale's country (South Africa) is not offered; a typed prefix still finds its country.
        prefix.setText("+44");
        assertEquals("United Kingdom", country.getText().toString());

        ((View) country.getParent()).performClick();
        idle();
        CountryPicker picker = (CountryPicker) ((LoginActivity) login).getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) ((ViewGroup) picker.getView()).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().startsWith("Ireland")) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        assertEquals("Ireland", country.getText().toString());
        assertEquals("+353", prefix.getText().toString());

        View register = login.findViewById(R.id.btn_register);
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("123");
        ((CheckBox) login.findViewById(R.id.check_login)).setChecked(true);
        assertFalse(register.isEnabled());
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText("871234567");
        assertTrue(register.isEnabled());
        ((CheckBox) login.findViewById(R.id.check_login)).setChecked(false);
        assertFalse(register.isEnabled());
        ((CheckBox) login.findViewById(R.id.check_login)).setChecked(true);

        register.performClick();
        final Activity token = next(login);
        assertTrue(token instanceof TokenActivity);
        assertEquals("+353 871234567", ((TextView) token.findViewById(R.id.text_entered_phone)).getText().toString());

        waitFor(() -> server.lastSms(NUMBER) != null);
        app.sendOrderedBroadcast(sms(server.lastSms(NUMBER)), null);
        idle();
        View tokenRegister = token.findViewById(R.id.btn_register);
        assertTrue(tokenRegister.isEnabled());
        tokenRegister.performClick();
        Activity pin = next(token);
        assertTrue(pin instanceof PINSelectionActivity);
        assertTrue(KabaCardManager.getCardManager().getPersistentStore().isUserRegistered());
        assertTrue(server.isRegistered(NUMBER));
    }

    /** Launches the activity the manifest names as launcher. */
    private Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity start(Intent intent) {
        try {
            Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the given one starts next, waiting for it. */
    private Activity next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** The system's SMS_RECEIVED broadcast for a text, as a GSM SMS-DELIVER PDU. */
    private static Intent sms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x55, 0x00, 0x00, 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00}, 0, 15);
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
    }
}
