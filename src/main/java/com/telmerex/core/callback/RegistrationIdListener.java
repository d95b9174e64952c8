package com.telmerex.core.callback;

/**
 * Receives the SD card's serial, which the registration sends to the server.
 */
public interface RegistrationIdListener {

	void onRegistrationId(String registrationId);
}
