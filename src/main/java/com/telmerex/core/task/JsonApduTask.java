package com.telmerex.core.task;

import com.google.gson.Gson;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.Status;
import com.telmerex.core.callback.ActivationCallback;
import com.telmerex.core.session.BleActivator;

import org.json.JSONObject;

/**
 * Thread for sending JSONAPDUs and processing the reply.
 */
public final class JsonApduTask extends Thread {
    /**
     * JSON APDU command.
     */
    private JSONObject apdu;

    /**
     * BLE activator handed in by the caller; not used by this task.
     */
    private BleActivator activator;

    /**
     * Secure Element to send data to.
     */
    private SecureElement secureElement;

    /**
     * Activation callback for handling the APDU response.
     */
    private ActivationCallback callback;

    /**
     * GSON object for parsing JSONAPDU responses.
     */
    private Gson gson;

    /**
     * Constructor for JsonApduTask class.
     * @param apdu APDU to send
     * @param activator BleActivator
     * @param secureElement SecureElement to exchange data on
     * @param callback completion callback
     */
    public JsonApduTask(JSONObject apdu, BleActivator activator, SecureElement secureElement, ActivationCallback callback) {
        this.apdu = apdu;
        this.activator = activator;
        this.secureElement = secureElement;
        this.callback = callback;
        gson = new Gson();
    }

    @Override
    public void run() {
        // Encoded with the platform default charset; the reply at 66 is decoded the same way, so
        // both ends must agree on it.
        byte[] jsonApdu = apdu.toString().getBytes();

        // Only checked once before the exchange; an interrupt arriving after this point does not
        // stop the send or the callbacks.
        if (!this.isInterrupted()) {
            try {
                secureElement.open(null);
                // The JSON text goes to the element as the raw command; a null channel argument is
                // passed exactly as in open.
                byte[] responseData = secureElement.exchange(null, jsonApdu);
                if (responseData != null) {
                    String jsonApduResponse = new String(responseData);
                    // The reply must parse as a Status with a code; code 0 means success and every
                    // other value is turned into an error.
                    Status status = gson.fromJson(jsonApduResponse, Status.class);

                    if (status.getCode() != 0) {
                        String statusMsg;
                        // Codes not listed here, positive ones included, fall through to "Unknown
                        // Error"; the raw reply is still kept in the exception.
                        switch (status.getCode()) {
                            case -100: statusMsg = "There was no file found with the given filename."; break;
                            case -101: statusMsg = "Authentication failed (access group is wrong etc.)."; break;
                            case -102: statusMsg = "One of the parameters used to access the data in the storage was invalid."; break;
                            case -103: statusMsg = "The item already exists in the keychain."; break;
                            case -104: statusMsg = "The keychain access group is missing in the entitlements or has the wrong value in the code."; break;
                            case -200: statusMsg = "Internal (undefined) error."; break;
                            case -201: statusMsg = "The operation is not WRITE, READ, DELETE or INVENTORY (or the operation value is undefined)"; break;
                            case -202: statusMsg = "A necessary key/value combination is missing in the JSON Apdu"; break;
                            case -2:   statusMsg = "The precondition was sent (in a READ or DELETE) and did not match the hash computed from the data (= data has changed)."; break;
                            default:   statusMsg = "Unknown Error"; break;
                        }
                        throw new SeConnectionException(responseData, statusMsg);
                    }
                } else {
                    throw new SeConnectionException(responseData, "No response data returned");
                }
            } catch (RuntimeException ex) {
                // Errors, a reply that is not a Status among them, skip onSuccess, so the callback
                // gets exactly one of onError or onSuccess for each run.
                callback.onError(ex);
                return;
            }

            callback.onSuccess();
        }
    }
}
