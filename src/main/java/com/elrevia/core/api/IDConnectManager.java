package com.elrevia.core.api;

import android.content.Intent;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;

import java.util.List;

/**
 * Main interface to the IDConnect SDK.
 * IDConnectManager is the wrapper interface to the IDConnect SDK.
 */
public interface IDConnectManager
{
	/**
	 * Registers the user with IDConnect server.
	 * This has to be done before any Credential or Wallet App may be retrieved from the server.
	 * @param subscriber The registration listener to be used to complete the operation 
     * @param properties The list of properties to be sent to the server 
     * @param publicSEID Unique ID of the Secure Element
     * @param confirmService Service supported to complete the operation
     * @throws ServerParamException
	 */
    public void registerWallet(RegistrationListener subscriber, List<Property> properties,
        String publicSEID, ConfirmationMethod confirmService) throws ServerParamException;

	/**
	 * Completes the registration of the user with the IDConnect server.
	 * @param subscriber the registration listener to return the raw server response and inform the UI of any problems.
	 * @param confirmationCode code sent back to the end user
	 * @throws ServerParamException
	 */
    public void completeRegistration(RegistrationListener subscriber, String confirmationCode) throws ServerParamException;

    /**
     * Add a card to the wallet.
     * @param subscriber
     * @param uuid
     * @throws ServerParamException
     */
    public void addApp(ConnectionListener subscriber, String uuid) throws ServerParamException;

    /**
     * Activates a card.
     * @param uuid - desired card id.
     * @param spQualifier - Service Provider Qualifier inside card.
     * @throws SeConnectionException
     * @throws WalletApplicationNotFoundException
     * @throws SETypeNotSupportedException 
     */
    public void activateCard(String uuid, int spQualifier) throws SeConnectionException,
        WalletApplicationNotFoundException, SETypeNotSupportedException;

    /**
     * Deactivates a card.
     * @param uuid - desired card id.
     * @param spQualifier - Service Provider Qualifier inside card.
     * @throws SeConnectionException
     * @throws WalletApplicationNotFoundException
     * @throws SETypeNotSupportedException 
     */
    public void deactivateCard(String uuid, int spQualifier) throws SeConnectionException,
        WalletApplicationNotFoundException, SETypeNotSupportedException;

    /**
     * Deactivates all cards.
     * @throws SeConnectionException
     */
    public void deactivateAllCards() throws SeConnectionException;

    /**
     * Removes an installed wallet app, identified by uuid and Service Provider Qualifier; the
     * result is reported through the subscriber.
     */
    public void removeApp(ConnectionListener subscriber, String uuid, int spQualifier) throws ServerParamException;

    /**
     * Sets the push token the wallet uses for push messages.
     */
    public void setGCMToken(String GCMtoken) throws IllegalArgumentException;

    /**
     * Sets the account name used in server requests.
     */
    public void setUsername(String username);

    /**
     * Sets the credential value forwarded to the wallet for server access.
     */
    public void setPassword(String password);

    /**
     * Sets the URL used to access the server.
     * @param url
     */
    public void setServerURL(String url);

    /**
     * Sets the wallet ID for use in IDConnect queries.
     * @param clientId
     */
    public void setWalletID(String clientId);

    /**
     * Gets the version of the IDConnect SDK.
     * @return  String
     */
    public String getSKDVersion();

    /**
     * Unregisters the wallet from the service.
     * @param subscriber
     * @throws ServerParamException
     */
    public void unregisterWallet(ConnectionListener subscriber) throws ServerParamException;

    /**
     * Sets a configuration parameter.
     * @param key The key of the parameter to set (see {@link com.elrevia.sdk.ble.BLEConfigParams}).
     * @param value The value of the parameter.
     * @throws SETypeNotSupportedException 
     */
    public void setConfigParam(String key, String value) throws SETypeNotSupportedException;

    /**
     * Retrieves a configuration parameter.
     * @param key - The configuration key to retrieve
     * @return The configuration value.
     */
    public String getConfigParam(String key);

    /**
     * Requests available smart phone technologies from server.
     * Listener is used to inform UI when card-specific technologies have been updated from the server
     * @param subscriber
     */
    public void requestAvailableTechnologies(TechnologiesListener subscriber);

    /**
     * Synchronises the wallet with the server.
     * @throws ServerParamException 
     * @throws UserNotRegisteredException if no user is registered
     * @throws PersistentStoreException if the store cannot be read
     */
    public void synchronize() throws ServerParamException, UserNotRegisteredException, PersistentStoreException;

    /**
     * Releases resources held by the SDK.
     */
    public void finalise();

    /**
     * Sets the plugin through which IDConnect calls reach the OS-specific BLE interfaces.
     * @param plugin
     */
    public void setBLEPlugin(SecureElement plugin);

    /**
     * Sends message to BLE Plugin.
     * @param messageTypeOfService the ID defining who must treat the message.
     * @param message The message to send to the BLE reader.
     * @throws SETypeNotSupportedException 
     */
    public void sendMessageToBleReader(int messageTypeOfService, byte[] message) throws SETypeNotSupportedException;
        
    /**
     * Handle BLE-NFC reader messages received through Push Notifications.
     * @param intent
     * @throws SETypeNotSupportedException 
     * @throws ServerParamException 
     */
    public void handlePushMessage(Intent intent) throws SETypeNotSupportedException, ServerParamException;
    
    /**
     * Returns the stored wallet applications, or null when loading fails on a server parameter
     * error.
     */
    public List<WalletApplication> getAllCards() throws PersistentStoreException, DataIncompatibleException;

    /**
     * The SDK listener made accessible to the integrating app
     * @return SdkListener
     */
    public SdkListener getSDKListener();
    
    /**
     * Gives direct access to the SDK's persistent store.
     */
    public ConnectStore getPersistentStore();
}
