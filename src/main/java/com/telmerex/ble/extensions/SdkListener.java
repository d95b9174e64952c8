package com.telmerex.ble.extensions;

/**
 * What the BLE plug-in needs from the SDK that loads it: messages for the app, and the SDK's
 * config parameters.
 */
public interface SdkListener {

    /** Hands a plug-in message (a {@code PluginMessageTypes} state, its data or null) to the app. */
    void sendMessageToUI(int messageType, byte[] data);

    /** The SDK's stored value of a config parameter, or null. */
    String getConfigParam(String key);
}
