/*
 * Reads the next operation named in a successful server reply and hands it to
 * NextOperationCallback. A missing key, malformed JSON or a name outside Operation each end in
 * fail with code -1, and server errors are passed to fail unchanged.
 */
package com.telmerex.a.handler;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.callback.NextOperationCallback;
import com.telmerex.wallet.model.Operation;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationHandler extends ServerResponseHandler {

    private NextOperationCallback listener;

    public OperationHandler(BaseListener listener) {
        this.listener = (NextOperationCallback) listener;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        listener.fail(errorCode, errorMessage);
    }

    @Override
    protected final void onResponse(JSONObject response) {
        try {
            if (response.has("operation")) {
                // valueOf needs the exact, case-sensitive constant name, so e.g. "foo" throws
                // IllegalArgumentException, which is caught below.
                Operation operation = Operation.valueOf(response.getString("operation"));
                listener.onNextOperation(operation);
            } else {
                listener.fail(-1, "Operation not returned by server.");
            }
        } catch (JSONException jse) {
            listener.fail(-1, "Incorrectly formatted response from server");
        } catch (IllegalArgumentException iae) {
            listener.fail(-1, "Unknown operation returned by server.");
        }
    }
}
