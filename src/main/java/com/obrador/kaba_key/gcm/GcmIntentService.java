/*
 * Handles push intents passed on by a wakeful receiver, on the service's worker thread. If the
 * card manager exists, it processes the message and the two SDK exceptions are logged. If it does
 * not exist, the intent's extras are forwarded to an activity started in a new task. The wake lock
 * is released after either branch.
 */
package com.obrador.kaba_key.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.server.exceptions.ServerParamException;
import com.obrador.kaba_key.GCMDeFiActivity;
import com.obrador.kaba_key.utilities.KabaCardManager;

public class GcmIntentService extends IntentService
{

	public static final String APPLICATION_NOT_RUNNING = "APPLICATION_NOT_RUNNING";

	public GcmIntentService()
	{
		// The name labels the worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(KabaCardManager.getCardManager() != null) {
			try {
				KabaCardManager.getCardManager().handlePushMessage(intent);
			} catch (SETypeNotSupportedException e) {
				Log.w("KABA-KEY", "SEType not supported for Push Message Operation", e);

			} catch (ServerParamException e) {
				Log.w("KABA-KEY", "Server configuration incorrect", e);

			}
		} else {

			Bundle extras = intent.getExtras();
			Intent resultIntent = new Intent(getApplicationContext(), GCMDeFiActivity.class);
			// This flag is needed because the activity is started from a service context rather
			// than from an activity.
			resultIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.putExtras(extras);
			startActivity(resultIntent);

		}
		// Releases the wake lock GcmBroadcastReceiver took for this intent.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
