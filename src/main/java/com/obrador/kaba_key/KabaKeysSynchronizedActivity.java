/*
 * Base activity that keeps the key list in step with the server while it is in the foreground.
 * onResume registers a receiver for "SYNC_NEW_CARDS" and "SYNC_COMPLETE" and starts a Timer that
 * calls synchronizeKeys on the UI thread every 60 seconds. onPause cancels the timer and
 * unregisters the receiver, so the two methods must stay paired. On each broadcast the receiver
 * compares the deployed key count with the stored last count, records an analytics event when it
 * differs, and then calls the subclass hook onKeysReceived. Sync errors from the card manager are
 * logged and sent out as a SYNC_FAIL broadcast instead of being thrown.
 */
package com.obrador.kaba_key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.server.exceptions.ServerParamException;
import com.obrador.kaba_key.utilities.KabaCardManager;

import java.util.Timer;
import java.util.TimerTask;

public abstract class KabaKeysSynchronizedActivity extends KabaBaseActivity {
    private Timer timer;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept as a double because it is passed straight in as the metric value below.
            double keyCount = KabaCardManager.getDeployedKeys(false).size();
            // Fires on any change, including a drop. For example, with a stored count of 2 and 3
            // deployed keys, one event with 3 is recorded and 3 is stored, so a second broadcast
            // with 3 keys records nothing.
            if(keyCount != KabaCardManager.getLastKeyCount()) {
                if (analyticsManager != null) {
                    AnalyticsEvent event = analyticsManager.getEventClient().createEvent("NewKeyDeployed")
                            .withMetric("DeployedKeyCount", keyCount);
                    analyticsManager.getEventClient().recordEvent(event);
                }
                // Updated even when analytics is null, so the next comparison uses the new count.
                KabaCardManager.setLastKeyCount(keyCount);
            }
            // Runs on every broadcast, whether or not the count changed.
            onKeysReceived();
        }
    };

    /**
     * Called on the UI thread for each matching broadcast received between onResume and onPause.
     */
    protected abstract void onKeysReceived();

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SYNC_NEW_CARDS");
        intentFilter.addAction("SYNC_COMPLETE");
        registerReceiver(receiver, intentFilter);

        //pull in keys from the server every minute
        timer = new Timer();
        // A delay of 0 syncs at once on each resume. TimerTask runs on the Timer's own thread, so
        // the call is posted to the UI thread.
        timer.schedule( new TimerTask() {
            @Override
            public void run() {
                Log.d("KABA-KEY", "Scheduler: calling synchronizeKeys()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronizeKeys();
                    }
                });
            }
        },  0,      //delay
                60000);  //period in ms
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, which is why onResume creates a new one
            // each time.
            timer.cancel();
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this relies on onResume having run first.
        unregisterReceiver(receiver);
    }

    /**
     * Server, registration and store errors are logged and reported as SYNC_FAIL.
     */
    void synchronizeKeys() {
        try {
            getCardManager().synchronize();
        } catch (ServerParamException e) {
            Log.w("KABA-KEY", "Server configuration incorrect", e);
            sendBroadcast(new Intent(SYNC_FAIL));
        } catch (UserNotRegisteredException e) {
            Log.w("KABA-KEY", "User Not registered!", e);
            sendBroadcast(new Intent(SYNC_FAIL));
        } catch (PersistentStoreException e) {
            Log.w("KABA-KEY", "Store not readable", e);
            sendBroadcast(new Intent(SYNC_FAIL));
        }
    }

}
