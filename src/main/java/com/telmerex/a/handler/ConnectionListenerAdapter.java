package com.telmerex.a.handler;

import com.elrevia.server.listeners.ConnectionListener;

import org.json.JSONObject;

/**
 * Handles replies that carry only a status: success or failure goes to the ConnectionListener.
 */
public class ConnectionListenerAdapter extends ServerResponseHandler {

    /**
     * Never null in use; every reply is passed on to it.
     */
    private final ConnectionListener listener;

    public ConnectionListenerAdapter(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        // Error code and message are passed on unchanged.
        listener.fail(errorCode, errorMessage);
    }

    @Override
    protected final void onResponse(JSONObject response) {
        // The reply body is not read; any non-error reply counts as success.
        listener.success();
    }
}
