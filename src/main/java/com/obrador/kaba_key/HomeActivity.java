/*
 * Main screen for unlocking the selected room's door and for reaching room information or key
 * selection. onResume rebuilds the UI, listens for local SMS_FROM_TELMEREX broadcasts that trigger
 * a key sync, checks for expired keys, and shows any dialog queued through setPendingDialog;
 * onPause stops listening. When there are no keys or no active key, NoAvailableKeysActivity is
 * started for a result. A cancelled result from any request other than a PIN change closes this
 * screen. On Android M and later, unlocking first requires the location service and coarse
 * location permission when the Bluetooth adapter lacks multiple-advertisement support.
 */
package com.obrador.kaba_key;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.obrador.kaba_key.utilities.KabaCardManager;
import com.obrador.kaba_key.views.DialogCreator;
import com.obrador.kaba_key.views.KabaClickableSpan;

public class HomeActivity extends KabaKeysSynchronizedActivity {
	/**
	 * Static, so a dialog queued by setPendingDialog before this activity resumes stays pending
	 * until onResume shows it and clears it.
	 */
	private static boolean dialogPending = false;

	private static String title = null;

	private static String message = null;

	/**
	 * Request code used for each launch of NoAvailableKeysActivity from this screen.
	 */
	private final int homeRequestCode = 5;

	private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ROOM-KEY", "Received SMS from Northwind; let's check on the server to see if this means we have a new key.");
			synchronizeKeys();
		}
	};
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PIN change results always go to the base class; a cancelled result from any other
		// request, such as backing out of NoAvailableKeysActivity, finishes this screen.
		if (requestCode == REQ_CODE_PIN_CHANGE) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void startUnlockSequence(View v) {
		// Location checks run only from M onward, and only when the adapter cannot do multiple
		// advertisement; in every other case unlockDoor is called directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
				// The location-service dialog and the permission dialog can both appear on the
				// same tap, and neither one unlocks the door, so the user taps again once both are
				// satisfied.
				if (!isLocationEnabled(this)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.msg_ask_for_location_service_title);
					builder.setMessage(R.string.msg_ask_for_location_service);
					builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {												startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));

						}
					});
					builder.setNegativeButton("NO", null);
					builder.create().show();
				}

				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.msg_ask_for_location_title);
					builder.setMessage(R.string.msg_ask_for_location_access);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// requestPermissions exists only from M onward, so the version is
							// checked again inside the listener.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new
										String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										PERMISSION_REQUEST_COARSE_LOCATION);
							}
						}
					});
					builder.show();
				}

				// The dialogs above do not block, so this check runs straight away on the current
				// state; the door unlocks only if both conditions already hold.
				if (isLocationEnabled(this) && ContextCompat.checkSelfPermission(this, Manifest
						.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					unlockDoor();
				}
			} else {
				unlockDoor();
			}
		} else {
			unlockDoor();
		}
	}

	private void unlockDoor() {
		// If Bluetooth is off or no room key is selected, the tap does nothing.
		if (isBluetoothEnabled && KabaCardManager.hasCurrentlySelectedKey(this)) {
			if (analyticsManager != null) {
				// When analytics is available, records a DoorOpenActivated event tagged with the
				// selected room number and a FOREGROUND activation source.
				final AnalyticsEvent appEvent = analyticsManager.getEventClient().createEvent("DoorOpenActivated")
						.withAttribute("RoomNumber", KabaCardManager.getCurrentlySelectedRoomNumber(this))
						.withAttribute("ActivationSource", "FOREGROUND");

				analyticsManager.getEventClient().recordEvent(appEvent);
			}

			Intent intent = new Intent(this, UnlockDoorActivity.class);
			startActivity(intent);
		}
		// Bluetooth is disabled or there are no room selected
	}

	public static boolean isLocationEnabled(Context context) {
		// The mode starts as LOCATION_MODE_OFF, so a setting that cannot be found reads as
		// disabled; before KitKat the method always returns false.
		int locationMode = Settings.Secure.LOCATION_MODE_OFF;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		setupUI();
		// The receiver is registered here and removed in onPause, so SMS broadcasts start a sync
		// only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("SMS_FROM_TELMEREX"));

		checkForExpiredKey();

		// The queued dialog is shown once, and the static state is then cleared so it does not
		// come back on the next resume.
		if (dialogPending) {
			DialogCreator.showMessageDialog(this, title, message, null);
			dialogPending = false;
			title = null;
			message = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
	}

	@Override
	protected void onKeysReceived() {
		Log.d("ROOM-KEY", "Successful Update - refreshing data list");

		if (KabaCardManager.getDeployedKeys(false).size() == 0) {
			Intent intent = new Intent(this, NoAvailableKeysActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivityForResult(intent, homeRequestCode);
		} else {
			checkForExpiredKey();
		}
	}

	private void setupUI() {
		int numberOfKeys = KabaCardManager.getDeployedKeys(false).size();

		if (numberOfKeys == 0) {
			Intent intent = new Intent(this, NoAvailableKeysActivity.class);
			// REORDER_TO_FRONT brings an existing NoAvailableKeysActivity forward instead of
			// stacking a second one. This matters because onResume reaches this path twice, first
			// in setupUI and then through checkForExpiredKey.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivityForResult(intent, homeRequestCode);
		}

		final Button buttonShowRoomInfo = (Button) findViewById(R.id.btn_show_room);

		// With zero or one key the button opens room information; with two or more it opens room
		// selection. The tag holds the PINQueryActivity request type that clickShowRoomNumber
		// reads back.
		if (numberOfKeys < 2) {
			buttonShowRoomInfo.setText(getString(R.string.show_room_information));
			buttonShowRoomInfo.setTag(PINQueryActivity.REQUEST_ROOM_INFORMATION);
		} else {
			buttonShowRoomInfo.setText(getString(R.string.change_room_selection));
			buttonShowRoomInfo.setTag(PINQueryActivity.REQUEST_ROOM_SELECTION);
		}

		addLinkInTextfield(R.id.text_change_pin, getString(R.string.your_room_numbers_is_are_protected___),
				getString(R.string.change_pin), new KabaClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(HomeActivity.this, PINChangeActivity.class);
						intent.putExtra(PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_EXTRA, PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_UNLOCK);

						startActivityForResult(intent, REQ_CODE_PIN_CHANGE);
					}
				});
	}

	public void clickShowRoomNumber(View v) {
		Intent intent = new Intent(this, PINQueryActivity.class);
		// The int tag set in setupUI becomes the request type, and the button's current text
		// becomes the title of the PIN screen.
		intent.putExtra("PIN_REQUEST_TYPE_TAG", (int) v.getTag());
		intent.putExtra("PIN_REQUEST_TITLE_TAG", ((Button) v).getText().toString());

		startActivity(intent);
	}

	public static void setPendingDialog(String title, String message) {
		dialogPending = true;
		HomeActivity.title = title;
		HomeActivity.message = message;
	}

	private void checkForExpiredKey() {
		// KabaCardManager reports whether an unexpired key remains. If none does, the no-keys
		// screen is started, and the UI is rebuilt in either case.
		boolean hasActiveKey = KabaCardManager.checkForExpiredKey(this);

		if (!hasActiveKey) {
			Intent intent = new Intent(this, NoAvailableKeysActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivityForResult(intent, homeRequestCode);
		}

		setupUI();
	}

	public void clickSupportNumber(View view) {
		// The left button only dismisses the dialog; the right button calls customer services.
		DialogCreator.showChoiceDialog(this, getString(R.string.dialog_help_title) + "\n" +
				getString(R.string.phone_support_number), null, getString(R.string.generic_cancel), getString(R.string.generic_call), new com.obrador.kaba_key.views.DialogInterface.OnDiagChoiceListener() {
			@Override
			public void onButtonRight() {
				HomeActivity.this.callCustomerServices();
			}

			@Override
			public void onButtonLeft() {
			}
		});
	}
}
