/*
 * Reports the result of starting wallet registration to InitiateRegistrationCallback. A success
 * passes the string values of "walletInstanceId" and "token". Error 49000 passes the flag true
 * with both values null, and other errors go to fail.
 */
package com.telmerex.a.handler;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.callback.InitiateRegistrationCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletInstanceHandler extends ServerResponseHandler {

    private InitiateRegistrationCallback listener;

    public WalletInstanceHandler(BaseListener listener) {
        this.listener = (InitiateRegistrationCallback) listener;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        if (errorCode == 49000) {
            listener.onRegistrationInitiated(true, null, null);
        } else {
            listener.fail(errorCode, errorMessage);
        }
    }

    @Override
    protected final void onResponse(JSONObject response) {
        String walletInstanceId = null;
        String registrationToken;
        try {
            walletInstanceId = null;
            // A key that is missing or holds a non-string leaves its value null rather than
            // failing.
            if (response.has("walletInstanceId")) {
                Object value = response.get("walletInstanceId");
                if (value instanceof String) {
                    walletInstanceId = (String) value;
                }
            }

            registrationToken = null;
            if (response.has("token")) {
                Object value = response.get("token");
                if (value instanceof String) {
                    registrationToken = (String) value;
                }
            }
        } catch (JSONException jse) {
            // Cannot process JSON - no registration token
            registrationToken = null;

        }

        // After a JSONException the token is null, but walletInstanceId keeps any value read
        // before the throw.
        listener.onRegistrationInitiated(false, walletInstanceId, registrationToken);
    }
}
