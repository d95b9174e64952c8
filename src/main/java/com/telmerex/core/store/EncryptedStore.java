/*
 * Stores the SDK's records as UTF-8 text under fixed ids in one table of the platform's
 * PersistentStore. Config parameters go under keys chosen by the caller in a second table, so the
 * two key spaces never clash. Flags are kept as the text "true" or "false", lists as Gson JSON,
 * and the device id as raw bytes. Every getter reads the store again on each call, and nothing is
 * cached in fields; writing a null string deletes its record. The stored server URL is pushed to
 * the wallet client at construction and again on each saveServerURL, so the client follows the
 * stored value.
 */
package com.telmerex.core.store;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.storage.ConnectStore;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.telmerex.wallet.WalletClient;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The SDK's store: registration, tokens, the server URL, the wallet applications and their active
 * states, and config parameters. Records are kept in the platform's persistent store, so they
 * outlive the SDK instance. The server URL it holds is also the wallet client's base URL.
 */
public final class EncryptedStore implements ConnectStore {

	/**
	 * Table that holds every record of this class except the config parameters.
	 */
	private static final String TABLE = "connect";
	private static final String CONFIG_TABLE = "config";

	private static final String WALLET_INSTANCE_ID = "walletInstanceId";
	private static final String GCM_TOKEN = "gcmToken";
	private static final String GCM_UPDATE_REQUIRED = "gcmUpdateRequired";
	private static final String DEVICE_ID = "deviceId";
	private static final String USER_REGISTERED = "userRegistered";
	private static final String SERVER_URL = "serverUrl";
	private static final String WALLET_APPS = "walletApps";
	private static final String ACTIVE_APPS = "activeApps";
	private static final String CARD_STORE_INCOMPATIBLE = "cardStoreIncompatible";

	/**
	 * Gson needs these reflected generic types to rebuild the lists; with a raw List the elements
	 * would come back as Gson's own map type instead of WalletApplication.
	 */
	private static final Type APPS_TYPE = new TypeToken<List<WalletApplication>>() {}.getType();
	/**
	 * Each active application is one single-entry map from app id to qualifier, stored in JSON as
	 * for example [{"app1":2}].
	 */
	private static final Type ACTIVE_TYPE = new TypeToken<List<LinkedHashMap<String, Integer>>>() {}.getType();

	private final PersistentStore store;
	private final WalletClient walletClient;
	private final Gson gson = new Gson();

	/**
	 * @throws SeConnectionException when there is no platform, as when its licence was refused
	 */
	public EncryptedStore(Platform platform, WalletClient walletClient) throws PersistentStoreException {
		// A refused licence leaves no platform, so construction stops before any store is opened.
		if (platform == null) {
			throw new SeConnectionException(null, "No platform: the licence was refused");
		}
		// The platform must be an AndroidPlatform, because its Context opens the persistent store.
		this.store = new PersistentStore(((AndroidPlatform) platform).getContext());
		this.walletClient = walletClient;
		// Must run after store is assigned: a URL saved by an earlier instance becomes the
		// client's base URL, and with none stored the client keeps the base URL it had.
		String url = getServerURL();
		if (url != null) {
			walletClient.setBaseUrl(url);
		}
	}

	private String getString(String id) throws PersistentStoreException {
		byte[] record = store.get(TABLE, id);
		// A missing record reads as null, which the callers turn into false, an empty list or
		// null.
		return (record == null) ? null : new String(record, StandardCharsets.UTF_8);
	}

	private void putString(String id, String value) throws PersistentStoreException {
		// Null deletes the record instead of storing it, so a cleared value reads back as null,
		// not as an empty string.
		if (value == null) {
			store.remove(TABLE, id);
		} else {
			store.put(TABLE, id, value.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String getWalletInstanceId() throws PersistentStoreException {
		return getString(WALLET_INSTANCE_ID);
	}

	public void saveWalletInstanceId(String walletInstanceId) throws PersistentStoreException {
		putString(WALLET_INSTANCE_ID, walletInstanceId);
	}

	public String getGCMToken() throws PersistentStoreException {
		return getString(GCM_TOKEN);
	}

	public void saveGCMToken(String token) throws PersistentStoreException {
		putString(GCM_TOKEN, token);
	}

	public void resetGCMToken() throws PersistentStoreException {
		putString(GCM_TOKEN, null);
	}

	public boolean isGCMUpdateRequired() throws PersistentStoreException {
		// Boolean.parseBoolean gives false for null or any text but "true" (case ignored), so a
		// flag that was never saved reads as false.
		return Boolean.parseBoolean(getString(GCM_UPDATE_REQUIRED));
	}

	public void saveGCMUpdateRequired(boolean required) throws PersistentStoreException {
		putString(GCM_UPDATE_REQUIRED, String.valueOf(required));
	}

	/**
	 * Raw bytes, not UTF-8 text; null when no device id was saved.
	 */
	public byte[] getDeviceId() throws PersistentStoreException {
		return store.get(TABLE, DEVICE_ID);
	}

	public void saveDeviceId(byte[] deviceId) throws PersistentStoreException {
		store.put(TABLE, DEVICE_ID, deviceId);
	}

	@Override
	public boolean isUserRegistered() throws PersistentStoreException {
		return Boolean.parseBoolean(getString(USER_REGISTERED));
	}

	@Override
	public void saveUserRegistered(boolean registered) throws PersistentStoreException {
		putString(USER_REGISTERED, String.valueOf(registered));
	}

	public String getServerURL() throws PersistentStoreException {
		return getString(SERVER_URL);
	}

	@Override
	public void saveServerURL(String url) throws PersistentStoreException {
		putString(SERVER_URL, url);
		// The client follows the new URL at once, without a new instance.
		walletClient.setBaseUrl(url);
	}

	public boolean isCardStoreIncompatible() throws PersistentStoreException {
		return Boolean.parseBoolean(getString(CARD_STORE_INCOMPATIBLE));
	}

	public void saveCardStoreIncompatible(boolean incompatible) throws PersistentStoreException {
		putString(CARD_STORE_INCOMPATIBLE, String.valueOf(incompatible));
	}

	/**
	 * @return the stored applications, empty when none were saved
	 * @throws DataIncompatibleException when the stored applications cannot be read; the store is
	 *         then marked incompatible
	 */
	public List<WalletApplication> loadWalletApplications() throws PersistentStoreException, DataIncompatibleException {
		String json = getString(WALLET_APPS);
		try {
			// Gson returns null for a null input, which covers the case where no record exists.
			List<WalletApplication> apps = gson.fromJson(json, APPS_TYPE);
			return (apps == null) ? new ArrayList<WalletApplication>() : apps;
		} catch (JsonParseException e) {
			// The flag is saved before the exception is thrown, so a later isCardStoreIncompatible
			// call reports the unreadable data.
			saveCardStoreIncompatible(true);
			throw new DataIncompatibleException("Stored wallet applications cannot be read: " + e.getMessage());
		}
	}

	/** @param apps the applications to keep; null clears them */
	@Override
	public void saveWalletApplications(List<WalletApplication> apps) throws PersistentStoreException {
		// The whole list is rewritten each time, so saving a list drops any application not in it.
		putString(WALLET_APPS, (apps == null) ? null : gson.toJson(apps, APPS_TYPE));
	}

	@Override
	public WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier)
			throws PersistentStoreException, WalletApplicationNotFoundException, DataIncompatibleException {
		List<WalletApplication> apps = loadWalletApplications();
		if (apps != null) {
			for (WalletApplication app : apps) {
				// Both the id and the qualifier must match, and the first match in stored order is
				// returned.
				if (app.getWalletAppId().equals(walletAppId) && (app.getQualifier() == qualifier)) {
					return app;
				}
			}
		}
		throw new WalletApplicationNotFoundException(walletAppId, qualifier);
	}

	/** @return one single-pair map {walletAppId: qualifier} for each active application */
	public List<LinkedHashMap<String, Integer>> retrieveActiveWalletAppList() throws PersistentStoreException {
		// No record gives null from Gson and so an empty, modifiable list, which the save and
		// remove methods below change and write back.
		List<LinkedHashMap<String, Integer>> active = gson.fromJson(getString(ACTIVE_APPS), ACTIVE_TYPE);
		return (active == null) ? new ArrayList<LinkedHashMap<String, Integer>>() : active;
	}

	private void saveActiveWalletAppList(List<LinkedHashMap<String, Integer>> active) throws PersistentStoreException {
		putString(ACTIVE_APPS, gson.toJson(active, ACTIVE_TYPE));
	}

	/**
	 * Builds the same single-pair map that is stored, so List.contains and List.remove match by
	 * map equality: {"app1":2} equals a stored {"app1":2} but not {"app1":3}.
	 */
	private static LinkedHashMap<String, Integer> entry(String walletAppId, int qualifier) {
		LinkedHashMap<String, Integer> entry = new LinkedHashMap<String, Integer>();
		entry.put(walletAppId, qualifier);
		return entry;
	}

	public boolean isWalletAppActive(String walletAppId, int qualifier) throws PersistentStoreException {
		return retrieveActiveWalletAppList().contains(entry(walletAppId, qualifier));
	}

	@Override
	public void saveWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException {
		List<LinkedHashMap<String, Integer>> active = retrieveActiveWalletAppList();
		// A pair that is already present is neither added twice nor rewritten.
		if (!active.contains(entry(walletAppId, qualifier))) {
			active.add(entry(walletAppId, qualifier));
			saveActiveWalletAppList(active);
		}
	}

	public void removeWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException {
		List<LinkedHashMap<String, Integer>> active = retrieveActiveWalletAppList();
		// List.remove drops only the first equal pair, and the list is written back only when one
		// was found.
		if (active.remove(entry(walletAppId, qualifier))) {
			saveActiveWalletAppList(active);
		}
	}

	public void removeAllActiveWalletApplications() throws PersistentStoreException {
		// Deletes the record, so retrieveActiveWalletAppList then returns an empty list.
		putString(ACTIVE_APPS, null);
	}

	public String getConfigParam(String key) throws PersistentStoreException {
		// Reads the config table, not the connect table, so a key here never reaches a connect
		// record of the same name.
		byte[] record = store.get(CONFIG_TABLE, key);
		return (record == null) ? null : new String(record, StandardCharsets.UTF_8);
	}

	public void setConfigParam(String key, String value) throws PersistentStoreException {
		store.put(CONFIG_TABLE, key, value.getBytes(StandardCharsets.UTF_8));
	}
}
