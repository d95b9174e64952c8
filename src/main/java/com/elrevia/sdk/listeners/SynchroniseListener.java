package com.elrevia.sdk.listeners;

/**
 * Told the progress of a synchronisation with the server.
 */
public interface SynchroniseListener {

	/**
	 * Marks the start of a synchronisation, before it fails or completes.
	 */
	void synchronisationStarted();

	void synchronisationFailed(int code, String description);

	void synchronisationComplete();

	/** The stored cards changed. */
	void cardsUpdated();
}
