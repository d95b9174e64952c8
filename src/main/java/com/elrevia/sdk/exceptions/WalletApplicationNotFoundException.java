/*
 * Checked exception that carries the wallet application id and integer qualifier of the lookup
 * that failed, both readable through getters by the catching code.
 */
package com.elrevia.sdk.exceptions;

public class WalletApplicationNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private String walletAppId;
	private int qualifier;

	public WalletApplicationNotFoundException(String walletAppId, int qualifier) {
		this.walletAppId = walletAppId;
		this.qualifier = qualifier;
	}

	public int getQualifier() {
		return qualifier;
	}

	public String getWalletAppId() {
		return walletAppId;
	}

}
