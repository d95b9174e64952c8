package com.elrevia.sdk.listeners;

/**
 * Receives the messages the BLE plug-in and its reader send to the app.
 */
public interface SeUIListener {

	/**
	 * @param messageType a {@link com.elrevia.sdk.enums.PluginMessageTypes} type
	 * @param data the message
	 */
	void onReceiveMessageFromReader(int messageType, byte[] data);
}
