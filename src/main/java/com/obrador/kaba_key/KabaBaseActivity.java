/*
 * Abstract base activity that the app's screens share for the card-manager lifecycle, the
 * Bluetooth state UI, door-access results, the key-activation countdown and PIN storage. A static
 * counter of started activities decides when to connect: the first start either registers for push
 * messaging or connects to the card manager. When the counter is back at zero, onDestroy finalises
 * the card manager. onResume checks the Bluetooth adapter and BLE support, shows or hides an error
 * layout, and listens for adapter state changes until onPause. Reader responses become analytics
 * events plus a broadcast or an access-denied dialog. The application's current-activity reference
 * is set in onResume and cleared in onPause and onDestroy, and it routes dialogs and timer
 * cancellation to the screen on top.
 */
package com.obrador.kaba_key;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.calrolix.utilities.ByteArray;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ProfileIDs;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.obrador.kaba_key.ble.BLEDataHandler;
import com.obrador.kaba_key.gcm.GcmManager;
import com.obrador.kaba_key.gcm.PushRegistrationListener;
import com.obrador.kaba_key.utilities.DataStore;
import com.obrador.kaba_key.utilities.KabaCardManager;
import com.obrador.kaba_key.views.DialogCreator;
import com.obrador.kaba_key.views.KabaClickableSpan;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The toolbar and the Bluetooth error layout are looked up by id in the subclass's layout, and
 * each is skipped when that layout lacks it.
 */
public abstract class KabaBaseActivity extends FragmentActivity {
    public static final String TAG = "KABA-KEY";

    public static final String SYNC_STARTED = "SYNC_STARTED";
    public static final String SYNC_COMPLETE = "SYNC_COMPLETE";
    public static final String SYNC_FAIL = "SYNC_FAIL";
    public static final String SYNC_NEW_CARDS = "SYNC_NEW_CARDS";
    /**
     * Broadcast action sent by onReceiveIDCMessageFromReader when the reader grants access.
     */
    static final String BLE_ACCESS_GRANTED = "BLE_ACCESS_GRANTED";

    /**
     * All of these keys live in the one private preferences file named by PREFS_KABA. The
     * encrypted PIN under PREFS_KEY_SECRET_PIN can only be decrypted with the Base64 IV under
     * PREFS_KEY_IV that was stored with it, so the two must change together.
     */
    public static final String PREFS_KABA = "PREFS_KABA";
    public static final String PREFS_ACTIVE_QUAL = "PREFS_ACTIVE_QUAL";
    public static final String PREFS_ACTIVE_APPID = "PREFS_ACTIVE_APPID";
    private static final String PREFS_KEY_SECRET_PIN = "PREFS_KEY_SECRET_PIN";
    protected static final String PREFS_KEY_LAST_PHONE_USED = "PREFS_KEY_LAST_PHONE_USED";
    private static final String PREFS_KEY_IV = "PREFS_KEY_IV";

    /**
     * Written by onResume and by bluetoothReceiver, so it tracks the adapter state while this
     * activity is resumed.
     */
    protected boolean isBluetoothEnabled = false;

    /**
     * Request code whose successful result makes onActivityResult show the PIN-changed dialog.
     */
    static final int REQ_CODE_PIN_CHANGE = 242;

    /**
     * Stays null when analytics initialisation fails in onCreate, which is why every use below
     * checks it first.
     */
    public MobileAnalyticsManager analyticsManager;
    private KabaKeyApplication application;

    /**
     * Countdown state for activateTimer: the timer, the seconds still to show, and the view that
     * shows them.
     */
    private Timer timer;
    private long timerCount;
    private TextView timerText;

    /**
     * When true, onDestroy neither finalises the card manager nor finishes the activity.
     */
    private boolean runningInBackground = false;

    private static final String GOOGLE_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * ByteArray.hexStrToBytes parses this hex string into the AES key bytes. encryptPin and
     * decryptPin must use the same key, or stored PINs no longer decrypt.
     */
    private final static String secretKey = "3F76446283A17E0CB52B77C6FDA572F1";
    private final SecureRandom random = new SecureRandom();

    /**
     * Shared by both cipher methods. decryptPin rebuilds it from the stored IV each time, while
     * encryptPin only assigns it when it generates a new IV.
     */
    private IvParameterSpec ivSpec = null;

    /**
     * onStart sets waitForManager under this lock. connectToCardManager clears the flag and
     * notifies the lock once the connection attempt ends, so code can wait on the lock until a
     * connection attempt has been made.
     */
    final Object cardManagerLock = new Object();
    boolean waitForManager = false;

    /**
     * Stays false until the keyboard is first detected, so layouts before that never force the
     * view visible.
     */
    private boolean firstLayoutComplete = false;

    /**
     * Static, so it counts started activities across every subclass. onStart increments it and
     * onStop decrements it, and zero means none is started.
     */
    private static int activeActivityCount = 0;
    /**
     * Starts true and is only ever set to false, by the technologies callback in
     * connectToCardManager.
     */
    static boolean isBLESupported = true;

    public GcmManager gcmManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper so that this library handles views
        // inflated by the activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If this throws, analyticsManager stays null and the activity runs without analytics.
            analyticsManager = MobileAnalyticsManager.getOrCreateInstance(
                    this.getApplicationContext(),
                    "YOUR_ANALYTICS_APP_ID",
                    "YOUR_COGNITO_IDENTITY_POOL_ID");
        } catch (InitializationException ex) {
            Log.e(this.getClass().getName(), "Failed to initialize Amazon Mobile Analytics", ex);
        }

        // The cast requires the manifest's application class to be KabaKeyApplication.
        application = (KabaKeyApplication) getApplication();

        gcmManager = new GcmManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The tag marks the toolbar as set up, so the menu is not inflated again each time onStart
        // runs after a stop.
        if (toolbar != null && toolbar.getTag() == null) {
            toolbar.setTag("done");
            toolbar.setTitle("");
            toolbar.inflateMenu(R.menu.main);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.about_menu_item) {
                        clickAbout();
                    }
                    // Returns false for every item, including the about item it handles.
                    return false;
                }
            });
        }

        // The connection is made only by an activity that starts while none is started. If a
        // second activity starts before the first one's onStop, it sees a count of 1 and does
        // nothing here.
        if (activeActivityCount == 0) {
            synchronized (cardManagerLock) {
                waitForManager = true;

                // An empty registration id means there is no push registration yet, so connecting
                // is left to pushListener's success callback. Otherwise the connection is made
                // straight away, while this thread still holds the lock.
                if (gcmManager.getRegistrationId().isEmpty()) {
                    Log.d(TAG, "KabaBaseActivity: No active activities - Registering for Push messaging");
                    gcmManager.registerInBackground(pushListener, GOOGLE_GCM_SENDER_ID);
                } else {
                    Log.d(TAG, "KabaBaseActivity: No active activities - Connecting to Card Manager");
                    connectToCardManager();
                }
            }
        }

        // Incremented after the check, so the check sees the count as it was before this activity
        // started.
        activeActivityCount++;
    }

    /**
     * On success it connects the card manager. On failure it only logs, so waitForManager stays
     * true and no connection is made until getCardManager is called.
     */
    private final PushRegistrationListener pushListener = new PushRegistrationListener() {
        @Override
        public void registrationSuccess(String registrationId) {
            Log.d(TAG, "KabaBaseActivity: No active activities - Connecting to Card Manager");
            connectToCardManager();
        }

        @Override
        public void registrationFailure() {
            Log.d(TAG, "KabaBaseActivity: Push registration failure");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this the target for dialogs and timer cancellation started from other activities,
        // such as onReceiveIDCMessageFromReader.
        application.setCurrentActivity(this);

        if (analyticsManager != null) {
            analyticsManager.getSessionClient().resumeSession();
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // shows the Bluetooth error layout.
        if (mBluetoothAdapter == null) {
            showBluetoothDisabledUI();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // analyticsManager is null when initialisation failed in onCreate.
            if (analyticsManager != null) {
                AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("BLENotActiveOnEntry");
                analyticsManager.getEventClient().recordEvent(appEvent);
            }

            // The disabled adapter is checked before BLE support, and isBLESupported may still be
            // true if the technologies callback has not arrived yet.
            isBluetoothEnabled = false;
            showBluetoothDisabledUI();
        } else if (!isBLESupported) {
            isBluetoothEnabled = false;

            if (analyticsManager != null) {
                AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("BLENotSupportedOnEntry");
                analyticsManager.getEventClient().recordEvent(appEvent);
            }

            showBluetoothNotSupportedUI();
        } else {
            isBluetoothEnabled = true;
            hideBluetoothDisabledUI();
        }

        // Registered on every resume and unregistered in onPause, so the two calls stay paired.
        this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onPause() {
        // Clears the application's current activity before the pause, but only if it still points
        // at this one.
        clearReferences();

        super.onPause();
        if (analyticsManager != null) {
            analyticsManager.getSessionClient().pauseSession();
            analyticsManager.getEventClient().submitEvents();
        }

        // Pairs with the registration in onResume.
        this.unregisterReceiver(bluetoothReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counterpart of the increment in onStart, so a stopped activity no longer counts as
        // started.
        activeActivityCount--;
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();

        // Runs only when no activity is started and the activity is not marked as running in the
        // background. UnlockDoorActivity leaves the card manager alive, and LoginActivity and
        // TokenActivity are never finished here.
        if (activeActivityCount == 0 && !isRunningInBackground()) {
            if (!(this instanceof UnlockDoorActivity)) {
                Log.d(TAG, "KabaBaseActivity: OnStop: Finalising Card Manager");
                KabaCardManager.finalise();
            }
            if ((!this.isFinishing()) && !(this instanceof LoginActivity) && !(this instanceof TokenActivity)) {
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful PIN change is handled here, and every other result goes to the
        // superclass.
        if (requestCode == REQ_CODE_PIN_CHANGE && resultCode == RESULT_OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Get the layout inflater
            LayoutInflater inflater = this.getLayoutInflater();

            View dialogView = inflater.inflate(R.layout.dialog_pin_changed, null);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(dialogView)
                    // Add action buttons
                    .setPositiveButton(R.string.generic_ok, null);
            final AlertDialog infoDialog = builder.create();
            // The colour is set in onShow because getButton has no button to return until the
            // dialog has been shown.
            infoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = infoDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextColor(KabaBaseActivity.this.getResources().getColor(R.color.kaba_blue));
                }
            });
            infoDialog.show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connects lazily when the holder is empty. It can still return null if that connection
     * attempt fails.
     */
    IDConnectManager getCardManager() {
        if (KabaCardManager.getCardManager() == null) {
            connectToCardManager();
        }
        return KabaCardManager.getCardManager();
    }

    /**
     * Called from onStart under cardManagerLock (Java locks are re-entrant, so the synchronized
     * block below does not block) or from the push callback. It clears waitForManager and notifies
     * whether or not the connection worked.
     */
    private void connectToCardManager() {
        Log.d(TAG, "KabaBaseActivity: OnStart: Creating Card Manager");
        KabaCardManager.completeCardManagerConnection(this);

        // The holder is read directly: getCardManager() would connect again when the connection
        // failed, and so on without end.
        if (KabaCardManager.getCardManager() != null) {
            // The list arrives asynchronously, so isBLESupported may change after onResume has
            // already checked it.
            KabaCardManager.getCardManager().requestAvailableTechnologies(new TechnologiesListener() {
                @Override
                public void supportedTechnologies(List<ProfileIDs> list) {
                    if (!list.contains(ProfileIDs.BLE)) {
                        isBLESupported = false;
                    }
                }
            });
        }

        waitForManager = false;
        synchronized (cardManagerLock) {
            // notify wakes a single thread waiting on the lock.
            cardManagerLock.notify();
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onReceiveBTMessageFromReader(byte[] message) {
    }


    /**
     * The reader's reply decides the outcome. A grant records DoorOpenSuccess and broadcasts
     * BLE_ACCESS_GRANTED, and a denial records DoorOpenFail with the error code and then informs
     * the user.
     */
    public void onReceiveIDCMessageFromReader(BLEDataHandler bleDataHandler) {

        final boolean accessGranted = bleDataHandler.isAccessGranted();

        if (accessGranted) {

            // Send Analytics
            if (analyticsManager != null) {
                AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("DoorOpenSuccess")
                        .withAttribute("RoomNumber", KabaCardManager.getCurrentlySelectedRoomNumber(this))
                        .withAttribute("BatteryStatus", bleDataHandler.getBatteryStatusString())
                        .withAttribute("ActivationSource", "FOREGROUND")
                        .withMetric("BatteryVoltage", bleDataHandler.getBatteryVoltage());
                analyticsManager.getEventClient().recordEvent(appEvent);
            }

            // Send Broadcast
            sendBroadcast(new Intent(BLE_ACCESS_GRANTED));
        } else {
            // Analytics
            if (analyticsManager != null) {
                AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("DoorOpenFail")
                        .withMetric("ErrorCode",(double)bleDataHandler.getErrorCode())
                        .withAttribute("RoomNumber", KabaCardManager.getCurrentlySelectedRoomNumber(this))
                        .withAttribute("BatteryStatus", bleDataHandler.getBatteryStatusString())
                        .withAttribute("ActivationSource", "FOREGROUND")
                        .withMetric("BatteryVoltage", bleDataHandler.getBatteryVoltage());
                analyticsManager.getEventClient().recordEvent(appEvent);
            }

            // While UnlockDoorActivity is on top, the denial message is queued on HomeActivity and
            // that activity's timer is cancelled. Its overridden cancel then deactivates the key
            // and may finish the screen. Otherwise the dialog goes to the top activity, unless
            // this one is finishing.
            if(application.getCurrentActivity() instanceof UnlockDoorActivity){
                HomeActivity.setPendingDialog(getString(R.string.activity_access_not_granted_title), getString(R.string.activity_access_not_granted_message));
                if(((KabaBaseActivity) application.getCurrentActivity()).timer != null) {
                    ((KabaBaseActivity) application.getCurrentActivity()).timer.cancel();
                }
            } else if (!this.isFinishing()) {
                DialogCreator.showMessageDialog(getTopActivityContext(), getString(R.string.activity_access_not_granted_title), getString(R.string.activity_access_not_granted_message), null);
            }
        }
    }

    private boolean isRunningInBackground() {
        return runningInBackground;
    }

    /**
     * Set by subclasses so that onDestroy skips finalising and finishing.
     */
    void setRunningInBackground(boolean runningInBackground) {
        this.runningInBackground = runningInBackground;
    }

    /**
     * Activates the key and then starts the countdown that deactivates it. closeOnComplete decides
     * whether the activity finishes when the timer is cancelled.
     */
    void activateKeyWithTimer(boolean closeOnComplete, final Context context) {
        KabaCardManager.activateKey(this);
        activateTimer(closeOnComplete, context);
    }

    private void activateTimer(final boolean finishOnComplete, final Context context) {
        // The countdown starts at 10 and is shown at once. Ticks at 1 s to 9 s show 9 down to 1,
        // and the tick at 10 s sees 1 and cancels, so the key is deactivated about ten seconds
        // after activation.
        timerCount = 10;
        if (timerText == null)
            timerText = (TextView) findViewById(R.id.text_seconds_remaining);

        updateTimerView();
        // cancel is overridden so that every cancellation path (timeout, cancelTimer, access
        // denied) deactivates the key and, when requested, finishes the activity.
        timer = new Timer() {
            @Override
            public void cancel() {
                super.cancel();
                KabaCardManager.deactivateKey(context);
                if (finishOnComplete) {
                    finish();
                }
            }
        };

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (timerCount == 1) {
                    // Read once: cancelTimer on the UI thread may set the field to null meanwhile.
                    Timer current = timer;
                    if (current != null) {
                        current.cancel();

                        if (analyticsManager != null) {
                            AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("DoorOpenTimeout")
                                    .withAttribute("RoomNumber", KabaCardManager.getCurrentlySelectedRoomNumber(context))
                                    .withAttribute("ActivationSource", "FOREGROUND");
                            analyticsManager.getEventClient().recordEvent(appEvent);
                        }
                    }
                    // Cancels this task as well. The timer itself was cancelled just above when it
                    // was still set.
                    this.cancel();
                } else {
                    timerCount--;
                    // Clamps the count so the display never shows a negative number of seconds.
                    if (timerCount < 0) timerCount = 0;
                    updateTimerView();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Removing the IV first makes encryptPin generate and store a fresh random IV for the new PIN.
     * apply() updates the in-memory preferences immediately, so encryptPin already sees the
     * removal.
     */
    void saveSecretPIN(String pin) {
        DataStore.setPINSet(this);
        SharedPreferences prefs = getSharedPreferences(PREFS_KABA, Context.MODE_PRIVATE);
        prefs.edit().remove(PREFS_KEY_IV).apply(); // force new iv for new pin
        byte[] encryptedPin = encryptPin(pin);
        prefs.edit().putString(PREFS_KEY_SECRET_PIN, Base64.encodeToString(encryptedPin, Base64.DEFAULT)).apply();
    }

    /**
     * Decrypts the stored PIN and compares it with the input. A failed decryption returns null and
     * counts as incorrect.
     */
    boolean isSecretPINCorrect(String pinToCheck) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KABA, Context.MODE_PRIVATE);

        String storedPin = prefs.getString(PREFS_KEY_SECRET_PIN, "pinDefaultValue");
        byte[] pinEncrypted = Base64.decode(storedPin, Base64.DEFAULT);
        String unencryptedPin = decryptPin(pinEncrypted);

        return (unencryptedPin != null && unencryptedPin.equals(pinToCheck));
    }

    /**
     * Encrypts the UTF-8 bytes of the PIN with AES/CBC/PKCS5Padding, using the constant key and
     * the stored IV or a newly generated one. It returns null if any cipher step throws.
     */
    private byte[] encryptPin(String pin) {
        byte[] realIV = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_KABA, Context.MODE_PRIVATE);
        String encodedString = prefs.getString(PREFS_KEY_IV, null);
        if (encodedString != null) {
            realIV = Base64.decode(encodedString, Base64.DEFAULT);
        }

        byte[] encryptedData = null;
        try {
            // Key is the built-in constant
            byte[] secret = ByteArray.hexStrToBytes(secretKey);
            SecretKeySpec keySpec = new SecretKeySpec(secret, "AES");

            // get a cipher
            Cipher eCipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //cipher is not thread safe
            // encrypt given data
            if (realIV == null) {
                Log.d(TAG, "Creating realIV");
                // The IV length equals the cipher block size, which is 16 bytes for AES.
                realIV = new byte[eCipher.getBlockSize()];
                random.nextBytes(realIV);
                // The IV is saved alongside so that decryptPin can rebuild the same
                // IvParameterSpec later.
                prefs.edit().putString(PREFS_KEY_IV, Base64.encodeToString(realIV, Base64.DEFAULT)).apply();
                ivSpec = new IvParameterSpec(realIV);
            }
            eCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] dataToEncrypt = pin.getBytes(Charset.forName("UTF-8"));
            encryptedData = eCipher.doFinal(dataToEncrypt);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            Log.w(TAG, "Issue encrypting PIN", e);
        }

        return encryptedData;
    }

    /**
     * Reverses encryptPin with the same constant key and the IV stored in preferences. It returns
     * null when decryption throws, for example with bad padding from a wrong IV or key.
     */
    private String decryptPin(byte[] encryptedPin) {
        byte[] realIV = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_KABA, Context.MODE_PRIVATE);
        String encodedString = prefs.getString(PREFS_KEY_IV, null);
        if (encodedString != null) {
            realIV = Base64.decode(encodedString, Base64.DEFAULT);
        }

        String pin = null;
        try {
            // Key is the built-in constant
            byte[] secret = ByteArray.hexStrToBytes(secretKey);
            SecretKeySpec keySpec = new SecretKeySpec(secret, "AES");

            // get a cipher
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //cipher is not thread safe
            // Must be the IV that encryptPin stored when this PIN was saved, because a different
            // IV gives a different first block of plaintext or a padding failure.
            ivSpec = new IvParameterSpec(realIV);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] unencryptedData = cipher.doFinal(encryptedPin);
            pin = new String(unencryptedData, Charset.forName("UTF-8"));

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException e) {
            Log.w(TAG, "Issue decrypting PIN", e);
        }

        return pin;
    }

    /**
     * Sets the remaining-seconds display to zero.
     */
    private void resetTimerView() {
        timerCount = 0;
        updateTimerView();
    }

    /**
     * Goes through the overridden Timer.cancel, so the key is deactivated here too. Nulling the
     * field makes a second call do nothing.
     */
    protected void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updateTimerView() {
        // Posted to the UI thread because TimerTask.run calls this from the timer's background
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerText.setText(String.valueOf(timerCount) + " " + getString(R.string.time_remaining));
            }
        });
    }

    void callCustomerServices() {
        // Without the CALL_PHONE permission it only requests it and returns, so this method does
        // not dial after the request. The call is placed on a later invocation once the permission
        // is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 0);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.phone_support_number)));
        startActivity(intent);
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra maps to ERROR. Like the transitional turning-on and turning-off
                // states, it matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "Bluetooth State Changed: " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        isBluetoothEnabled = false;
                        showBluetoothDisabledUI();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        isBluetoothEnabled = true;
                        hideBluetoothDisabledUI();
                        break;
                }
            }
        }
    };

    /**
     * May return null when no activity is currently resumed.
     */
    private Context getTopActivityContext() {
        return application.getCurrentActivity();
    }

    /**
     * Clears only when this activity is the current one, so an older activity pausing late does
     * not wipe the reference a newer activity set in onResume.
     */
    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            application.setCurrentActivity(null);
    }

    /**
     * Hides the view while the soft keyboard is judged to be open and shows it again once the
     * keyboard closes. The check runs on every global layout pass of the content root.
     */
    void hideThisWhenKeyboardAppears(int viewResId) {
        final View viewToHide = findViewById(viewResId);

        final ViewGroup activityRootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //r will be populated with the coordinates of your view that area still visible.
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // Root height minus the visible frame height is the space covered by the
                        // keyboard and system bars. For example, a root of 1920 with a visible
                        // frame of 1000 gives 920, which is more than 1920 / 4 = 480, so the view
                        // is hidden.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff > activityRootView.getRootView().getHeight() / 4) { // if more than 25% of the screen, its probably a keyboard...

                            viewToHide.setVisibility(View.GONE);

                            // From now on, layouts below the threshold restore the view.
                            firstLayoutComplete=true;
                        } else if (firstLayoutComplete) {
                            viewToHide.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * linkText must occur in wholeText, and only its first occurrence becomes the link. For
     * example, "terms" in "Read our terms" spans indexes 9 to 14.
     */
    void addLinkInTextfield(int textFieldId, String wholeText, String linkText, KabaClickableSpan linkSpan) {
        int start = wholeText.indexOf(linkText);
        int end = start + linkText.length();

        Spannable s = Spannable.Factory.getInstance().newSpannable(wholeText);
        s.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView webTextField = (TextView) findViewById(textFieldId);
        webTextField.setText(s);
        webTextField.setLinkTextColor(getResources().getColor(R.color.kaba_blue));
        // LinkMovementMethod is needed for the span to receive clicks, and the transparent
        // highlight removes the colour shown when the link is pressed.
        webTextField.setMovementMethod(LinkMovementMethod.getInstance());
        webTextField.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Shows an About dialog with the app version, SDK version and registered phone number. The SDK
     * version stays N/A and the whole version name is shown as the app version when the name does
     * not match the pattern.
     */
    public void clickAbout() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            String appVersion = versionName;
            String sdkVersion = "N/A";

            // The version name may carry both the app and the SDK version
            Pattern p = Pattern.compile("App: (.*) SDK: (.*)");
            Matcher m = p.matcher(versionName);
            if (m.find()) {
                appVersion = m.toMatchResult().group(1);
                sdkVersion = m.toMatchResult().group(2);
            }

            SharedPreferences prefs = getSharedPreferences(PREFS_KABA, Context.MODE_PRIVATE);
            // Falls back to the unregistered text when no phone number has been stored.
            String registeredPhoneNumber = prefs.getString(PREFS_KEY_LAST_PHONE_USED, getString(R.string.unregistered));

            DialogCreator.showMessageDialog(this, getString(R.string.about), String.format(getString(R.string.about_body), appVersion, sdkVersion, registeredPhoneNumber),
                    new com.obrador.kaba_key.views.DialogInterface.OnDiagMessageListener() {
                        @Override
                        public void onConfirm() {
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the subclass layout has no Bluetooth error view.
     */
    protected void hideBluetoothDisabledUI() {
        RelativeLayout btDisabledLayout = (RelativeLayout) findViewById(R.id.layout_bt_disabled);
        if (btDisabledLayout != null) {
            btDisabledLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the error layout with the disabled text and hides the keyboard. An UnlockDoorActivity
     * without that layout is finished instead.
     */
    protected void showBluetoothDisabledUI() {
        RelativeLayout btDisabledLayout = (RelativeLayout) findViewById(R.id.layout_bt_disabled);
        if (btDisabledLayout != null) {
            btDisabledLayout.setVisibility(View.VISIBLE);

            TextView titleTextView = (TextView) btDisabledLayout.findViewById(R.id.text_bt_error_title);
            TextView messageTextView = (TextView) btDisabledLayout.findViewById(R.id.text_bt_error_message);
            titleTextView.setText(getString(R.string.bluetooth_disabled));
            messageTextView.setText(getString(R.string.bluetooth_must_be_enabled___));

            hideKeyboard();
        } else if (this instanceof UnlockDoorActivity) {
            finish();
        }
    }

    /**
     * Same layout as the disabled case, with the not-supported texts. A layout without it shows
     * nothing here.
     */
    protected void showBluetoothNotSupportedUI() {
        RelativeLayout btDisabledLayout = (RelativeLayout) findViewById(R.id.layout_bt_disabled);
        if (btDisabledLayout != null) {
            btDisabledLayout.setVisibility(View.VISIBLE);

            TextView titleTextView = (TextView) btDisabledLayout.findViewById(R.id.text_bt_error_title);
            TextView messageTextView = (TextView) btDisabledLayout.findViewById(R.id.text_bt_error_message);
            titleTextView.setText(getString(R.string.bluetooth_not_supported));
            messageTextView.setText(getString(R.string.bluetooth_40_is_not_available_on_this_device));

            hideKeyboard();
        }
    }

    /**
     * The keyboard can only be hidden through the window token of a focused view, so nothing
     * happens when no view has focus.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
