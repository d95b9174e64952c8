/*
 * Collects a country prefix and a phone number and starts SMS-confirmed wallet registration.
 * Before any of that, checkAppState sends an already registered user on to Home or PIN selection.
 * When waitForManager is set, that check runs on a background thread once cardManagerLock is
 * notified; otherwise it runs inline. Text watchers normalize the prefix, keep the country name
 * and flag in sync, and re-evaluate the register button, which needs the privacy box checked, a
 * known country prefix and 8 to 15 combined digits. The registration listener either reports the
 * failure through analytics and a dialog or moves on to Home, PIN selection or TokenActivity.
 */
package com.obrador.kaba_key;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.PropertyKeys;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.obrador.kaba_key.utilities.DataStore;
import com.obrador.kaba_key.utilities.ServerErrorParser;
import com.obrador.kaba_key.views.DialogCreator;
import com.obrador.kaba_key.views.KabaClickableSpan;
import com.obrador.kaba_key.views.KabaProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity to collect phone number and start registration with server
 */

public class LoginActivity extends KabaBaseActivity {
    /**
     * One of the three conditions enableRegister requires before the button is enabled.
     */
    private boolean isPrivacyChecked = false;
    /**
     * Set only after registerWallet returns without throwing, and cleared in both listener
     * callbacks; clickRegister ignores taps while it is true.
     */
    private boolean isRegistering = false;

    private static final boolean PREVENT_SMS_WHEN_FAILED_ONCE = false;
    private CountryPicker mCountryPicker;
    private ImageButton buttonRegister;
    private View activityRootView;

    /**
     * Digits-only number of the request in progress; set in clickRegister and reset on success.
     */
    private String numberSent = "";

    private KabaProgressDialog mProgressDialog;

    private CheckBox checkBox;

    /**
     * Local part of the number only; the prefix is read from its own field whenever it is needed.
     */
    private String phoneNumber = "";
    /**
     * Tag value that marks a programmatic prefix edit; setCountry sets it around setText so the
     * prefix watcher returns early for that edit.
     */
    private static final int TAG_SKIP_ONCHANGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new KabaProgressDialog(this);

        mCountryPicker = CountryPicker.newInstance(this, getString(R.string.select_country));

        // The check's result is ignored on this path: if the user is registered, checkAppState
        // launches the next activity and finishes this one while the layout below is still built.
        // An interrupt while waiting simply finishes the activity.
        if (waitForManager) {
            new Thread(new Runnable() { public void run() {
                try {
                    synchronized (cardManagerLock) {
                        cardManagerLock.wait();
                        checkAppState();
                    }
                } catch (InterruptedException e) {
                    finish();
                }
            }}).start();
        } else if(checkAppState() == false) {
            // Returns before setContentView because another activity has been started and this one
            // finished.
            return;
        }

        setContentView(R.layout.activity_login);

        // Preselects the country from the device locale; if the picker has no country for that
        // code, the fields stay as they are.
        final String userCountryCode = getResources().getConfiguration().locale.getCountry();
        final Country userCountry = mCountryPicker.getCountryWithCode(userCountryCode);
        if( userCountry != null)
            setCountry(userCountry);

        setupLayout();

        //Check if play services are present and enabled
        gcmManager.checkPlayServices(this);
    }

    /**
     * Ensure the user (if registered) has the password set, and is good to enter the rest of the app
     * @return true to continue to the login activity; false if some other activity is launched (specifically Home or PIN selection)
     */
    private boolean checkAppState() {
        // Registered with a PIN leads to Home, registered without a PIN leads to PIN selection,
        // and unregistered clears the stored last phone number. If the store throws, the error is
        // printed and true is returned, so the login screen is shown.
        try {
            if(getCardManager().getPersistentStore().isUserRegistered()) {
                if(DataStore.isPINSet(this)) {
                    launchHomeActivity();
                    return false;
                } else {
                    launchNewPinActivity();
                    return false;
                }
            } else {
                SharedPreferences prefs = getSharedPreferences("PREFS_KABA", MODE_PRIVATE);
                prefs.edit().remove("PREFS_KEY_LAST_PHONE_USED").apply();
            }
        } catch (PersistentStoreException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void setupLayout() {
        activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
            }
        });

        checkBox = (CheckBox) findViewById(R.id.check_login);
        buttonRegister = (ImageButton) findViewById(R.id.btn_register);

        final EditText editPhoneNumberPrefix = (EditText) findViewById(R.id.edit_phone_number_prefix);
        final EditText editPhoneNumber = (EditText) findViewById(R.id.edit_phone_number);

        editPhoneNumberPrefix.addTextChangedListener ( new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText calls afterTextChanged synchronously, so the tag set in setCountry
                // covers exactly that one edit.
                if(Integer.valueOf(TAG_SKIP_ONCHANGE).equals(editPhoneNumberPrefix.getTag())) {
                    return;
                }

                // Editing s here calls this watcher again with the new text. Example: typing "+12"
                // matches the first branch and becomes "+1 2", and the nested call then changes
                // nothing. "+1 " with only the space left becomes "+1", and "44" becomes "+44".
                if(s.toString().length() > 2 && s.toString().charAt(1) == '1'
                        && s.toString().charAt(2) != ' ') {
                    // If the user has entered a '1' prefix for Canada or the US, add additional
                    // space formatting to make it easier to ensure the full number starts correctly
                    s.insert(2, " ");
                } else if(s.toString().length() == 3 && s.toString().charAt(2) == ' ') {
                    // Only the '+1' prefix and its trailing space are left - remove the space again
                    s.delete(2, 3);
                } else if(s.toString().length() == 0 || (s.toString().length() > 0 && s.toString().charAt(0) != '+')) {
                    // Add '+' to start of countryprefix if not present
                    s.insert(0, "+");
                }

                // Spaces and '+' are stripped before lookup, so "+1 268" is looked up as "1268".
                // The country is updated only when the picker finds a match.
                final String countryPrefix = s.toString().replaceAll("[ \\+]","");
                final Country c = mCountryPicker.getCountryWithPrefix(countryPrefix);
                if(c != null) {
                    // setCountry rewrites the whole prefix text, which moves the cursor, so the
                    // caret position is saved and restored around it.
                    final int selection = editPhoneNumberPrefix.getSelectionStart();
                    setCountry(c);
                    editPhoneNumberPrefix.setSelection(selection);
                }
                enableRegister();
            }
        });

        editPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = s.toString().length() > 0 ? s.toString() : "";
                enableRegister();
            }
        });

        // Stays disabled until enableRegister sees all three conditions met.
        buttonRegister.setEnabled(false);

        // The span opens the privacy policy URL in WebActivity through the "URL" extra.
        addLinkInTextfield(R.id.check_login, getString(R.string.activity_login_privacy),
                getString(R.string.activity_login_privacy_title),
                new KabaClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                        intent.putExtra("URL", getString(R.string.privacy_policy_url));
                        startActivity(intent);
                    }
                });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isPrivacyChecked = isChecked;
                    enableRegister();
                }
        });
    }

    /**
     * Resolves the string resource "country_code_" plus the lowercased code by name at runtime.
     * getIdentifier returns 0 when no such resource exists, and getString then throws, so every
     * code passed in needs a matching resource.
     */
    public static String prefixForCountry(Context c, String country) {
        String prefix = "+" +
                c.getString(c.getResources().
                        getIdentifier("com.obrador.kaba_key:string/country_code_" + country.toLowerCase(Locale.ENGLISH), null, null));
        // Example: a resource value of "1268" gives "+1268", which is longer than 4 characters and
        // becomes "+1 268". "44" gives "+44", which is left unchanged.
        if(prefix.length() > 4) {
            // Add in a space character separator after the first 2 characters for long country codes
            prefix = new StringBuffer(prefix).insert(2, " ").toString();
        }
        return prefix;
    }

    public void pickCountry(View v) {

        mCountryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        // The callback sets the country, closes the picker and re-checks the button, since the
        // prefix has just changed.
        mCountryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(Country country) {
                setCountry(country);
                mCountryPicker.dismiss();
                enableRegister();
            }
        });

    }

    private void setCountry(Country country) {

        TextView countryName = (TextView)findViewById(R.id.edit_country);
        countryName.setText(country.getName());

        ImageView countryFlag = (ImageView)findViewById(R.id.image_country_flag);
        // The flag drawable is looked up by name as "flag_" plus the lowercased country code.
        countryFlag.setImageResource(this.getResources().getIdentifier("com.obrador.kaba_key:drawable/flag_" + country.getCode().toLowerCase(Locale.ENGLISH), null, null));

        //User tag to allow skipping the aftertextchanged result
        EditText countryPhonePrefix = (EditText)findViewById(R.id.edit_phone_number_prefix);
        // Setting the tag before setText and resetting it after keeps the prefix watcher from
        // reformatting or re-looking up the canonical prefix.
        countryPhonePrefix.setTag(TAG_SKIP_ONCHANGE);
        countryPhonePrefix.setText(prefixForCountry(this, country.getCode()));
        countryPhonePrefix.setTag(0);
    }

    private void enableRegister() {
        final EditText editPhoneNumberPrefix = (EditText) findViewById(R.id.edit_phone_number_prefix);
        final String countryPrefix = editPhoneNumberPrefix.getText().toString().replaceAll("[ \\+]", "");
        final Country c = mCountryPicker.getCountryWithPrefix(countryPrefix);
        boolean countryCodeValid = (c != null);
        String phoneNumberWithCountry = countryPrefix + phoneNumber;
        // Example: prefix "+44" and number "7911123456" give "447911123456", 12 digits, so the
        // button is enabled if the privacy box is checked. "+1" with "1234" gives 5 digits, so it
        // stays disabled.
        buttonRegister.setEnabled(isPrivacyChecked && countryCodeValid && isNumberValid(phoneNumberWithCountry));
    }

    private final RegistrationListener initiateRegistrationListener = new RegistrationListener() {

        @Override
        public void fail(final int errorCode, final String errorMsg) {
            int code = errorCode;
            isRegistering = false;
            mProgressDialog.dismiss();
            // An error code of -1 is reported to analytics and the dialog as the no-connection
            // code.
            if(errorCode == -1) {
                code = ServerErrorParser.ERROR_CODE_NO_CONNECTION;
            }
            TextView countryCodeEdit = (TextView) findViewById(R.id.edit_phone_number_prefix);
            // Uses the raw prefix text, including '+' and spaces, so the analytics ID is its first
            // five characters. For example, "+44" and "7911123456" give "+4479".
            String phoneNumberWithCountry =countryCodeEdit.getText().toString() + phoneNumber;
            if (analyticsManager != null) {
                AnalyticsEvent event = analyticsManager.getEventClient().createEvent("RegistrationFailure")
                        .withMetric("RegistrationFailureCode", (double) code)
                        .withAttribute("RegistrationID", phoneNumberWithCountry.substring(0, 5));
                analyticsManager.getEventClient().recordEvent(event);
            }
            DialogCreator.showStatusErrorDialog(LoginActivity.this, phoneNumber, errorMsg, code, null);
        }

        @Override
        public void success(final boolean alreadyRegistered, final String walletInstanceId) {
            isRegistering = false;
            mProgressDialog.dismiss();
            numberSent = "";

            // A number already registered on the server is marked registered locally, so
            // checkAppState routes it directly on later launches. If the save fails it is only
            // logged and navigation still goes ahead.
            if (alreadyRegistered) {

                try {
                    getCardManager().getPersistentStore().saveUserRegistered(true);
                } catch (PersistentStoreException e) {
                    Log.e("KABA-KEY", "Could not save registration configuration", e);
                }

                if (DataStore.isPINSet(LoginActivity.this)) {
                    launchHomeActivity();
                } else {
                    launchNewPinActivity();
                }


            } else {
                TextView countryCodeEdit = (TextView) findViewById(R.id.edit_phone_number_prefix);
                // Keeps the formatted prefix and adds a space, for example "+44 7911123456". This
                // activity is not finished here, so backing out of TokenActivity returns to it.
                String phoneNumberWithCountry = countryCodeEdit.getText().toString() + " " + phoneNumber;
                Intent i = new Intent(LoginActivity.this, TokenActivity.class);
                i.putExtra("phone_number", phoneNumberWithCountry);
                startActivity(i);
            }
        }
    };

    public void clickRegister(View v) {
        if (isRegistering == false) {
            EditText countryCodeEdit = (EditText) findViewById(R.id.edit_phone_number_prefix);
            // Sends digits only. For example, "+1 268" and "5551234" become "12685551234".
            String phoneNumberWithCountry = countryCodeEdit.getText().toString().replaceAll("\\+", "").replaceAll(" ", "") + phoneNumber;
            final List<Property> info = new ArrayList<>();

            info.add(new Property(PropertyKeys.PHONE_NUMBER.getName(), phoneNumberWithCountry));

            try {
                // numberSent, isRegistering and the progress dialog are set only after this call
                // returns. On ServerParamException they stay unchanged, so the user can tap again.
                getCardManager().registerWallet(initiateRegistrationListener, info, phoneNumberWithCountry, ConfirmationMethod.SMS);
                numberSent = phoneNumberWithCountry;
                isRegistering = true;
                // showProgress returns the dialog instance, which replaces the stored field.
                mProgressDialog = mProgressDialog.showProgress();
            } catch (ServerParamException e) {
                Log.w("KABA-KEY", "Server configuration incorrect", e);
                DialogCreator.showStatusErrorDialog(this, phoneNumber, e.getMessage(), ServerErrorParser.ERROR_CODE_NO_CONNECTION, null);
            }
        }
    }

    /**
     * Only the length of the combined digits is checked, inclusive from 8 to 15; the characters
     * themselves are not checked here.
     */
    private boolean isNumberValid(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length()>=8 && phoneNumber.length()<=15)
            return true;
        return false;
    }

    private void launchHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // A zero transition swaps screens without animation, and finish takes the login screen off
        // the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    private void launchNewPinActivity() {
        Intent choosePINIntent = new Intent(this, PINSelectionActivity.class);
        startActivity(choosePINIntent);
        overridePendingTransition(0, 0);
        // Same routing as launchHomeActivity: no transition animation, and this activity is
        // removed from the back stack.
        finish();
    }
}
