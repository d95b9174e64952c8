package com.telmerex.core.task;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.telmerex.core.callback.ExchangeCallback;

/**
 * Thread for sending APDUs and handling the response.
 */
public final class ApduExchangeTask extends Thread {
    /**
     * Data to send over the Secure Element.
     */
    private byte[] data;

    /**
     * Secure Element to transmit the data on.
     */
    private SecureElement secureElement;

    /**
     * ExchangeCallback for handling the response
     * or error.
     */
    private ExchangeCallback callback;

    /**
     * Constructor for ApduExchangeTask class.
     * @param data APDU command data
     * @param secureElement secureElement
     * @param callback callback for results
     */
    public ApduExchangeTask(byte[] data, SecureElement secureElement, ExchangeCallback callback) {
        this.data = data;
        this.secureElement = secureElement;
        this.callback = callback;
    }


    @Override
    public void run() {
        try {
            // The element is opened on every run and never closed here.
            secureElement.open(null);
            // A null result is handed to onResult as is, so the callback has to handle an empty
            // exchange itself.
            byte[] result = secureElement.exchange(null, data);
            callback.onResponse(result);
        } catch (SeConnectionException ex) {
            // Only SeConnectionException is routed to the callback; any other runtime failure ends
            // the thread with no callback.
            callback.onError(ex);
        }
    }
}
