/*
 * Declares what the app reads and writes in the SDK's persistent store: the server URL, the
 * registered flag and the wallet applications, which are found and marked active by id and
 * qualifier together.
 */
package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;

import java.util.List;

/**
 * The SDK's persistent store, as the app sees it.
 */
public interface ConnectStore {

	void saveServerURL(String url) throws PersistentStoreException;

	boolean isUserRegistered() throws PersistentStoreException;

	void saveUserRegistered(boolean registered) throws PersistentStoreException;

	/**
	 * A lookup can also fail as not found or as incompatible data.
	 */
	WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier)
			throws PersistentStoreException, WalletApplicationNotFoundException, DataIncompatibleException;

	void saveWalletApplications(List<WalletApplication> apps) throws PersistentStoreException;

	void saveWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException;
}
