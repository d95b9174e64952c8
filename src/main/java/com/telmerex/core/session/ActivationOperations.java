package com.telmerex.core.session;

/**
 * Switches wallet applications on and off on one secure element technology.
 */
public interface ActivationOperations {

	/**
	 * The qualifier tells apart applications that share one walletAppId.
	 */
	void activate(String walletAppId, int qualifier);

	void deactivate(String walletAppId, int qualifier);

	/** Deactivates every application on the secure element. */
	void reset();
}
