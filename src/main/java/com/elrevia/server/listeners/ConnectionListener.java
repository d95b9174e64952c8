package com.elrevia.server.listeners;

/**
 * Told the outcome of a server request that returns no data.
 */
public interface ConnectionListener extends BaseListener {

	/**
	 * Called when the request succeeds; there is no data to pass.
	 */
	void success();
}
