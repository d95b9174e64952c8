package com.elrevia.sdk.listeners;

/**
 * Told the outcome of a registration step.
 */
public interface RegistrationListener {

	/**
	 * @param alreadyRegistered true if the server already knew the phone
	 * @param walletInstanceId the wallet instance the server created, or null
	 */
	void success(boolean alreadyRegistered, String walletInstanceId);

	/**
	 * Called when the step fails, with a code and its description.
	 */
	void fail(int code, String description);
}
