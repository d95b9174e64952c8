/*
 * Shows the room number of the key KabaCardManager has selected, reading it on each resume and
 * again whenever the synchronized base activity reports keys, and closes itself once no key is
 * selected.
 */
package com.obrador.kaba_key;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obrador.kaba_key.utilities.KabaCardManager;
import com.obrador.kaba_key.views.KabaClickableSpan;

/**
 * Shows the room of the selected key, with a link to change the PIN.
 */
public class RoomInformationActivity extends KabaKeysSynchronizedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_information);

        // The change_pin words become a link; tapping it starts PINChangeActivity for a result,
        // with an extra saying the change returns to room information.
        addLinkInTextfield(R.id.text_change_pin, getString(R.string.your_room_numbers_is_are_protected___),
                getString(R.string.change_pin), new KabaClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(RoomInformationActivity.this, PINChangeActivity.class);
                        intent.putExtra(PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_EXTRA,
                                PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_ROOM_INFO);

                        startActivityForResult(intent, REQ_CODE_PIN_CHANGE);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume so a room changed on another screen shows when this one returns.
        showRoom();
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onKeysReceived() {
        // Without a selected key there is no room to show.
        if (!KabaCardManager.hasCurrentlySelectedKey(this)) {
            finish();
        } else {
            showRoom();
        }
    }

    private void showRoom() {
        TextView roomNumber = (TextView) findViewById(R.id.text_room_number);
        // The text comes straight from KabaCardManager for the current selection; nothing is
        // cached here.
        roomNumber.setText(KabaCardManager.getCurrentlySelectedRoomNumber(this));
    }
}
