package com.telmerex.a.handler;

import com.google.gson.Gson;
import com.elrevia.params.Status;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for server handlers: every path through handleResponse calls exactly one of onResponse or
 * onError.
 */
public abstract class ServerResponseHandler {

    private JSONObject responseObject = null;

    public final void handleResponse(JSONObject response) {

        Status status = null;
        boolean isSuccess = false;

        if (response != null) {
            try {
                status = this.parseStatus(response);

                if (status != null) {
                    new StringBuilder("BaseServerHandler - Status Response (CODE):")
                            .append(status.getCode());
                    new StringBuilder("BaseServerHandler - Status Response (DESC):")
                            .append(status.getDescription());
                }

                // Only status code 29000 counts as success; any other code, or no status, goes to
                // onError.
                if (status != null && status.getCode() == 29000) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } finally {

                // Dispatch sits in finally, so a RuntimeException from parsing still reaches a
                // callback before it propagates.
                if (isSuccess) {
                    // Passes the object that holds "status", not necessarily the top-level
                    // response.
                    this.onResponse(this.responseObject);
                } else {
                    if (status != null) {
                        this.onError(status.getCode(), status.getDescription());
                    } else {
                        this.onError(-1, "Response does not contain status");
                    }
                }
            }
        } else {
            this.onError(-1, "No response from server");
        }
    }

    private Status parseStatus(JSONObject response) {

        Status status = null;

        try {
            new StringBuilder("BaseServerHandler - JSON Response:")
                    .append(response.toString(5));

            // Walks keys until "status", or an object that holds it; each other key must hold an
            // object, which replaces responseObject. E.g. {"x":{"status":{...}}} picks the inner
            // object.
            Iterator<String> it = response.keys();

            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("status")) {
                    responseObject = response;
                    break;
                } else {
                    responseObject = response.getJSONObject(key);
                    new StringBuilder("BaseServerHandler - JSON Top Level Object:\n").append(responseObject.toString(5));
                    if (responseObject.has("status")) {
                        break;
                    }
                }
            }

            // Throws JSONException if no object checked carries "status", NullPointerException if
            // the response has no keys, and ClassCastException if "status" is no object.
            JSONObject statusObject = (JSONObject) responseObject.get("status");

            Gson gson = new Gson();
            status = gson.fromJson(statusObject.toString(), Status.class);
        } catch (JSONException | NullPointerException | ClassCastException e) {
            // Returns null, so handleResponse reports "Response does not contain status".
        }

        return status;
    }

    protected abstract void onError(int errorCode, String errormessage);

    protected abstract void onResponse(JSONObject response);
}
