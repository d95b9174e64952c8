/*
 * Turns a device-registration server reply into a DeviceIdListener call. On success the "deviceId"
 * string is Base64-decoded into bytes and passed with the flag false. Error code 49000 is passed
 * as the flag true with no id, and any other error goes to fail.
 */
package com.telmerex.a.handler;

import android.util.Base64;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.wallet.callback.DeviceIdListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdHandler extends ServerResponseHandler {

    private DeviceIdListener listener;

    public DeviceIdHandler(BaseListener listener) {
        // The cast throws ClassCastException unless the listener also implements DeviceIdListener.
        this.listener = (DeviceIdListener) listener;
    }

    @Override
    protected final void onError(int errorCode, String errorMessage) {
        if (errorCode == 49000) {
            listener.onDeviceRegistered(true, null);
        } else {
            listener.fail(errorCode, errorMessage);
        }
    }

    @Override
    protected final void onResponse(JSONObject response) {
        byte deviceId[] = null;
        try {
            if (response.has("deviceId")) {
                Object value = response.get("deviceId");
                if (value != null) {
                    if (value instanceof String) {
                        deviceId = Base64.decode(((String) value).getBytes(), Base64.DEFAULT);
                    }
                }
            }
        } catch (JSONException jse) {
            /* Couldn't get deviceId - send no device ID */
        }

        // deviceId stays null when the key is missing, holds a non-string, or reading it throws.
        listener.onDeviceRegistered(false, deviceId);
    }
}
