package com.elrevia.sdk.listeners;

import com.calrolix.secureelement.SeConnectionException;

/**
 * Told the outcome of activating or deactivating a card in the BLE plug-in.
 */
public interface BLEListener {

	void success();

	/**
	 * Receives the cause of the failed activation or deactivation.
	 */
	void failure(SeConnectionException e);
}
