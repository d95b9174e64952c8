/*
 * Marks the app as running in the background, forwards the intent this activity was launched with
 * to GcmIntentService, and then finishes at once without showing anything.
 */
package com.obrador.kaba_key;

import android.content.ComponentName;
import android.content.Intent;

import com.obrador.kaba_key.gcm.GcmIntentService;

public class GCMDeFiActivity extends KabaBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();

        setRunningInBackground(true);

        //We need to invoke the GcmIntentService
        String packageName = getPackageName();
        String className = GcmIntentService.class.getName();
        ComponentName comp = new ComponentName(packageName, className);

        // getIntent returns the same Intent object each time, so the component and extra set here
        // are carried by the intent passed to startService.
        Intent returnToServiceIntent = getIntent();
        returnToServiceIntent.setComponent(comp);
        returnToServiceIntent.putExtra("APPLICATION_NOT_RUNNING", true);

        startService(getIntent());

        finish();
    }
}
