/*
 * Adds a new-PIN field to the PIN query screen and saves it only once the current PIN has been
 * verified. clickSubmit strips whitespace from both fields and calls handlePinChange. That method
 * relies on the parent's handlePin to check enteredPin; on success it saves the new PIN and
 * finishes with RESULT_OK, otherwise it re-enables the confirm button. requestType is set before
 * the parent's onCreate runs, and an optional extra chooses the "back to" label.
 */
package com.obrador.kaba_key;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Lets the user change the PIN: the current PIN is verified before the new one is saved.
 */
public class PINChangeActivity extends PINQueryActivity {
    /**
     * Extra key read in onCreate. The values 1 to 3 each pick a back label; a missing or other
     * value leaves the label empty.
     */
    public static final String PIN_CHANGE_GOES_BACK_TO_EXTRA = "pingChangeBackTo";
    public static final int PIN_CHANGE_GOES_BACK_TO_UNLOCK = 1;
    public static final int PIN_CHANGE_GOES_BACK_TO_ROOM_INFO= 2;
    public static final int PIN_CHANGE_GOES_BACK_TO_ROOM_SELECT = 3;

    private EditText pinNewEntry;

    private String enteredNewPin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the parent's setup runs.
        requestType = REQUEST_PIN_CHANGE;
        super.onCreate(savedInstanceState);
        pinNewEntry = (EditText) findViewById(R.id.enter_new_passcode_field);
        pinNewEntry.addTextChangedListener(editPINFormatter);

        int previousActivity = 0;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            previousActivity = extras.getInt(PIN_CHANGE_GOES_BACK_TO_EXTRA, 0);
        }

        TextView textBack = (TextView) findViewById(R.id.text_back);
        if(previousActivity == PIN_CHANGE_GOES_BACK_TO_UNLOCK) {
            textBack.setText(getString(R.string.unlock_your_room));
        } else if(previousActivity == PIN_CHANGE_GOES_BACK_TO_ROOM_INFO) {
            textBack.setText(getString(R.string.show_room_information));
        } else if(previousActivity == PIN_CHANGE_GOES_BACK_TO_ROOM_SELECT) {
            textBack.setText(getString(R.string.change_room_selection));
        } else {
            textBack.setText("");
        }

        pinNewEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Done submits only when both fields are well formed. Otherwise false is returned
                // and the keyboard's default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE && isPinFormattedCorrectly()) {
                    clickSubmit(textView);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void clickSubmit(View v) {
        // Disabled while the PIN is checked so it cannot be submitted twice; handlePinChange
        // re-enables it on failure.
        pinConfirm.setEnabled(false);
        // remove errors entered in the 'pin' EditText by removing any blank characters
        enteredPin = pinEntry.getText().toString().replaceAll("\\s","");
        // remove errors entered in the 'pin' EditText by removing any blank characters
        enteredNewPin = pinNewEntry.getText().toString().replaceAll("\\s","");
        handlePinChange();
    }


    private void handlePinChange() {
        // handlePin checks the enteredPin value set in clickSubmit. If it returns false, the new
        // PIN is not saved.
        if(handlePin()) {
            // PIN now verified, save the new pin and quit activity
            inputMethodManager.hideSoftInputFromWindow(pinNewEntry.getWindowToken(), 0);
            saveSecretPIN(enteredNewPin);
            setResult(RESULT_OK);
            finish();
        } else {
            pinConfirm.setEnabled(true);
        }
    }

    @Override
    protected boolean isPinFormattedCorrectly() {
        // remove blanks from pin
        String pin = pinNewEntry.getText().toString().replaceAll("\\s", "");
        // The new PIN, with whitespace removed, must be 4 to 8 characters and the parent's own
        // check must also pass. For example, "12 34" becomes "1234" and passes, while "123" fails.
        return  super.isPinFormattedCorrectly()
                && pin != null
                && !pin.isEmpty()
                && pin.length() >= 4
                && pin.length() <= 8;
    }
}
