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
     * Marker returned when registration throws, so onPostExecute can tell failure apart.
     */
    private static final String GCM_FAILURE = "GCM_FAILURE";

    private final GoogleCloudMessaging gcm;
    private final String senderId;

    private final PushRegistrationListener listener;

    public PushRegistrationTask(PushRegistrationListener listener, Context mContext, String senderId) {

        this.listener = listener;
        this.senderId = senderId;
        gcm = GoogleCloudMessaging.getInstance(mContext);
    }

    @Override
    protected String doInBackground(Void... params) {

        String msg = GCM_FAILURE;
        try {
            Log.d("KABA-KEY", "GCM - Registering");
            // Blocking network call, which is why it runs in doInBackground.
            msg = gcm.register(senderId);

        } catch (IOException ex) {
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {

        Log.d("KABA-KEY", "GCM - Register - result: " + msg);

        // fire callback!
        if ((msg != null) && !msg.isEmpty() && !msg.equals(GCM_FAILURE)) {
            listener.registrationSuccess(msg);
        } else {
            listener.registrationFailure();
        }
    }
}
