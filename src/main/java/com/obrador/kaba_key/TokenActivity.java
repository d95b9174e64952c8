/*
 * Lets the user enter the six-digit registration code for the phone number passed in the launching
 * intent, and sends it to complete registration. A text watcher formats the input as three digits,
 * a space and three digits, and enables Register only at seven characters. While the screen is
 * resumed, a local broadcast receiver can fill the field from an SMS token. clickRegister calls
 * the card manager's completeRegistration with completeRegistrationListener, and that listener's
 * callbacks end the pending state. On success the user is marked registered and the PIN selection
 * screen opens in a new task; on failure an error dialog is shown.
 */
package com.obrador.kaba_key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.obrador.kaba_key.utilities.KabaCardManager;
import com.obrador.kaba_key.utilities.ServerErrorParser;
import com.obrador.kaba_key.views.DialogCreator;
import com.obrador.kaba_key.views.KabaProgressDialog;

public class TokenActivity extends KabaBaseActivity {

    private ImageButton buttonRegister;
    private EditText editToken;

    private KabaProgressDialog mProgressDialog;

    /**
     * True only when the field holds exactly seven characters, such as "123 456"; enableRegister
     * copies it into the Register button's enabled state.
     */
    private boolean isTokenEntered = false;
    /**
     * Set while a completeRegistration call is pending so extra taps on Register are ignored; both
     * listener callbacks clear it.
     */
    private boolean isRegistering = false;

    /**
     * Overwritten in onCreate by the intent's "phone_number" extra, which can be null; it is then
     * shown on screen, passed to error dialogs, sent to analytics and saved to preferences.
     */
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new KabaProgressDialog(this);

        setContentView(R.layout.activity_token);

        phoneNumber = getIntent().getStringExtra("phone_number");

        setupLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so SMS token broadcasts are handled only while
        // this screen is in the foreground; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("SMS_FROM_TELMEREX"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void setupLayout() {
        TextView tv = (TextView) findViewById(R.id.text_entered_phone);
        if (phoneNumber != null)
            tv.setText(phoneNumber);

        hideThisWhenKeyboardAppears(R.id.logo_top);

        buttonRegister = (ImageButton) findViewById(R.id.btn_register);
        editToken = (EditText) findViewById(R.id.edit_token);

        editToken.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Trace: typing "1234" gives length 4 with '4' at index 3, so a space is inserted
                // to give "123 4"; the insert re-runs this method, which now finds the space and
                // leaves it alone. Deleting back to "123 " gives length 4 with a space at index 3,
                // so the space is removed to give "123".
                if (s.toString().length() > 3 && s.toString().charAt(3) != ' ') {
                    s.insert(3, " ");
                } else if (s.toString().length() == 4 && s.toString().charAt(3) == ' ') {
                    s.delete(3, 4);
                }

                // Seven characters means three digits, the inserted space and three more digits;
                // characters beyond seven turn Register off again.
                isTokenEntered = s.toString().length() == 7;
                enableRegister();
            }
        });

        editToken.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cursor is hidden after an editor action; show it again on click.
                        editToken.setCursorVisible(true);
                    }
                });

        editToken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The cursor is hidden after any editor action and shown again by the click
                // listener above.
                textView.setCursorVisible(false);
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(textView.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false lets the default editor action handling continue; only Enter key
                // events also close the soft keyboard.
                return false;
            }
        });

        // Register starts disabled until the watcher sees a full code.
        buttonRegister.setEnabled(false);
    }

    /**
     * The View parameter matches the signature Android uses for click handlers declared in a
     * layout.
     */
    public void goBack(View sender) {
        super.finish();
    }

    private void enableRegister() {
        buttonRegister.setEnabled(isTokenEntered);
    }

    public void clickRegister(View view) {
        if (!isRegistering) {
            // A push registration ID is required before the code is sent; if it is empty, an error
            // dialog is shown and nothing is submitted.
            if (!gcmManager.getRegistrationId().isEmpty()) {
                // Strips the formatting space, so "123 456" becomes "123456" before validation.
                String token = editToken.getEditableText().toString().replaceAll("\\s", "");
                if (isTokenValid(token)) {
                    // The flag is set only once the call is made, so after an exception, which is
                    // shown as an error, Register can be tapped again.
                    try {
                        getCardManager().completeRegistration(completeRegistrationListener, token);
                        isRegistering = true;
                        mProgressDialog = mProgressDialog.showProgress();
                    } catch (SeConnectionException e) {
                        Log.w("KABA-KEY", "Failure to communicate with SE", e);
                        // 0 is no server code, so the default error is shown.
                        DialogCreator.showStatusErrorDialog(this, phoneNumber, e.getMessage(), 0, null);
                    } catch (ServerParamException e) {
                        Log.w("KABA-KEY", "Server configuration incorrect", e);
                        DialogCreator.showStatusErrorDialog(this, phoneNumber, e.getMessage(), ServerErrorParser.ERROR_CODE_NO_CONNECTION, null);
                    }
                } else {
                    // Reached when the stripped text is not exactly six digits; the field keeps
                    // its contents.
                    DialogCreator.showMessageDialog(this, getString(R.string.activity_login_incorrect_credentials_title), getString(R.string.activity_login_incorrect_credentials_message), null);
                }
            } else {
                DialogCreator.showMessageDialog(this, "Error", "Device not registered for push messaging", null);
            }
        }
    }

    private boolean isTokenValid(String token) {
        // The token must be 6 digits
        return token != null && token.matches("\\d{6}");
    }

    /**
     * Fills the field only with a token that is six digits once whitespace is removed; any other
     * token is ignored without a message. Setting the text runs the watcher, which reinserts the
     * space and sets isTokenEntered.
     */
    private void handleToken(String token) {
        if (token != null && !token.isEmpty()) {
            String digits = token.replaceAll("\\s", "");
            if (isTokenValid(digits)) {
                editToken.setText(digits);
                enableRegister();
            }
        }
    }

    private void launchNewPinActivity() {
        Intent choosePINIntent = new Intent(this, PINSelectionActivity.class);
        // Clearing the task means Back on the PIN screen does not return to this registration
        // screen or the screens before it.
        choosePINIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(choosePINIntent);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("KABA-KEY", "LoginActivity: Broadcast received");
            // Only broadcasts with this action that carry a non-empty SMS_REGISTRATION_TOKEN extra
            // reach handleToken.
            if (intent.getAction().equals("SMS_FROM_TELMEREX")) {
                if (intent.hasExtra("SMS_REGISTRATION_TOKEN")) {
                    String token = intent.getStringExtra("SMS_REGISTRATION_TOKEN");

                    if (!token.isEmpty()) {
                        handleToken(token);
                    }
                }
            }
        }
    };

    private final RegistrationListener completeRegistrationListener = new RegistrationListener() {
        @Override
        public void fail(int code, String description) {
            // Dismissing the dialog and clearing isRegistering lets the user tap Register again
            // after the error.
            mProgressDialog.dismiss();
            isRegistering = false;
            // A code of -1 is reported as the no-connection error, so that is what both the
            // analytics metric and the dialog receive.
            if (code == -1) {
                code = ServerErrorParser.ERROR_CODE_NO_CONNECTION;
            }

            if (analyticsManager != null) {
                // Only the first four characters of the phone number are sent as the
                // RegistrationID attribute.
                AnalyticsEvent appEvent = analyticsManager.getEventClient()
                        .createEvent("RegistrationFailure")
                        .withMetric("RegistrationFailureCode", (double) code)
                        .withAttribute("RegistrationID", phoneNumber.substring(0, 4));
                analyticsManager.getEventClient().recordEvent(appEvent);
            }

            DialogCreator.showStatusErrorDialog(TokenActivity.this, phoneNumber, description, code, null);
        }

        @Override
        public void success(boolean alreadyRegistered, final String walletInstanceId) {
            mProgressDialog.dismiss();
            isRegistering = false;
            // If a PersistentStoreException is thrown, the steps after it are skipped, including
            // opening the PIN screen, but finish() below still closes this screen.
            try {
                if (analyticsManager != null) {
                    AnalyticsEvent appEvent = analyticsManager.getEventClient()
                            .createEvent("RegistrationSuccess")
                            .withAttribute("RegistrationID", phoneNumber.substring(0, 4));
                    analyticsManager.getEventClient().recordEvent(appEvent);
                }

                // The registered flag is saved before keys are fetched and the PIN screen opens,
                // so a store failure stops the rest of the sequence.
                getCardManager().getPersistentStore().saveUserRegistered(true);

                KabaCardManager.getDeployedKeys(true);

                // Store last used phone number
                SharedPreferences prefs = getSharedPreferences("PREFS_KABA", MODE_PRIVATE);
                // Saved under PREFS_KEY_LAST_PHONE_USED in the private PREFS_KABA preferences.
                prefs.edit().putString("PREFS_KEY_LAST_PHONE_USED", phoneNumber).apply();

                launchNewPinActivity();
            } catch (PersistentStoreException e) {
                Log.e("KABA-KEY", "Could not save registration configuration", e);
            }
            finish();
        }
    };
}
