/*
 * Implements IDConnectManager by passing each call to the WalletSyncManager singleton. The
 * constructor first sets up that singleton and then keeps a reference to it in the wallet field.
 * Most methods forward their arguments unchanged. synchronize picks one of three actions based on
 * the state of the persistent store. getAllCards turns a server error into a null result. finalise
 * releases the manager and clears the field, so finalise must be the last call made on an
 * instance.
 */
package com.elrevia.core;

import android.content.Context;
import android.content.Intent;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.store.EncryptedStore;

import java.util.List;

public final class IDConnectManagerImpl implements IDConnectManager
{
    /**
     * This is the only state in the class. It is set by the constructor and cleared by finalise.
     * After finalise, any method that uses it throws NullPointerException; getSKDVersion is the
     * one method that does not touch it.
     */
    private WalletSyncManager wallet;

    public IDConnectManagerImpl(Context context, SynchroniseListener listener, String walletId, String registrationId,
        PushTypes push, List<ProfileIDs> profiles, BLEListener bleListener, SeUIListener seListener)
        throws SeConnectionException {

        // initialize must run before getInstance so that the singleton exists and holds these
        // listeners and IDs. A SeConnectionException thrown here escapes the constructor, and no
        // manager is created.
        WalletSyncManager.initialize(context, listener, walletId, registrationId, push, profiles, bleListener, seListener);
        wallet = WalletSyncManager.getInstance();
    }

    @Override
    public final void registerWallet(RegistrationListener registrationListener, List<Property> properties,
        String publicSEID, ConfirmationMethod confirmationMethod) throws ServerParamException {

        // The SDK version string from getSKDVersion is sent along with the registration details,
        // so the server receives the same value the app can read.
        wallet.registerUser(registrationListener, properties, publicSEID, confirmationMethod, getSKDVersion());
    }

    @Override
    public final void completeRegistration(RegistrationListener registrationListener, String token)
        throws ServerParamException {

        wallet.registerDevice(registrationListener, token);
    }

    @Override
    public final void addApp(ConnectionListener connListener, String walletAppId) throws ServerParamException {
        wallet.queryServer(connListener, walletAppId);
    }

    @Override
    public final void activateCard(String walletAppId, int qualifier) throws SeConnectionException,
        WalletApplicationNotFoundException, SETypeNotSupportedException {

        wallet.activateWalletApp(walletAppId, qualifier);
    }

    @Override
    public final void deactivateCard(String walletAppId, int qualifier) throws SeConnectionException,
        WalletApplicationNotFoundException, SETypeNotSupportedException {

        wallet.deactivateWalletApp(walletAppId, qualifier);
    }

    @Override
    public final void deactivateAllCards() throws SeConnectionException {
        wallet.removeAllWalletApps();
    }

    @Override
    public final void removeApp(ConnectionListener connListener, String appId, int qualifier)
        throws ServerParamException {

        wallet.removeWalletApp(connListener, appId, qualifier);
    }

    @Override
    public final void setGCMToken(String gcmToken) {
        wallet.updateGcmToken(gcmToken);
    }

    @Override
    public final void setWalletID(String walletId) {
        wallet.setClientId(walletId);
    }

    @Override
    public final void setUsername(String username) {
        wallet.setAccountId(username);
    }

    @Override
    public final void setPassword(String password) {
        wallet.setPassword(password);
    }

    @Override
    public final void setServerURL(String newURL) {
        wallet.setServerUrl(newURL);
    }

    @Override
    public final String getSKDVersion() {
        // This is a fixed constant. It is the only method that works without the wallet field, so
        // it can still be called after finalise.
        return "1.13.3.0";
    }

    @Override
    public final void unregisterWallet(ConnectionListener connectionListener) throws ServerParamException {
        wallet.deregisterDevice(connectionListener);
    }

    @Override
    public final void setConfigParam(String key, String value) throws SETypeNotSupportedException {
        wallet.writeConfigParam(key, value);
    }

    @Override
    public final String getConfigParam(String key) {
        return wallet.readConfigParam(key);
    }

    @Override
    public final void requestAvailableTechnologies(TechnologiesListener technologiesListener) {
        wallet.fetchTechnologies(technologiesListener);
    }

    @Override
    public final void synchronize() throws ServerParamException, UserNotRegisteredException,
        PersistentStoreException {
        // The order of the checks matters. An incompatible card store leads to a full syncAllApps
        // even when the user is registered. Only a compatible store with a registered user
        // triggers the lighter triggerSync(false).
        EncryptedStore store = wallet.getPersistentStore();
        if (store.isCardStoreIncompatible()) {
            wallet.syncAllApps();
        } else if (store.isUserRegistered()) {
            wallet.triggerSync(false);
        } else {
            // This runs only when the store is compatible but no user is registered. The message
            // reads "Cannot complete action: synchronise".
            throw new UserNotRegisteredException("Cannot complete action: " + "synchronise");
        }
    }

    @Override
    public final void finalise() {
        // The manager is released before the reference is dropped. Clearing the field without
        // release would leave its resources held.
        wallet.release();
        wallet = null;
    }

    @Override
    public final void setBLEPlugin(SecureElement connection) {
        wallet.setSecureElement(connection);
    }

    @Override
    public final void sendMessageToBleReader(int code, byte[] data) throws SETypeNotSupportedException {
        wallet.sendIdcMessage(code, data);
    }

    @Override
    public final void handlePushMessage(Intent pushIntent) throws SETypeNotSupportedException, ServerParamException {
        wallet.handlePayload(pushIntent);
    }

  @Override
    public final List<WalletApplication> getAllCards()throws PersistentStoreException,
        DataIncompatibleException {

        // result starts as null, and only a successful load replaces it. If loadWalletApps throws
        // ServerParamException, the catch leaves result unchanged, so callers get null and not an
        // exception. PersistentStoreException and DataIncompatibleException still reach the
        // caller.
        List<WalletApplication> result = null;
        try {
            result = wallet.loadWalletApps(false);
        } catch (ServerParamException e) { }
        return result;
    }

    @Override
    public final SdkListener getSDKListener() {
        return wallet.getSdkListener();
    }

    @Override
    public final ConnectStore getPersistentStore() {
      // This returns the same EncryptedStore that synchronize inspects, passed back as the
      // ConnectStore type.
      return wallet.getPersistentStore();
    }
}
