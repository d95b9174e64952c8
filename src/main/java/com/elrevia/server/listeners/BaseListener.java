package com.elrevia.server.listeners;

/**
 * Base of the listeners of server requests: told when a request fails.
 */
public interface BaseListener {

	/**
	 * Every server request listener receives failures here, with a code and a message.
	 */
	void fail(int errorCode, String errorMessage);
}
