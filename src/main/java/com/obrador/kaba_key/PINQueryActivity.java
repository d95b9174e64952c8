package com.obrador.kaba_key;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrador.kaba_key.views.DialogCreator;

/**
 * Asks for the PIN before a protected screen opens: request type 1 opens the room information,
 * 2 the room selection. Type 3 is the PIN change (PINChangeActivity), which also shows the new-PIN
 * field and saves the new PIN itself.
 */
public class PINQueryActivity extends KabaBaseActivity {
    public static final String PIN_REQUEST_TYPE_TAG = "PIN_REQUEST_TYPE_TAG";
    public static final String PIN_REQUEST_TITLE_TAG = "PIN_REQUEST_TITLE_TAG";

    /**
     * Values of the PIN_REQUEST_TYPE_TAG extra. With the default 0, a right PIN opens nothing.
     */
    static final int REQUEST_ROOM_INFORMATION = 1;
    static final int REQUEST_ROOM_SELECTION = 2;
    static final int REQUEST_PIN_CHANGE = 3;

    /** A subclass may set it before onCreate; the intent's extra, when given, wins. */
    protected int requestType = 0;

    protected EditText pinEntry;
    protected Button pinConfirm;
    protected String enteredPin = "";
    protected InputMethodManager inputMethodManager;

    /** Enables Submit while the entered PIN (and, for a subclass, its own fields) is well formed. */
    protected final TextWatcher editPINFormatter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            pinConfirm.setEnabled(isPinFormattedCorrectly());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestType = getIntent().getIntExtra(PIN_REQUEST_TYPE_TAG, requestType);
        setContentView(R.layout.activity_pin_query);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        TextView title = (TextView) findViewById(R.id.text_pin_title);
        // For the PIN change, its own title and the new-PIN field take the place of any title
        // passed in the intent.
        if (requestType == REQUEST_PIN_CHANGE) {
            title.setText(getString(R.string.change_pin));
            findViewById(R.id.enter_new_passcode_field).setVisibility(View.VISIBLE);
        } else if (getIntent().hasExtra(PIN_REQUEST_TITLE_TAG)) {
            title.setText(getIntent().getStringExtra(PIN_REQUEST_TITLE_TAG));
        }

        pinEntry = (EditText) findViewById(R.id.enter_passcode_field);
        pinConfirm = (Button) findViewById(R.id.btn_submit);
        // Submit starts disabled, and only the watcher enables it once the PIN has 4 to 8
        // characters.
        pinConfirm.setEnabled(false);
        pinEntry.addTextChangedListener(editPINFormatter);
    }

    public void clickSubmit(View v) {
        // Disabled during the check so that a second tap cannot submit twice. It is enabled again
        // only when the PIN is refused.
        pinConfirm.setEnabled(false);
        // Blanks are removed, as in the format check, so " 12 34" is checked as "1234".
        enteredPin = pinEntry.getText().toString().replaceAll("\\s", "");
        if (!handlePin()) {
            pinConfirm.setEnabled(true);
        }
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Checks the entered PIN. A wrong PIN is told and nothing opens; a right one opens the screen
     * of the request type (the PIN change carries on by itself).
     */
    protected boolean handlePin() {
        if (!isSecretPINCorrect(enteredPin)) {
            DialogCreator.showMessageDialog(this, getString(R.string.pin_incorrect_title),
                    getString(R.string.pin_incorrect_message), null);
            return false;
        }

        // The keyboard is hidden only for a right PIN; after a wrong one the user types again.
        inputMethodManager.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
        // Any other type, such as 0 or 3, returns true with no screen opened and this one left
        // open.
        if (requestType == REQUEST_ROOM_INFORMATION) {
            startActivity(new Intent(this, RoomInformationActivity.class));
            // Finished so that Back from the opened screen does not return to the PIN prompt.
            finish();
        } else if (requestType == REQUEST_ROOM_SELECTION) {
            startActivity(new Intent(this, ChangeRoomSelectionActivity.class));
            finish();
        }
        return true;
    }

    /**
     * The PIN, blanks removed, has 4 to 8 characters.
     */
    protected boolean isPinFormattedCorrectly() {
        String pin = pinEntry.getText().toString().replaceAll("\\s", "");
        // For example, "12 34 5" counts as 5 characters and passes, while "123" fails.
        return pin.length() >= 4 && pin.length() <= 8;
    }
}
