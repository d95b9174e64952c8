package com.telmerex.core.callback;

/**
 * Result of one operation sent to a secure element: an activation, a deactivation or a command.
 */
public interface ActivationCallback {

	/**
	 * Success carries no data; only the outcome is reported.
	 */
	void onSuccess();

	void onError(Exception e);
}
