/*
 * Turns the server's ExchangeSEData reply into a secure-element data callback. onResponse parses
 * the "status" object with Gson, reads the long "operationId" and base64-decodes "data", then
 * passes all three to SEDataCallback.onSeData. Error replies and badly formed replies both end in
 * the callback's fail method.
 */
package com.telmerex.a.handler;

import android.util.Base64;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.telmerex.wallet.callback.SEDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the ExchangeSEData reply: "operationId" and the base64 "data" for the secure element,
 * the same fields the ExchangeSEDataResult request answers with.
 */
public final class ExchangeSEDataListener extends ServerResponseHandler {

    private final SEDataCallback listener;

    public ExchangeSEDataListener(SEDataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        listener.fail(errorCode, errorMessage);
    }

    @Override
    protected final void onResponse(JSONObject response) {
        Status status;
        long operationId;
        byte[] data;
        try {
            status = new Gson().fromJson(response.getJSONObject("status").toString(), Status.class);
            operationId = response.getLong("operationId");
            // Base64.decode throws IllegalArgumentException on bad base64, so the multi-catch
            // below covers bad encoding as well as missing or mistyped JSON fields.
            data = Base64.decode(response.getString("data"), Base64.DEFAULT);
        } catch (JSONException | IllegalArgumentException e) {
            // Code -1 marks a reply that could not be parsed. The return keeps onSeData from
            // running with unassigned values.
            listener.fail(-1, "Incorrectly formatted response from server");
            return;
        }
        listener.onSeData(status, operationId, data);
    }
}
