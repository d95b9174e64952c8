/*
 * Registers with Google Cloud Messaging for a sender ID off the main thread and reports the
 * outcome to a listener on the UI thread. doInBackground returns either the registration ID or a
 * marker string, and onPostExecute routes the result to registrationSuccess or
 * registrationFailure.
 */
package com.obrador.kaba_key.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * GCM Registration Task for Background Execution
 */
class PushRegistrationTask extends AsyncTask<Void, Void, String> {

    /**
     * Returned when registration throws IOException, and checked in onPostExecute so that it never
     * reaches the listener as an ID.
     */
    private static final String GCM_FAILURE = "GCM_FAILURE";

    private final GoogleCloudMessaging gcm;
    private final String senderId;

    private final PushRegistrationListener listener;

    public PushRegistrationTask(PushRegistrationListener listener, Context context, String senderId) {

        this.listener = listener;
        this.senderId = senderId;
        // The instance is obtained when the task is constructed, so the context must be usable at
        // that point.
        gcm = GoogleCloudMessaging.getInstance(context);
    }

    @Override
    protected String doInBackground(Void... params) {

        String registrationId = GCM_FAILURE;
        try {
            Log.d("KABA-KEY", "GCM - Registering");
            registrationId = gcm.register(senderId);

        } catch (IOException ex) {
        }
        return registrationId;
    }

    @Override
    protected void onPostExecute(String registrationId) {

        Log.d("KABA-KEY", "GCM - Register - result: " + registrationId);

        // fire callback!
        if ((registrationId != null) && !registrationId.isEmpty() && !registrationId.equals(GCM_FAILURE)) {
            listener.registrationSuccess(registrationId);
        } else {
            listener.registrationFailure();
        }
    }
}
