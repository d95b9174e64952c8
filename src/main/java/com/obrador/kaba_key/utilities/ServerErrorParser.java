package com.obrador.kaba_key.utilities;

import android.content.Context;

import com.obrador.kaba_key.R;

/**
 * A class to process the error response from the HTTP Connection
 */
public class ServerErrorParser {

    /* Error Codes */
    public final static int ERROR_CODE_NO_CONNECTION = 14724;

    /* Data Members */
    private final String formattedTitle;
    private final String formattedMessage;

    /* Getters */
    public String getFormattedTitle() { return formattedTitle; }
    public String getFormattedMessage() { return formattedMessage; }

    /* Constructor */
    public ServerErrorParser(Context context, int code, String responseMessage, String responseNode) {

        // Maps server error codes to localized text. Unknown codes fall back to the default title
        // and message.
        switch (code) {
            case 69300:
                //  No SMS was sent for the given node number
                formattedTitle = context.getString(R.string.error_sms_title);
                // The node number returned by the server is inserted into the SMS error message
                // format.
                formattedMessage = String.format(context.getString(R.string.error_sms_message), responseNode);
                break;
            case 49010:
            case 49200:
                //  The given key is not a valid Ekey.
                formattedTitle = context.getString(R.string.error_invalid_ekey_title);
                formattedMessage = context.getString(R.string.error_invalid_ekey_message);
                break;
            // This is the code the app itself uses for a missing connection, so it shares the
            // default title but has its own message.
            case ERROR_CODE_NO_CONNECTION:
                //  No connection to the server
                formattedTitle = context.getString(R.string.error_default_title);
                formattedMessage = context.getString(R.string.error_no_connectivity);
                break;
            default:
                formattedTitle = context.getString(R.string.error_default_title);
                formattedMessage = context.getString(R.string.error_default_message);
                break;
        }
    }
}
