/*
 * Both PIN fields share one watcher that re-runs isPinChosen after every edit and enables Submit
 * only while it holds; clickSubmit repeats the check, stores the PIN with saveSecretPIN and
 * replaces this screen with the home screen.
 */
package com.obrador.kaba_key;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Lets a newly registered user choose the PIN (4 to 8 characters, typed twice), stores it and goes
 * on to the home screen.
 */
public class PINSelectionActivity extends KabaBaseActivity {

    private EditText pinEntry;
    private EditText pinRepeat;
    private Button pinConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_selection);

        pinEntry = (EditText) findViewById(R.id.enter_passcode_field);
        pinRepeat = (EditText) findViewById(R.id.confirm_passcode_field);
        pinConfirm = (Button) findViewById(R.id.btn_submit);

        // One watcher serves both fields, so changing either the PIN or its repeat re-checks the
        // pair.
        TextWatcher pinWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pinConfirm.setEnabled(isPinChosen());
            }
        };
        pinEntry.addTextChangedListener(pinWatcher);
        pinRepeat.addTextChangedListener(pinWatcher);
        // Submit starts disabled because the watcher fires only on edits, and empty fields are not
        // a valid PIN.
        pinConfirm.setEnabled(false);
    }

    private String getPin() {
        return pinEntry.getText().toString().replaceAll("\\s", "");
    }

    private boolean isPinChosen() {
        String pin = getPin();
        // Blanks are dropped from both entries before comparing, so "12 34" and "1234" match and
        // count as 4 characters.
        return pin.length() >= 4 && pin.length() <= 8
                && pin.equals(pinRepeat.getText().toString().replaceAll("\\s", ""));
    }

    public void clickSubmit(View v) {
        // Checked again here so a submit with fields that don't qualify saves nothing.
        if (isPinChosen()) {
            saveSecretPIN(getPin());
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }
}
