package com.obrador.kaba_key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.obrador.kaba_key.utilities.KabaCardManager;

/**
 * Activity to show if no room keys are currently deployed. Provides an option to manually do
 * a server refresh to see if there are any new keys (Displays a 'SwipeToRefresh' layout)
 */
public class NoAvailableKeysActivity extends KabaKeysSynchronizedActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate. onKeysReceived and the receivers assume it is non-null.
     */
    private SwipeRefreshLayout swipeLayout;

    /**
     * This receiver is registered with LocalBroadcastManager, so it only gets in-process
     * broadcasts with the "SMS_FROM_TELMEREX" action.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("KABA-KEY", "Received SMS from Kaba; let's check on the server to see if this means we have a new key.");
            // Goes through refreshButtonPressed, so no second sync starts while a refresh is
            // already shown.
            refreshButtonPressed(null);

        }
    };

    private final BroadcastReceiver swipeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeLayout.setRefreshing(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_avail_keys);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.kaba_blue, R.color.kaba_darkblue);
    }

    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SYNC_COMPLETE");
        intentFilter.addAction("SYNC_FAIL");
        // Registered on every refresh. refreshButtonPressed blocks repeats while the spinner
        // shows, but a swipe calls onRefresh directly.
        registerReceiver(swipeReceiver, intentFilter);

        // Force a synchronization with the server
        synchronizeKeys();
    }

    public void refreshButtonPressed(View v) {
        if (!swipeLayout.isRefreshing()) {
            onRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver,
                new IntentFilter("SMS_FROM_TELMEREX")
        );
        //Force an initial synchronization
        synchronizeKeys();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // swipeReceiver is registered only after a refresh, so unregistering it can throw. Because
        // smsReceiver is unregistered first, it is still removed when that happens.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
            unregisterReceiver(swipeReceiver);
        } catch(IllegalArgumentException iae) {
            //Broadcast receiver not registered - presumably already unregistered
        }
    }

    @Override
    protected void onKeysReceived() {
        swipeLayout.setRefreshing(false);
        Log.d("KABA-KEY", "Successful Update - refreshing data list");
        // Leaves for the home screen only when a usable room key now exists. Otherwise this screen
        // stays open.
        boolean hasActiveKey = KabaCardManager.setCorrectActiveRoomKey(this);
        if(hasActiveKey) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled, so the caller can tell that no key was obtained.
        setResult(RESULT_CANCELED);
        finish();
    }
}
