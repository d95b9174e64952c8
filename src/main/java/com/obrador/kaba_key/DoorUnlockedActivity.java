/*
 * Shows the door-unlocked confirmation and closes it by itself after 3000 ms through a Handler on
 * the thread that created the activity.
 */
package com.obrador.kaba_key;

import android.os.Bundle;
import android.os.Handler;

public class DoorUnlockedActivity extends KabaBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_door_unlocked);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 3000L);
	}
}
