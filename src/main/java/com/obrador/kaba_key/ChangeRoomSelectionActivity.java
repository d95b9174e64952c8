/*
 * Lists the deployed room keys, in reverse of the order KabaCardManager returns them, and lets the
 * user pick one as the current key. onCreate builds the list, then starts a key synchronization.
 * When the synchronization finishes, onKeysReceived closes the screen, jumps to room information
 * for a single key, or refreshes the list with keys whose checkout has not expired. Tapping a row
 * saves that key as selected and highlights its room number in the adapter.
 */
package com.obrador.kaba_key;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrevia.params.WalletApplication;
import com.obrador.kaba_key.adapters.RoomKeyAdapter;
import com.obrador.kaba_key.utilities.KabaCardManager;
import com.obrador.kaba_key.views.KabaClickableSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChangeRoomSelectionActivity extends KabaKeysSynchronizedActivity {

	private ListView roomsList;
	private RoomKeyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_room_selection);

		addLinkInTextfield(R.id.text_change_pin, getString(R.string.your_room_numbers_is_are_protected___),
				getString(R.string.change_pin), new KabaClickableSpan() {
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(ChangeRoomSelectionActivity.this, PINChangeActivity.class);
						intent.putExtra(PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_EXTRA, PINChangeActivity.PIN_CHANGE_GOES_BACK_TO_ROOM_SELECT);

						startActivityForResult(intent, REQ_CODE_PIN_CHANGE);
					}
				});

		roomsList = (ListView) findViewById(R.id.list_rooms);
		roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (adapter != null) {
					final WalletApplication application = adapter.getAppInPosition(position);

					// Saving is posted to this thread's looper, so it runs after the click handler
					// returns; the adapter highlight below is therefore updated before the
					// selection is saved.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							KabaCardManager.saveNewSelectedKey(application, ChangeRoomSelectionActivity.this);
						}
					});

					// The room number comes from the key's custom metadata under "roomnumber", and
					// the cast requires that value to be a String.
					String roomNumber = (String) application.getMetadata().getCustomParameters().get("roomnumber");
					adapter.setSelectedRoomNumber(roomNumber);
				}
			}
		});

		setUpKeyList();
		synchronizeKeys();
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onKeysReceived() {
		int numberOfKeys = KabaCardManager.getDeployedKeys(false).size();

		// With no keys left, or no selected key after the sync, there is nothing to choose, so the
		// screen closes.
		if (numberOfKeys == 0 || !KabaCardManager.hasCurrentlySelectedKey(this)) {
			finish();
		} else if (numberOfKeys == 1) {
			Intent intent = new Intent(this, RoomInformationActivity.class);
			startActivity(intent);
			finish();
		} else {
			Log.d("ROOM-KEY", "Successful Update - refreshing data list");
			refreshData();
		}
	}

	private void refreshData() {
		// Unlike setUpKeyList, a refresh drops keys whose checkout has expired before it reverses
		// the order.
		List<WalletApplication> filteredDeployedKeys = new ArrayList<WalletApplication>();

		for (WalletApplication app : KabaCardManager.getDeployedKeys(false)) {
			if (!KabaCardManager.hasCheckoutExpired(app)) {
				filteredDeployedKeys.add(app);
			}
		}

		Collections.reverse(filteredDeployedKeys);

		refreshAdapterData(filteredDeployedKeys);
	}

	private void setUpKeyList() {
		List<WalletApplication> filteredDeployedKeys = KabaCardManager.getDeployedKeys(false);

		Collections.reverse(filteredDeployedKeys);

		adapter = new RoomKeyAdapter(this, R.layout.listitem_room_number, filteredDeployedKeys);

		// With an empty list the ListView gets no adapter here; refreshAdapterData attaches it
		// later.
		if (!filteredDeployedKeys.isEmpty()) {
			roomsList.setAdapter(adapter);
		}
	}

	private void refreshAdapterData(List<WalletApplication> walletApps) {
		if (adapter != null) {
			// Attaches the adapter on the first refresh with a non-null list, in case setUpKeyList
			// skipped it because there were no keys.
			if (roomsList.getAdapter() == null && walletApps != null) {
				roomsList.setAdapter(adapter);
			}

			adapter.refreshKeyList(walletApps);
		}
	}
}
