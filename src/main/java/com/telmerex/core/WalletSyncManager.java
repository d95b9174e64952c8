package com.telmerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.PlatformException;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.bleplugin.PluginConnection;
import com.telmerex.core.callback.ExchangeCallback;
import com.telmerex.core.callback.RegistrationIdListener;
import com.telmerex.core.callback.SessionListener;
import com.telmerex.core.net.TsmConnection;
import com.telmerex.core.tsm.tlv.AppInfoParser;
import com.telmerex.core.session.ActivationOperations;
import com.telmerex.core.session.ActivatorFactory;
import com.telmerex.core.session.BleActivator;
import com.telmerex.core.store.EncryptedStore;
import com.telmerex.core.task.ReaderMessageTask;
import com.telmerex.core.task.TechnologyDetectTask;
import com.telmerex.wallet.WalletClient;
import com.telmerex.wallet.callback.DeviceIdListener;
import com.telmerex.wallet.callback.InitiateRegistrationCallback;
import com.telmerex.wallet.callback.NextOperationCallback;
import com.telmerex.wallet.callback.SEDataCallback;
import com.telmerex.wallet.callback.SynchDeviceCallback;
import com.telmerex.wallet.model.Operation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>WalletSyncManager</code> is used to install, deploy and activate the available applications on the Wallet Server to 
 * the supported secure element technology on a mobile device.
 * It also provides a method to register a device with the Wallet Server in order to download its applications, <code>registerDevice</code>.
 */
public final class WalletSyncManager implements SessionListener {
	
	private static WalletSyncManager instance;
	private List<ProfileIDs> profileIds;
	private String clientId;
	private String gcmToken;
	private String userToken = null;
	private String registrationId = null;
	// First operation returned by the server in the current series of "Next Operation" calls.
	Operation nextOp;
	boolean busy = false;
	boolean syncing = false;
	private boolean exchangeActive = false;
	int retryCount = 0;
	private PushTypes pushTypes;
	// Handle to all server communications interface.
	WalletClient serverClient;
	private Context context;
	BLEListener bleListener;
	private SeUIListener seUiListener;
	SynchroniseListener synchroniseListener;
	private EncryptedStore persistentStore;
	private SecureElement secureElement;
	
	private Platform lokPlatform;
	
	private TsmConnection tsmConnection;
	
	ActivationOperations activeTechnology;
	
	/**
	 * Collects the results of one activate or deactivate request spanning one app or all children
	 * of a parent, and forwards a single outcome to the manager's bleListener.
	 */
	final class AppOperationListener implements BLEListener {

		private String key;
		private int expected;
		private int completed;
		private SeConnectionException failure;
		private int qualifier; 
		private boolean activate;
		private WalletSyncManager outer = WalletSyncManager.this;
		
		/**
		 * Swallows results of revert operations so they do not feed back into this listener or the
		 * outer listener.
		 */
		private BLEListener delegate = new BLEListener() {
			@Override
			public void success() {
			}

			@Override
			public void failure(SeConnectionException e) {
			}
		};
		
		public AppOperationListener(WalletApplication app, int qualifier, boolean activate) {
			this(app.getWalletAppId(), 1, qualifier, activate);
		}
		
		public AppOperationListener(List<WalletApplication> apps, int qualifier, boolean activate) {
			// For a group, key is the parent id taken from the first child. The list must not be
			// empty, or get(0) throws.
			this(apps.get(0).getParentId(), apps.size(), qualifier, activate);
		}
		
		private AppOperationListener(String walletAppId, int expected, int qualifier, boolean activate) {
			this.key = walletAppId;
			this.qualifier = qualifier;
			this.expected = expected;
			this.activate = activate;
			this.completed = 0;
			failure = null;
		}
		
		/**
		 * Reports once, after every expected app has reported. With expected 3, the third success
		 * or failure triggers it. On any failure, apps already processed are reverted through the
		 * no-op delegate, so the revert itself reports nothing.
		 */
		private void notifyIfComplete() {
			if (completed == expected) {
				if (failure == null) {
					outer.bleListener.success();
				} else {
					outer.bleListener.failure(failure);
					try {
						// The child list is reloaded from the store, so the apps reverted are the
						// current children of key, not necessarily the ones first started.
						final List<WalletApplication> apps = getChildApps(key);
						if (apps.size() <= 0) {
							final WalletApplication app = outer.persistentStore.retrieveStoredWalletApplication(key, qualifier);
							// The revert is the opposite operation: an activation is undone by
							// deactivating, and the reverse.
							applyToApp(app, qualifier);
						} else {
							for (final WalletApplication app : apps) {
								applyToApp(app, qualifier);
							}
						}
					} catch (Exception e) {
						//all exceptions falls through
					}
				}
			}
		}
		
		/**
		 * Reverts the operation on a given app after a failure.
		 * @throws SETypeNotSupportedException
		 * @throws WalletApplicationNotFoundException
		 */
		private void applyToApp(WalletApplication app, int qualifier) throws SETypeNotSupportedException, WalletApplicationNotFoundException {
			if (activate) {
				deactivateApplication(app, qualifier, delegate);
			} else {
				activateApplication(app, qualifier, delegate);
			}
		}
		
		@Override
		public void success() {
			completed++;
			notifyIfComplete();
		}

		@Override
		public void failure(SeConnectionException e) {
			// Only the first failure is reported
			if (failure == null) {
				failure = e;
			}
			// A failure still counts toward completion, so the group always finishes after
			// expected callbacks.
			completed++;
			notifyIfComplete();
		}
		
	}
	
	/**
	 * Handles a received intent.
	 * If the intent contains a payload it is passed to a TSM connection over the SD card secure element.
	 * Otherwise it will perform a regular sync.
	 * @param intent - an instance of <code>Intent</code> 
	 */
	public void handlePayload(Intent intent) throws SETypeNotSupportedException, ServerParamException {

		// With no payload this is a plain sync start, so synchronisationStarted fires.
		if (intent == null || !intent.hasExtra("payload")) {
			triggerSync(false);
			return;
		}

		String serverUrl = null;
		try {
			serverUrl = this.persistentStore.getServerURL();
		} catch (PersistentStoreException e) {
		}
		
		String hex = intent.getStringExtra("payload");
		
		SecureElement secureElement = getSecureElement(SeType.SDCARD, false);
		
		final boolean needWarning = intent.getBooleanExtra("APPLICATION_NOT_RUNNING", false);
		
		// The payload extra is a hex string. It is parsed here before connecting.
		final byte[] payload = ByteArray.hexStrToBytes(hex);
		final AppInfoParser info = new AppInfoParser(payload);
		
		// The connection reports back through onSessionError or onSessionFinished, which may
		// release this manager.
		tsmConnection = new TsmConnection(secureElement, this, needWarning, serverUrl, info);
		tsmConnection.connect(false);
	}

	private WalletSyncManager(Context context, SynchroniseListener lstner, String clientId, String gcmToken, PushTypes pushTypes,
			List<ProfileIDs> profileIds, BLEListener bleLstner, SeUIListener uiLstner) throws SeConnectionException {
		this.synchroniseListener = lstner;
		this.clientId = clientId;
		this.pushTypes = pushTypes;
		this.profileIds = profileIds;
		this.bleListener = bleLstner;
		this.seUiListener = uiLstner;
		
		// Only the application context is kept, so an Activity is not held beyond its lifetime.
		// The Activity itself is passed to the platform.
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			this.context = activity.getApplicationContext();
			lokPlatform = AndroidPlatform.create("96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098", activity, null);
		} else {
			this.context = context;
			lokPlatform = AndroidPlatform.create("96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098", null, context);
		}
		
		serverClient = new WalletClient(context);
		
		try {
			persistentStore = new EncryptedStore(lokPlatform, serverClient);
			this.userToken = persistentStore.getWalletInstanceId();
			this.gcmToken = persistentStore.getGCMToken();
		} catch (PersistentStoreException e) {
		}
		
		// userToken is never null after construction. An empty string stands for no stored wallet
		// instance.
		if (this.userToken == null) {
			this.userToken = "";
		}
		
		// Throws only on a null token. A first install without a token goes on without one.
		try {
			updateGcmToken(gcmToken);
		} catch (IllegalArgumentException e) {
			//This is OK to catch here.
		}
		
		// The BLE setup runs only when BLE is among the profiles. Apps saved as active are
		// activated again at startup, but only BLE ones.
		if (profileIds.contains(ProfileIDs.BLE) == true) {
			try {
				// A stored device ID is passed on to the secure element
				if (persistentStore.getDeviceId() != null) {
					String deviceId = Base64.encodeToString(persistentStore.getDeviceId(), Base64.DEFAULT);
					if (!deviceId.isEmpty()) {
						JSONObject params = new JSONObject();
						params.put("operation", "SET_DEVICE_ID");
						params.put("deviceId", deviceId);
						sendSeCommand(params);
					}
				}
				
				SecureElement secureElement = getSecureElement(SeType.BLE, false);
				if (secureElement != null) {
					activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleLstner, this);
					BleActivator activator = (BleActivator)activeTechnology;
					activator.isBluetoothSupported();
				}
				
				List<LinkedHashMap<String, Integer>> activeWalletAppEntries = persistentStore.retrieveActiveWalletAppList();
				
				if (activeWalletAppEntries != null && !activeWalletAppEntries.isEmpty()) {
					for (int i = 0; i < activeWalletAppEntries.size(); i++) {
						LinkedHashMap<String, Integer> map = activeWalletAppEntries.get(i);
						// Each stored entry is a single-pair map from wallet app id to qualifier.
						Entry<String, Integer> entry = map.entrySet().iterator().next();
						String walletAppId = entry.getKey();
						int qualifier = entry.getValue();
						try {
							WalletApplication app = persistentStore.retrieveStoredWalletApplication(walletAppId, qualifier);
							// Ensure this entry is a BLE app
							if (app.getSeType().equals(SeType.BLE)) {
								activateWalletApp(walletAppId, qualifier);
							}
						} catch (WalletApplicationNotFoundException e) {
						} catch (DataIncompatibleException e) {
						}
					}
				}
			} catch (PersistentStoreException e) {
			} catch (JSONException e) {
			} catch (SETypeNotSupportedException e) {
			}
		}
	}
	
	private SdkListener sdkListener = new SdkListener() {
		@Override
		public void sendMessageToUI(int messageType, byte[] messageData) {
			new ReaderMessageTask(seUiListener, messageType, messageData).start();
		}
		
		@Override
		public String getConfigParam(String key) {
			String value = null;
			try {
				value = persistentStore.getConfigParam(key);
			} catch (PersistentStoreException e) {
			}
			
			return value;
		}
	};
	
	public SdkListener getSdkListener() {
		return sdkListener;
	}
	
	/**
	 * Method to fetch an instance of this class. Call method <code>WalletSyncManager.initialize</code> before using this.
	 * @return instance of <code>WalletSyncManager</code> or <code>null</code> if method <code>WalletSyncManager.initialize</code> has not yet been called
	 */
	public static WalletSyncManager getInstance() {
		return instance;
	}
	
	/**
	 * Call this prior to the first call to <code>WalletSyncManager.getInstance()</code>. Does nothing if an instance already exists.
	 * @param context the Android context in which to represent
	 * @param lstner instance of <code>SynchroniseListener</code> to be notified about synchronisation events
	 * @param clientId the client ID
	 * @param gcmToken a valid Google push notification token
	 * @throws SeConnectionException - on a fatal error. 
	 */
	public static void initialize(Context context, SynchroniseListener lstner, String clientId, String gcmToken, PushTypes pushTypes,
			List<ProfileIDs> profileIds, BLEListener bleLstner, SeUIListener uiLstner) throws SeConnectionException {
		// Later calls with other arguments are ignored until release() clears instance.
		if (instance == null) {
			instance = new WalletSyncManager(context, lstner, clientId, gcmToken, pushTypes, profileIds, bleLstner, uiLstner);
		}
	}

	/**
	 * A method to register the SDK in the context of a user account
	 * @param listener
	 * @param confirmationCode
	 * @throws ServerParamException
	 */
	public void registerDevice(RegistrationListener listener, String confirmationCode) throws ServerParamException {
		final WalletSyncManager outer = this;
		
		DeviceIdListener deviceIdListener = new DeviceIdListener() {
			@Override
			public void onDeviceRegistered(boolean alreadyRegistered, byte[] deviceId) {
				try {
					try {
						// Registration clears all local app data and active states before marking
						// the user as registered.
						outer.persistentStore.removeAllActiveWalletApplications();
						outer.persistentStore.saveWalletApplications(null);							
					} catch (PersistentStoreException e) {
					}
					outer.persistentStore.saveUserRegistered(true);
					JSONObject params = new JSONObject();
					params.put("operation", "AFTER_REGISTRATION");
					outer.sendSeCommand(params);
				} catch (JSONException e) {
				} catch (PersistentStoreException e) {
				} catch (SeConnectionException e) {
				} catch (SETypeNotSupportedException e) {
				}
				// The device id is handled regardless of whether the previous step succeeded
				try {
					if (deviceId != null) {
						String encodedDeviceId = Base64.encodeToString(deviceId, Base64.DEFAULT);
						outer.persistentStore.saveDeviceId(deviceId);
						JSONObject params = new JSONObject();
						params.put("operation", "SET_DEVICE_ID");
						params.put("deviceId", encodedDeviceId);
						outer.sendSeCommand(params);
					}
				} catch (PersistentStoreException e) {	
				} catch (JSONException e) {
				} catch (SeConnectionException e) {
				} catch (SETypeNotSupportedException e) {
				}
				// Success is reported even if the store or secure element steps above failed.
				listener.success(alreadyRegistered, null);
			}
			@Override
			public void fail(int errorCode, String errorMessage) {
				listener.fail(errorCode, errorMessage);
			}
		};
		
		// The token is reloaded from the store, in case it changed since the last load.
		String token = reloadUserToken();

		serverClient.registerWallet(deviceIdListener, token, confirmationCode);
	}

	/**
	 * Method called when user registers user account.
	 * @param listener
	 * @param properties
	 * @param publicSeId
	 * @param method
	 * @param sdkVersion
	 * @throws ServerParamException
	 */
	public void registerUser(RegistrationListener listener, List<Property> properties, final String publicSeId, final ConfirmationMethod method, 
			final String sdkVersion) throws ServerParamException { 			
		
		final WalletSyncManager outer = this;
		
		InitiateRegistrationCallback operationCallback = new InitiateRegistrationCallback() {
			@Override
			public void onRegistrationInitiated(boolean alreadyRegistered, String walletInstanceId, String registrationToken) {
				try {
					outer.persistentStore.saveUserRegistered(false);
				} catch (PersistentStoreException e) {
				}
				outer.setUserToken(walletInstanceId);
				listener.success(alreadyRegistered, registrationToken);
			}
			
			@Override
			public void fail(int errorCode, String errorMessage) {
				listener.fail(errorCode, errorMessage);
			}
		};
		
		// Registration needs a base URL, user name and password. The exception records which of
		// the three were present.
		if (serverClient.getBaseUrl() == null || serverClient.getUserName() == null || serverClient.getPassword() == null) {
			throw new ServerParamException(
				serverClient.getUserName() != null, 
				serverClient.getPassword() != null, 
				serverClient.getBaseUrl() != null);
		}
		
		final List<ProfileIDs> list = new ArrayList<ProfileIDs>();

		TechnologiesListener techListener = new TechnologiesListener() {
			@Override
			public void supportedTechnologies(List<ProfileIDs> technologies) {
				for (ProfileIDs t : technologies) {
					boolean technologySupported = profileIds.contains(t);
					if (technologySupported == true) {
						list.add(t);
					}
				}
				
				try {
					// Only technologies both detected and listed in profileIds are sent.
					// registrationId is used as it stands when this runs.
					serverClient.initiateWalletRegistration(operationCallback, gcmToken, clientId, publicSeId, pushTypes, 
						registrationId, list, sdkVersion, properties, method);
				} catch (ServerParamException e) {
				}
			}
		};
		fetchTechnologies(techListener);
	}
	
	public void fetchTechnologies(TechnologiesListener techListener) {
		final WalletSyncManager outer = this;
		
		RegistrationIdListener registrationIdListener = new RegistrationIdListener() {
			@Override
			public void onRegistrationId(String regId) {
				outer.registrationId = regId;
			}
		};
		
		new TechnologyDetectTask(outer, context, techListener, bleListener, registrationIdListener, profileIds).start();
	}
	
	/**
	 * Method to unregister the device from user account.
	 * @param listener
	 * @throws ServerParamException
	 */
	public void deregisterDevice(ConnectionListener listener) throws ServerParamException {
		final WalletSyncManager outer = this;
		
		ConnectionListener connectionListener = new ConnectionListener() {
			@Override
			public void success() {
				try {
					outer.persistentStore.resetGCMToken();
				} catch (PersistentStoreException e) {
				}
				if (listener != null) {
					listener.success();
				}
			}
			
			@Override
			public void fail(int errorCode, String errorMsg) {
				if (listener != null) {
					listener.fail(errorCode, errorMsg);
				}
			}
		};
		serverClient.unregisterWallet(connectionListener, userToken);
	}
	
	/**
	 * Add an unassociated application from the server to the users wallet.
	 * @param listener
	 * @param walletAppId the application id to by added to the wallet
	 * @throws ServerParamException
	 */
	public void queryServer(final ConnectionListener listener, String walletAppId) throws ServerParamException {
		serverClient.addAppFromWallet(listener, userToken, walletAppId);
	}
	
	/**
	 * Remove an application from the users wallet on the server and clear its active state.
	 * @param listener
	 * @param walletAppId the application id to be removed from the wallet
	 * @param qualifier application qualifier
	 * @throws ServerParamException
	 */
	public void removeWalletApp(final ConnectionListener listener, final String walletAppId, final int qualifier) throws ServerParamException {
		final WalletSyncManager outer = this;
		
		ConnectionListener connectionListener = new ConnectionListener() {
			@Override
			public void fail(int errorCode, String errorMsg) {
				listener.fail(errorCode, errorMsg);
			}
			
			@Override
			public void success() {
				try {
					if (outer.persistentStore.isWalletAppActive(walletAppId, qualifier)) {
						outer.persistentStore.removeWalletApplicationActiveState(walletAppId, qualifier);
					}
				} catch (PersistentStoreException e) {
				}
				listener.success();
			}
		};
		serverClient.removeAppFromWallet(connectionListener, userToken, walletAppId, qualifier);
	}
	
	/**
	 * Method to set a server url in runtime.
	 * @param url
	 */
	public void setServerUrl(String url) {
		if (url != null) {
			serverClient.setBaseUrl(url);
			try {
				this.persistentStore.saveServerURL(url);
			} catch (PersistentStoreException e) {
			}
		}
	}
	
	public void setPassword(String password) {
		if (password != null) {
			// The password is stored as the server client's password.
			serverClient.setPassword(password);
			// Setting the credentials may allow a GCM token update deferred earlier to be sent
			// now.
			refreshGcmToken();
		}
	}
	
	public void setAccountId(String accountId) {
		if (accountId != null) {
			serverClient.setUserName(accountId);
			refreshGcmToken();
		}
	}
	
	private void refreshGcmToken() {
		try {
			if (this.persistentStore.isGCMUpdateRequired()) {
				String token = this.persistentStore.getGCMToken();
				updateGcmToken(token);
			}
		} catch (PersistentStoreException e) {
			new StringBuilder("Exception - ").append(e.getMessage());
		}
	}

	/**
	 * Get an android secure element (SD card, UICC etc).
	 * 
	 * @param ignoreProfile
	 * 		ignore technology specified in profileIds.
	 * 
	 * @return
	 * 		Android secure element interface
	 *  
	 * @throws SETypeNotSupportedException - If the requested secure element has not been declared in the ProfileIDs list. 
	 */
	public SecureElement getSecureElement(SeType type, boolean ignoreProfile) throws SETypeNotSupportedException {
		SecureElement secureElement = null;
		
		if (!ignoreProfile) {
			ProfileIDs id = null;
			switch (type) {
			case BLE:
				id = ProfileIDs.BLE;
				break;
				
			case SDCARD:
				id = ProfileIDs.SMC_DEFI;
				break;
				
			case USIM:
				id = ProfileIDs.UICC;
				break;
				
			default:
				break;
			}
			// An unmapped type leaves id null. contains(null) is then false, so the type is
			// rejected.
			if (profileIds.contains(id) == false) {
				throw new SETypeNotSupportedException(type);
			}
		}
		
		switch (type) {
		
		case BLE:
			// The BLE connection is created once and cached in this.secureElement for later calls.
			// A failed creation leaves it null, so the next call tries again.
			if (this.secureElement == null) {
				try {
					this.secureElement = new PluginConnection(context, sdkListener);
				}
				catch (SeConnectionException e) {
					//will return a null handle
					e.getMessage();
				}
			}
			secureElement = this.secureElement;
			break;
			
		case SDCARD:
		case USIM:
			// Slot indexes passed to the platform: SDCARD uses 2, USIM uses 0. The BLE case is
			// never reached inside this outer case.
			int slot = -1;
			switch (type) {
			case SDCARD:
				slot = 2;
				break;
				
			case USIM:
				slot = 0;
				break;
				
			case BLE:
				slot = 4;
				break;
				
			default:
				break;
			}
			
			// Platform errors and missing native code all give a null secure element, which
			// callers must check for.
			try {
				secureElement = lokPlatform.getSecureElement(slot);
			} catch (PlatformException e) {
			} catch (UnsatisfiedLinkError e) {
			} catch (NoClassDefFoundError e) {
				if (type == SeType.SDCARD) {
					secureElement = null;
				} else {
					secureElement = null;
				}
				
			}
			break;
			
		default:
			break;
		}
		
		return secureElement;
	}
	
	/**
	 * Activates a wallet application, or all of its child applications.
	 * 
	 * @param walletAppId
	 * 		application/technology id
	 * @param qualifier
	 *  	application qualifier
	 * @throws WalletApplicationNotFoundException
	 * @throws SETypeNotSupportedException
	 */
	public void activateWalletApp(String walletAppId, int qualifier) throws WalletApplicationNotFoundException, SETypeNotSupportedException {
		try {
			final List<WalletApplication> apps = getChildApps(walletAppId);
			if (apps.size() <= 0) {
				final WalletApplication app = persistentStore.retrieveStoredWalletApplication(walletAppId, qualifier);
				activateApplication(app, qualifier, new AppOperationListener(app, qualifier, true));
			} else {
				final AppOperationListener listener = new AppOperationListener(apps, qualifier, true);
				for (final WalletApplication app : apps) {
					activateApplication(app, qualifier,  listener);
				}
			}
		} catch (PersistentStoreException e) {
		} catch (DataIncompatibleException e) {
		}
	}
	
	/**
	 * Activate a wallet application if it is deployed.
	 * 
	 * @param app
	 * 		wallet application
	 * @param qualifier
	 *  	application qualifier
	 * @param listener
	 */
	private void activateApplication(WalletApplication app, int qualifier, BLEListener listener) throws SETypeNotSupportedException {
		// Only DEPLOYED apps are activated. Any other status is reported to the listener as a
		// failure, so a group listener waiting on it still completes.
		boolean appIsDeployed = (app.getAppStatus() == AppStatus.DEPLOYED);
		
		if (appIsDeployed) {
			SecureElement secureElement = getSecureElement(app.getSeType(), false);
			
			String technologyName = app.getTechnologyName();
			activeTechnology = ActivatorFactory.create(technologyName, secureElement, listener, this);
			String walletAppId = app.getWalletAppId();
			int appQualifier = app.getQualifier();
			activeTechnology.activate(walletAppId, appQualifier);
			
			// If we've got this far then we can write to persistent store that the app is now active.
			try {
				// The active state is saved under the qualifier passed in, while activate received
				// the app's own qualifier.
				persistentStore.saveWalletApplicationActiveState(app.getWalletAppId(), qualifier);
			} catch (PersistentStoreException e) {
			}
			
			// activeTechnology is only held for the duration of a single operation.
			activeTechnology = null;
		} else {
			listener.failure(new SeConnectionException(null, "Wallet application not deployed"));
		}
	}
	
	/**
	 * Deactivates a wallet application, or all of its child applications.
	 * 
	 * @param walletAppId
	 * 		application/technology id
	 * @param qualifier
	 *  	application qualifier
	 * @throws WalletApplicationNotFoundException
	 * @throws SETypeNotSupportedException
	 */
	public void deactivateWalletApp(String walletAppId, int qualifier) throws SETypeNotSupportedException, WalletApplicationNotFoundException {
		try {
			final List<WalletApplication> apps = getChildApps(walletAppId);
			if (apps.size() <= 0) {
				final WalletApplication app = persistentStore.retrieveStoredWalletApplication(walletAppId, qualifier);
				deactivateApplication(app, qualifier, new AppOperationListener(app, qualifier, false));
			} else {
				final AppOperationListener listener = new AppOperationListener(apps, qualifier, false);
				for (final WalletApplication app : apps) {
					deactivateApplication(app, qualifier, listener);
				}
			}
		} catch (PersistentStoreException e) {
		} catch (DataIncompatibleException e) {
		}
	}
	
	/**
	 * Deactivate an active card application.
	 * 
	 * @param app
	 * 		wallet application
	 * @param qualifier
	 *  	application qualifier
	 * @param listener
	 * @throws SETypeNotSupportedException
	 */
	public void deactivateApplication(WalletApplication app, int qualifier, BLEListener listener) throws SETypeNotSupportedException {
		SecureElement secureElement = getSecureElement(app.getSeType(), false);
		
		String technologyName = app.getTechnologyName();
		activeTechnology = ActivatorFactory.create(technologyName, secureElement, listener, this);
		String walletAppId = app.getWalletAppId();
		int appQualifier = app.getQualifier();
		activeTechnology.deactivate(walletAppId, appQualifier);
		
		// If we've got this far then we can write to persistent store that the app is now inactive.
		try {
			persistentStore.removeWalletApplicationActiveState(app.getWalletAppId(), qualifier);
		} catch (PersistentStoreException e) {
		}
		
		activeTechnology = null;
	}
	
	/**
	 * Remove all deployed and active card applications.
	 * This method does the following:
	 * <br> - Sets all application active states to inactive in persistent store
	 * <br> - Resets the SD card, SIM and BLE secure elements
	 */
	public void removeAllWalletApps() throws SeConnectionException {
		// Clear all active application references in the persistent store.
		try {
			persistentStore.removeAllActiveWalletApplications();
		} catch (PersistentStoreException e) {
		}
		
		// Reset the SD card module.
		try {
			SecureElement secureElement = getSecureElement(SeType.SDCARD, false);
			if (secureElement != null) {
				activeTechnology = ActivatorFactory.create(Technologies.ADVANT, secureElement, bleListener, this);
				activeTechnology.reset();
				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}
		
		// Reset the SIM module.
		try {
			SecureElement secureElement = getSecureElement(SeType.USIM, false);
			if (secureElement != null) {
				activeTechnology = ActivatorFactory.create(Technologies.ADVANT, secureElement, bleListener, this);
				activeTechnology.reset();
				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}
		
		// Reset the BLE secure element.
		try {
			SecureElement secureElement = getSecureElement(SeType.BLE, false);
			if (secureElement != null) {
				activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleListener, this);
				activeTechnology.reset();
				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}
	}
	
	/**
	 * Fetches a list of installed card applications and, if requested, syncs them with the server.
	 * @return a <code>List</code> of <code>WalletApplication</code>
	 */
	public List<WalletApplication> loadWalletApps(boolean triggerSync) throws PersistentStoreException, ServerParamException, DataIncompatibleException {
		List<WalletApplication> wApps = persistentStore.loadWalletApplications();
		List<WalletApplicationInfo> appInfoList = new ArrayList<WalletApplicationInfo>();
		
		// Collect the metadata of all applications that are not removed.
		if (wApps != null && !wApps.isEmpty()) {
			for (final WalletApplication app : wApps) {
				if (!app.getAppStatus().equals(AppStatus.REMOVED)) {
					appInfoList.add(app.getWalletAppInfo());
				}
			}
		}
		
		if (triggerSync) {
			syncing = true;
			syncDevice(wApps, appInfoList, true);
		} else {
			syncing = false;
		}
		
		return wApps;
	}
	
	/**
	 * Send an IDC message to the BLE secure element.
	 * 
	 * @param messageType
	 * @param messageData
	 * @throws SETypeNotSupportedException 
	 */
	public void sendIdcMessage(int messageType, byte[] messageData) throws SETypeNotSupportedException {
		SecureElement secureElement = getSecureElement(SeType.BLE, false);	
		if (secureElement != null) {
			activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleListener, this);
			BleActivator bleActivator = (BleActivator)activeTechnology;
			JSONObject params = new JSONObject();
			try {
				params.put("operation", "IDC_MESSAGE");
				params.put("code", messageType);
				params.put("data", Base64.encodeToString(messageData, Base64.DEFAULT));
			} 
			catch (JSONException e) {
				e.getMessage();
			}
			bleActivator.sendOperation(params);
		}
	}
	
	/**
	 * Sync the state of the device's secure element with the user account on the server.
	 * 
	 * @param walletApps
	 * 		list of wallet applications stored in persistent store
	 * @param walletAppInfoList
	 * 		list of application metadata sent to the wallet server
	 * @param retry
	 *  	true permits the request to be sent once more after a 401 response
	 * @throws ServerParamException
	 */
	public void syncDevice(final List<WalletApplication> walletApps, final List<WalletApplicationInfo> walletAppInfoList, final boolean retry) throws ServerParamException {
		
		final WalletSyncManager outer = this;
		
		SynchDeviceCallback operationCallback = new SynchDeviceCallback() {
			@Override
			public void onSynchronised(List<WalletApplication> newWalletAppList) {
				new StringBuilder("syncDevice success. Wallet Apps count: ").append(newWalletAppList.size());
				List<WalletApplication> finalWApps = walletApps;

				try {
					for (final WalletApplication newApp : newWalletAppList) {
						// With no stored list, the server list is taken whole and the merge loop
						// ends.
						if (finalWApps == null) {
							finalWApps = new ArrayList<WalletApplication>();
							finalWApps.addAll(newWalletAppList);
							break;
						} else {
							boolean found = false;
							// Removing an entry shifts later ones down, so i is decremented to
							// revisit the same index.
							for (int i=0; i<finalWApps.size(); i++) {
								WalletApplication app = finalWApps.get(i);
								
								// Apps are matched by wallet app id plus qualifier. The same id
								// with another qualifier is a separate entry.
								if (newApp.getWalletAppId().equals(app.getWalletAppId()) && newApp.getQualifier() == app.getQualifier()) {
									found = true;
									if (!app.equals(newApp)) {
										
										new StringBuilder("Update Metadata: Apps differ - Merging: ").append(app.getWalletAppId()).append(" Q:").append(app.getQualifier());
										
										// A REMOVED status from the server drops the local entry
										// and its active state instead of merging.
										if(newApp.getAppStatus().equals(AppStatus.REMOVED)) {
											finalWApps.remove(app);
											outer.persistentStore.removeWalletApplicationActiveState(app.getWalletAppId(), app.getQualifier());
											i--;
										} else {
											app.mergeApp(newApp);
										}
									}
								}
							}
							
							if(!found) {
								finalWApps.add(newApp);
								new StringBuilder("Update Metadata: New App found, adding: ").append(newApp.getWalletAppId()).append(" Q:").append(newApp.getQualifier());
							}
						}
					}
					
					outer.persistentStore.saveWalletApplications(finalWApps);
					
					synchroniseListener.cardsUpdated();
					// syncing must be cleared before triggerSync, which returns at once while it
					// is set.
					syncing = false;
					
					if (outer.persistentStore.isCardStoreIncompatible()) {
						outer.persistentStore.saveCardStoreIncompatible(false);
					}
					
					// A sync with the server has completed, so check Next Operation to see if another sync is necessary
					try {
						// Starts a follow-up series with retry true. The next NOP then counts as a
						// poll, not a series start.
						triggerSync(true);
					} catch (ServerParamException e) {
					}
				}
				catch (PersistentStoreException e) {
					e.getMessage();
					syncing = false;
				}
			}
			
			@Override
			public void fail(int errorCode, String errorMessage) {
				String.format("syncDevice fail. Code:%d Desc:%s ", errorCode, errorMessage);
				// On a 401 response the request is sent once more
				if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry == true) {
					try {
						syncDevice(walletApps, walletAppInfoList, !retry);
					} catch (ServerParamException e) {
						syncing = false;
					}
				} else {
					new StringBuilder("GetAlLCards failed (").append(errorCode).append(") - ").append(errorMessage);
					syncing = false;
				}
			}
		};
		
		// While this request runs, syncing stays true and blocks triggerSync. Every callback path
		// must reset it.
		serverClient.synchDeviceFromWallet(operationCallback, userToken, walletAppInfoList, retry);
	}
	
	/**
	 * Trigger a synchronisation with the server. This performs a "Next Operation" server communications call
	 * which will result in exactly one of the following operations being performed by the SDK:
	 * <br> - Sync Device
	 * <br> - Exchange Secure Element Data
	 * <br> - Nothing (idle)
	 * 
	 * @param retry
	 * 		true permits the request to be sent once more after a 401 response
	 * @throws ServerParamException 
	 */
	public void triggerSync(final boolean retry) throws ServerParamException {
		// Do not permit a sync if there is already a server communications task running, a sync 
		// that has already been started, an exchange that has already been started or if the
		// manager has been released.
		if (busy || syncing || exchangeActive || instance == null) {
			return;
		}
		
		busy = true;
		
		final WalletSyncManager outer = this;
		
		NextOperationCallback nextOpCallback = new NextOperationCallback() {
			
			@Override
			public void onNextOperation(Operation operation) {
				new StringBuilder("Next Op Success. Op Type: ").append(operation.getType());
				
				if (nextOp == null) {
					nextOp = operation;
				}
				
				// synchronisationStarted fires only for a series started with retry false.
				// Follow-up polls pass true.
				if (!retry) {
					synchroniseListener.synchronisationStarted();
				}
				
				// The series' first operation is kept in nextOp and decides the NOP branch, so it
				// must be set before this switch and cleared only when the series ends.
				switch (operation) {
				case SYNCHRONISE:
					try {
						loadWalletApps(true);
					} catch (ServerParamException e) {
						syncing = false;
					} catch (PersistentStoreException e) {
						syncing = false;
					} catch (DataIncompatibleException e) {
						syncing = false;
					}
					break;
					
				case EXCHANGE_SE_DATA:
					exchangeSeData(true);
					break;
					
				case NOP:
					// If the series started with a NOP then don't poll again
					if (nextOp.equals(Operation.NOP)) {
						synchroniseListener.synchronisationComplete();
						// Reset session cookies
						serverClient.setCookie(null);
						
						// This should reset the value for retry counters and any other stateful members.
						retryCount = 0;
						nextOp = null;
					} else if (retryCount < 4) {
						retryCount++;
						long timeToWait;
						switch (retryCount) {
						case 1:
							timeToWait = 1000;
							break;
						case 2:
							timeToWait = 2000;
							break;
						case 3:
							timeToWait = 4000;
							break;
						default:
							timeToWait = 8000;
							break;
						}
						// new Handler() binds to the calling thread's Looper, so this callback
						// must run on a thread that has one.
						Handler handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								try {
									outer.triggerSync(true);
								} catch (ServerParamException e) {
								}
							}
						};
						handler.postDelayed(runnable, timeToWait);
					}
					else {
						synchroniseListener.synchronisationComplete();
						// Reset session cookies
						serverClient.setCookie(null);
						
						// This should reset the value for retry counters and any other stateful members.
						retryCount = 0;
						nextOp = null;
					}
					
					break;
					
				default:
					break;
				}
				
				// busy is cleared only after the operation has been dispatched. syncing or
				// exchangeActive, set by that operation, then keeps later triggerSync calls out
				// until it finishes.
				busy = false;
			}
			
			@Override
			public void fail(int errorCode, String errorMessage) {
				String.format("Next Op failed. Code:%d Desc:%s", errorCode, errorMessage);
				// busy is cleared before the 401 retry, otherwise the retried triggerSync would
				// return at once.
				busy = false;
				if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry == true) {
					try {
						// A 401 retry restarts with retry false, which also fires
						// synchronisationStarted again. The 401 retry only happens while retry was
						// true.
						triggerSync(false);
					} catch (ServerParamException e) {
					}
				} else {
					new StringBuilder().append(errorMessage).append(" (").append(errorCode).append(")");
					synchroniseListener.synchronisationFailed(errorCode, errorMessage);
				}
			}
		};
		
		// Follow-up polls (retry true) send the session cookie; the first call of a series, and
		// the 401 retry, authenticate with basic auth.
		try {
			serverClient.nextOperation(nextOpCallback, userToken, retry);
		} catch (ServerParamException e) {
			busy = false;
			throw e;
		}
	}
	
	/**
	 * Update the GCM Token. 
	 * The token is sent to the server if the user is registered and credentials are set,
	 * otherwise it is stored locally.
	 * 
	 * @param gcmToken the new Google push notification token
	 * @throws IllegalArgumentException
	 */
	public void updateGcmToken(final String gcmToken) throws IllegalArgumentException {
		// A token must be provided
		if (gcmToken == null) {
			throw new IllegalArgumentException("The token must not be null. This method should only be called wih a valid token returned the GCM service.");
		} else {
			ConnectionListener connectionListener = new ConnectionListener() {
				@Override
				public void success() {
					try {
						WalletSyncManager.this.gcmToken = gcmToken;
						WalletSyncManager.this.persistentStore.saveGCMToken(gcmToken);
						WalletSyncManager.this.persistentStore.saveGCMUpdateRequired(false);
					} catch (PersistentStoreException e) {
					}
				}
				
				@Override
				public void fail(int errorCode, String errorMessage) {
					new StringBuilder().append(errorMessage).append(" (").append(errorCode).append(")");
				}
			};
			
			try {
				// Without a registered user the token is only kept locally. With a registered user
				// but missing credentials it is flagged for a later update.
				boolean userRegistered = persistentStore.isUserRegistered();
				String userId = serverClient.getUserName();
				String pw = serverClient.getPassword();
				
				if (this.gcmToken == null) { // Comms module has not been initialised with any gcm token yet
					// No need to try to update GCM token record with server if the Wallet isn't yet registered 
					if (userRegistered) {
						if ((userId != null) && (pw != null) && (!userId.isEmpty()) && (!pw.isEmpty())) { // Case where credentials have been previously set
							// this.gcmToken is only updated when the server accepts the new token,
							// in the listener above.
							serverClient.updatePushId(connectionListener, userToken, gcmToken, pushTypes);
						} else { // Case where credentials have been reset and need to be set next time
							persistentStore.saveGCMUpdateRequired(true);
							persistentStore.saveGCMToken(gcmToken);
						}
					} else {
						this.gcmToken = gcmToken;
						persistentStore.saveGCMToken(gcmToken);
					}
				} else { // Comms module has already been initialised with a gcm token
					// A token equal to the current one causes no server call.
					if (this.gcmToken.compareTo(gcmToken) == 0) { // If the token is the same then do nothing
					} else { // If the token isn't the same then update it
						if (userRegistered) {
							if ((userId != null) && (pw != null) && (!userId.isEmpty()) && (!pw.isEmpty())) { // Case where credentials have been previously set
								serverClient.updatePushId(connectionListener, userToken, gcmToken, pushTypes);
							} else { // Case where credentials have been reset and need to be set next time
								persistentStore.saveGCMUpdateRequired(true);
								persistentStore.saveGCMToken(gcmToken);
							}
						} else {
							this.gcmToken = gcmToken;
							persistentStore.saveGCMToken(gcmToken);
						}
					}
				}
			} catch (ServerParamException e) {
				new StringBuilder("ServerParamException - ").append(e.getMessage());
			} catch (PersistentStoreException e) {
			}
		}
	}

	/**
	 * Method to set the client id sent with the wallet registration.
	 * @param clientId
	 */
	public  void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Called when a TSM session fails; releases this manager if requested.
	 * Implementation for <code>SessionListener.onSessionError</code> 
	 */
	@Override
	public void onSessionError(Exception exception, boolean release) {
		if (exception != null) {
			new StringBuilder("TSM connection failure ").append(exception.toString());
		}
		if (release) {
			release();
		}
	}
	
	/**
	 * Called when a TSM session finishes; releases this manager if requested.
	 * Implementation for <code>SessionListener.onSessionFinished</code>
	 */
	@Override
	public void onSessionFinished(boolean release) {
		if (release) {
			release();
		}
	}
	
	
	/**
	 * Fetch secure element exchange data from the server and pass it to the BLE secure element.
	 * 
	 * @param retry
	 * 			true permits the request to be sent once more after a 401 response
	 */
	private void exchangeSeData(final boolean retry) {
		// exchangeActive blocks triggerSync until sendExchangeData reports success or final
		// failure.
		exchangeActive = true;
		
		final WalletSyncManager outer = this;
		SEDataCallback operationCallback = new SEDataCallback() {
			@Override
			public void onSeData(final Status status, final long apduSequenceNumber, final byte[] seData) {
				try {
					SecureElement secureElement = getSecureElement(SeType.BLE, false);
					ExchangeCallback exchangeCallback = new ExchangeCallback() {
						@Override
						public void onResponse(byte[] responseData) {
							sendExchangeData(status, apduSequenceNumber, responseData, true);
							activeTechnology = null;
						}
						@Override
						public void onError(Exception e) {
							// The exchange failed, so an empty response is sent to the server.
							new StringBuilder("sendExchangeDataFailure: ").append(e.getMessage());
							// A failed exchange still replies, with a status of -1 and a single
							// zero byte, so the server's sequence is answered.
							byte[] emptyArray = { 0x00 };
							sendExchangeData(new Status(-1,  e.getLocalizedMessage()), apduSequenceNumber, emptyArray, true);
							activeTechnology = null;
						}
					};
					activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleListener, outer);
					BleActivator bleActivator = (BleActivator)activeTechnology;
					bleActivator.sendRaw(seData, exchangeCallback);
				} catch (PlatformException e) {
					new StringBuilder("sendExchangeDataFailure: ").append(e.getMessage());
					byte[] emptyArray = { 0x00 };
					sendExchangeData(new Status(-1,  e.getLocalizedMessage()), apduSequenceNumber, emptyArray, true);
				} catch (SETypeNotSupportedException e) {
					exchangeActive = false;
				}
			}
			
			@Override
			public void fail(int errorCode, String errorMessage) {
				if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry == true) {
					exchangeSeData(!retry);
				} else {
					// Send an empty response to the server.
					new StringBuilder().append(errorMessage).append(" (").append(errorCode).append(")");
					Status status = new Status(errorCode,  errorMessage);
					// Sequence number -1 marks a reply that answers no received APDU.
					long emptySeq = -1;
					byte[] emptyArray = { 0x00 };
					sendExchangeData(status, emptySeq, emptyArray, true);
				}
			}
		};
		
		try {
			serverClient.exchangeSEData(operationCallback, userToken, retry);
		} catch (ServerParamException e) {
			exchangeActive = false;
		}
	}
	
	/**
	 * Send exchange secure element data back to the server.
	 * 
	 * @param status
	 * 		success or failure flag
	 * @param apduSequenceNumber
	 * 		message sequence number
	 * @param exchangeData
	 * 		payload
	 * @param retry
	 * 		true permits the request to be sent once more after a 401 response
	 */
	final void sendExchangeData(final Status status, final long apduSequenceNumber, final byte[] exchangeData, final boolean retry) {
		final WalletSyncManager outer = this;

		ConnectionListener exchangeComplete = new ConnectionListener() {
			@Override
			public void success() {
				// Clears the exchange flag before polling again, since triggerSync returns while
				// it is set.
				exchangeActive = false;
				
				try {
					outer.triggerSync(true);
				} catch (ServerParamException e) {
				}
			}
			
			@Override
			public void fail(int errorCode, String errorMsg) {
				if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED && retry == true) {
					sendExchangeData(status, apduSequenceNumber, exchangeData, !retry);
				} else {
					new StringBuilder().append(errorMsg).append(" (").append(errorCode).append(")");
					// After a final failure the flag is cleared but no new poll is started.
					exchangeActive = false;
				}
			}
		};
		
		try {
			serverClient.exchangeSEDataResult(exchangeComplete, apduSequenceNumber, exchangeData, retry);
		} catch (ServerParamException e) {
			exchangeActive = false;
		}
	}
	
	/**
	 * Get application children, passing in parent wallet application ID.
	 * 
	 * @param parentIdToMatch
	 * 		wallet application parent ID
	 * 
	 * @return
	 * 		List of wallet applications that have this wallet application set as their parent. If this is empty then this wallet application has no children.
	 * 
	 * @throws PersistentStoreException
	 * @throws DataIncompatibleException
	 */
	private List<WalletApplication> getChildApps(String parentIdToMatch) throws PersistentStoreException, DataIncompatibleException {
		// Children are found by parentId, so an app with no parent is never a child.
		List<WalletApplication> walletApps =  persistentStore.loadWalletApplications();
		List<WalletApplication> childApps = new ArrayList<WalletApplication>();
		
		for (final WalletApplication app : walletApps) {
			String appParentId = app.getParentId();
			if (appParentId != null) {
				if (appParentId.equals(parentIdToMatch)) {
					childApps.add(app);
				}
			}
		}
		
		return childApps;
	}
	
	public void release() {
		if (serverClient != null) {
			serverClient.release();
		}
		if(secureElement != null) {
			secureElement.release();
		}
		try {
			if (lokPlatform != null) {
				lokPlatform.shutdown();
			}
		} catch (UnsatisfiedLinkError e) {
		}
		secureElement = null;
		// After this, getInstance returns null and initialize builds a new manager.
		instance = null;
	}
	
	/**
	 * Read a generic config store param.
	 * 
	 * @param key
	 * 		parameter name
	 * @return
	 * 		parameter value
	 */
	public String readConfigParam(String key) {
		String value = null;
		try {
			value = persistentStore.getConfigParam(key);
		} catch (PersistentStoreException e) {
		}
		return value;
	}

	/**
	 * Write a generic config store param.
	 * 
	 * @param key
	 * 		parameter name
	 * @param updateValue
	 * 		parameter value
	 * @throws SETypeNotSupportedException 
	 */
	public void writeConfigParam(String key, String updateValue) throws SETypeNotSupportedException {
		boolean updateSe = false;
		try {
			String existingValue = persistentStore.getConfigParam(key);
			// The BLE secure element is told only when the value is new or changed, and only if
			// the store write did not throw first.
			if (existingValue == null) {
				updateSe = true;
				persistentStore.setConfigParam(key, updateValue);
			} else {
				if (existingValue.equals(updateValue) == false) {
					updateSe = true;
					persistentStore.setConfigParam(key, updateValue);
				}
			}
		} catch (PersistentStoreException e) {
		}
		
		if (updateSe == true) {
			SecureElement secureElement = getSecureElement(SeType.BLE, false);
			if (secureElement != null) {
				activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleListener, this);
				BleActivator bleActivator = (BleActivator)activeTechnology;
				JSONObject params = new JSONObject();
				try {
					params.put("operation", "CONFIG_PARAM_UPDATED");
					params.put(key, updateValue);
				} 
				catch (JSONException e) {
					e.getMessage();
				}
				bleActivator.sendOperation(params);
			}
		}
	}
	
	public void syncAllApps() throws PersistentStoreException, ServerParamException {
		// A full sync sends an empty app list, so the server's list replaces the local one.
		if (!syncing) {
			syncing = true;
			try {
				syncDevice(new ArrayList<WalletApplication>(), new ArrayList<WalletApplicationInfo>(), true);
			} catch (ServerParamException e) {
				syncing = false;
				throw e;
			}
		}
	}

	public void sendSeCommand(JSONObject params) throws SeConnectionException, SETypeNotSupportedException {
		SecureElement secureElement = getSecureElement(SeType.BLE, false);
		if (secureElement != null) {
			activeTechnology = ActivatorFactory.create(Technologies.BLE, secureElement, bleListener, this);
			BleActivator bleActivator = (BleActivator)activeTechnology;
			bleActivator.sendOperation(params);
		}
	}

	public EncryptedStore getPersistentStore() {
		return persistentStore;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
		try {
			persistentStore.saveWalletInstanceId(userToken);
		} catch (PersistentStoreException e) {
		}
	}
	
	private String reloadUserToken() {
		try {
			userToken = persistentStore.getWalletInstanceId();
		} catch (PersistentStoreException e) {
		}
		
		return userToken;
	}

	public void setSecureElement(SecureElement secureElement) {
		this.secureElement = secureElement;
	}
}
