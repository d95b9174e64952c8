/*
 * Shows how to unlock a door while the key is activated on a timer, and moves on when access is
 * granted. onResume registers a receiver for BLE_ACCESS_GRANTED broadcasts, activates the key with
 * a timer and loads the instruction animation; onPause undoes all three. The animation runs only
 * while the window has focus. When access is granted, the receiver opens DoorUnlockedActivity.
 */
package com.obrador.kaba_key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class UnlockDoorActivity extends KabaBaseActivity {
    /**
     * Rebuilt in each onResume and set to null in onPause, so onWindowFocusChanged starts or stops
     * it only between those two.
     */
    private AnimationDrawable howAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_door);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the local receiver in the token screen, this goes through the context, so it must
        // be unregistered in onPause to stay balanced.
        registerReceiver(receiver, new IntentFilter("BLE_ACCESS_GRANTED"));
        activateKeyWithTimer(true, this);

        ImageView animHow = (ImageView) findViewById(R.id.anim_how);
        animHow.setBackgroundResource(R.drawable.anim_how);
        howAnimation = (AnimationDrawable) animHow.getBackground();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Starting on focus rather than in onResume means the animation runs only once the window
        // is shown and focused.
        if (howAnimation != null) {
            if (hasFocus) {
                howAnimation.start();
            } else {
                howAnimation.stop();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        super.cancelTimer();

        if (howAnimation != null) {
            if (howAnimation.isRunning()) {
                howAnimation.stop();
            }
            howAnimation = null;
        }
    }

    public void cancel(View v) {
        // The timer is cancelled before finishing; onPause cancels it again as the screen leaves
        // the foreground.
        super.cancelTimer();
        finish();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Access was granted over BLE, so show the door as unlocked.
            Intent unlockedIntent = new Intent(UnlockDoorActivity.this, DoorUnlockedActivity.class);
            UnlockDoorActivity.this.startActivity(unlockedIntent);
        }
    };
}
