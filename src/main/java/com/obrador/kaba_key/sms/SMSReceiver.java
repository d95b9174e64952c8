package com.obrador.kaba_key.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Sends local broadcasts when an SMS carries a token or mentions kaba.
 */
public class SMSReceiver extends BroadcastReceiver
{

    private static final String SMS_EXTRA_NAME = "pdus";

    public static final String SMS_FROM_TELMEREX = "SMS_FROM_TELMEREX";
    public static final String SMS_REGISTRATION_TOKEN = "SMS_REGISTRATION_TOKEN";

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.d("KABA-KEY", "SMSReceiver: SMS Received");

        // Get the SMS message
        Bundle bundle = intent.getExtras();

        // Retrieve the sms message received
        if (bundle != null)
        {
            // A PDU is a "protocol data unit", which is the industry format for an SMS message
            Object[] pdus = (Object[]) bundle.get(SMS_EXTRA_NAME);

            // A multipart SMS arrives as several PDUs; each is checked separately, so a token
            // split across parts is not found.
            if(pdus != null) {
                // Very basic implementation of a function to read a message:
                // looks for a token, otherwise checks whether the text mentions kaba
                for (Object pdu : pdus)
                {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                    // Read but not used for filtering; any sender is accepted.
                    String senderNum = sms.getDisplayOriginatingAddress();
                    String message = sms.getDisplayMessageBody();

                    String token = retrieveTokenFromSMS(message);

                    // The token broadcast carries the six-digit token under
                    // SMS_REGISTRATION_TOKEN.
                    if(token != null) {
                        // Send Local Broadcast carrying the token
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(SMS_FROM_TELMEREX);
                        broadCastIntent.putExtra(SMS_REGISTRATION_TOKEN, token);

                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                    else if (message.toLowerCase().contains("kaba")) {

                        Log.d("KABA-KEY", "SMSReceiver: SMS from Kaba");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                        broadcastManager.sendBroadcast(new Intent(SMS_FROM_TELMEREX));
                    }

                }
            }
        }
    }

    /**
     * Returns the parsed token or null; only a non-empty token aborts the broadcast.
     */
    private String retrieveTokenFromSMS (String message) {

        String token = TokenParser.retrieveTokenFromMessage(message);

        if(token != null && !token.isEmpty()) {
            // Stop the SMS broadcast from reaching other receivers
            abortBroadcast();
        }
        return token;
    }
}
