package com.obrador.kaba_key.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Wakeful receiver so the device stays awake until the service has started.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	/*
	 * Receives the push message and hands it to GcmIntentService for processing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		String packageName = context.getPackageName();
		String className = GcmIntentService.class.getName();
		// Redirects the incoming intent to GcmIntentService explicitly.
		ComponentName comp = new ComponentName(packageName, className);
		
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
