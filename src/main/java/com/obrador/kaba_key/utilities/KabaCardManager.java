/*
 * Keeps one shared IDConnectManager and the user's chosen room key, which is stored in the
 * "PREFS_KABA" preferences as a wallet app ID plus an integer qualifier.
 * completeCardManagerConnection creates and configures the manager, and most other methods reach
 * it through getCardManager(). While it is null, getDeployedKeys returns an empty list and
 * getCurrentlySelectedKey returns null. Deployed keys are narrowed to parent room keys whose
 * metadata holds a String room number and a parsable checkout date that has not passed.
 * setCorrectActiveRoomKey picks the one with the earliest checkout, and the sync callbacks re-run
 * that choice when the card list changes.
 */
package com.obrador.kaba_key.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.elrevia.sdk.ble.BLEConfigParams;
import com.elrevia.sdk.ble.BLEFileSelectionModes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.obrador.kaba_key.KabaBaseActivity;
import com.obrador.kaba_key.KabaKeyApplication;
import com.obrador.kaba_key.R;
import com.obrador.kaba_key.ble.BLEDataHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KabaCardManager {
    private static final String TAG = "KABA-KEY-CARD-MANAGER";

    /**
     * Parses "checkoutdate" metadata as year-month-day, a space, then 24-hour hour:minute; a value
     * without the time part fails to parse and counts as no date.
     */
    private static final SimpleDateFormat checkoutDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA);
    private static IDConnectManager mCardManager;
    /**
     * Set by activateKey and cleared by deactivateKey, so deactivation talks to the manager only
     * after an activation.
     */
    private static boolean isKeyActive = false;
    /**
     * Number of filtered deployed keys, counted once when the manager is configured; cardsUpdated
     * does not refresh it.
     */
    private static double lastKeyCount = 0;

    private static final boolean USE_DUMMY_KEYS = false;

    public static IDConnectManager getCardManager() {
        return mCardManager;
    }
    public static void setCardManager(IDConnectManager cardManager) {
        mCardManager = cardManager;
    }

    /**
     * Releases the SDK manager if one exists and always drops the reference, so later calls see no
     * manager.
     */
    public static void finalise() {
        if(getCardManager() != null) {
            getCardManager().finalise();
        }
        setCardManager(null);
    }

    /**
     * Builds the listeners, replaces any previous manager with a new one, then configures it and
     * records how many deployed keys it holds. If creation throws SeConnectionException, no
     * manager is left referenced.
     */
    public static void completeCardManagerConnection(final KabaBaseActivity activity) {
        // BLE is the only profile requested from the SDK.
        List<ProfileIDs> profileIDs = new ArrayList<>();
        profileIDs.add(ProfileIDs.BLE);
        Context context = KabaKeyApplication.getContext();
        String walletId = context.getResources().getString(R.string.telmerex_wallet_id);

        try {
            // Each sync stage becomes an app-wide broadcast with a fixed action string, so screens
            // learn sync progress by registering receivers rather than through this class.
            SynchroniseListener synchroniseListener = new SynchroniseListener() {
                @Override
                public void synchronisationStarted() {
                    activity.sendBroadcast(new Intent("SYNC_STARTED"));
                }

                @Override
                public void synchronisationFailed(int code, String description) {
                    Log.d(TAG, "Synchronisation failed: " + description + " (" + code + ") ");
                    activity.sendBroadcast(new Intent("SYNC_FAIL"));
                }

                @Override
                public void synchronisationComplete() {
                    activity.sendBroadcast(new Intent("SYNC_COMPLETE"));
                }

                @Override
                public void cardsUpdated() {
                    // The stored selection is re-checked before SYNC_NEW_CARDS goes out, so
                    // receivers reading the active key already see the new choice.
                    checkForNewActiveKey(activity);
                    activity.sendBroadcast(new Intent("SYNC_NEW_CARDS"));
                }
            };
            BLEListener bleListener = new BLEListener() {

                @Override
                public void success() {
                    Log.d(TAG, "KabaBaseActivity: BLE Response - Success");
                }

                @Override
                public void failure(SeConnectionException e) {
                    Log.w(TAG, "KabaBaseActivity: BLE Response - Failure", e);
                }

            };
            SeUIListener seUIListener = new SeUIListener() {
                // Bluetooth state and IDC messages are handed to the activity; a file-read notice
                // is answered straight away; any other message type is ignored.
                @Override public void onReceiveMessageFromReader(int messageStateCode, byte[] message) {
                    PluginMessageTypes messageType = PluginMessageTypes.getTypeFromState(messageStateCode);
                    BLEDataHandler dataHandler;
                    switch (messageType) {
                        case BLUETOOTH_STATE:
                            activity.onReceiveBTMessageFromReader(message);
                            break;
                        case IDC_MESSAGE:
                            dataHandler = new BLEDataHandler(message);
                            activity.onReceiveIDCMessageFromReader(dataHandler);
                            break;
                        case IDC_FILE_WAS_READ:
                            try {
                                // Sends a fixed three-byte message back to the reader through the
                                // current manager.
                                getCardManager().sendMessageToBleReader(0, new byte[]{0x00, 0x01, 0x01});
                            } catch (SETypeNotSupportedException se) {
                                Log.w(TAG, "No BLE Support requested", se);
                            }
                    }
                }
            };
            // An earlier manager is finalised before the new one is created, so only one SDK
            // instance stays live.
            if(getCardManager() != null) {
                getCardManager().finalise();
                setCardManager(null);
            }
            // Uses the activity's GCM registration ID for push delivery; if creation throws
            // SeConnectionException, the reference stays null from the lines above.
            setCardManager(IDConnectFactory.createIDConnectManager(activity, synchroniseListener,
                    walletId, activity.gcmManager.getRegistrationId(), PushTypes.GCM, profileIDs, bleListener, seUIListener));

            try {
                // The server URL comes from the "kaba.server.url" system property when it is set,
                // otherwise from the default given here.
                getCardManager().getPersistentStore().saveServerURL(System.getProperty("kaba.server.url", "https://api.legicconnect.com/connect"));
                getCardManager().setUsername("YOUR_USERNAME");
                getCardManager().setPassword("YOUR_PASSWORD");

                // The file selection mode is set before the first key query; a
                // PersistentStoreException on the URL skips every step after it, including the key
                // count.
                getCardManager().setConfigParam(BLEConfigParams.FILESELECTIONMODE.getParamKey(), BLEFileSelectionModes.PRESELECT_FILE.getMode());
                List<WalletApplication> keys = getDeployedKeys(false);
                lastKeyCount = keys.size();
            } catch (PersistentStoreException e) {
                Log.w(TAG, "Issue saving new URL to persistent store", e);
            } catch (SETypeNotSupportedException se) {
                Log.w(TAG, "Issue setting config param. Se Type not supported", se);
            }

        } catch (SeConnectionException e) {
            Log.w(TAG, "Failed to initialise IDConnect SDK", e);
        }


        if (DataStore.isFirstUse(activity)) {
        }
    }

    /**
     * Returns null when nothing is stored, when the stored pair is not in the persistent store, or
     * when no manager exists, since the NullPointerException from a null manager is caught below.
     */
    private static WalletApplication getCurrentlySelectedKey(Context context) {
        WalletApplication activeWalletApplication = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("PREFS_KABA", Context.MODE_PRIVATE);
            String currentAppID = preferences.getString("PREFS_ACTIVE_APPID", null);
            // The qualifier defaults to 0 but is read only when an app ID was saved.
            int currentAppQualifier = preferences.getInt("PREFS_ACTIVE_QUAL", 0);

            if (currentAppID != null && !currentAppID.isEmpty()) {
                Log.d(TAG, "BaseActivity - getCurrentlySelectedKey: Key Found");
                activeWalletApplication = getCardManager().getPersistentStore().retrieveStoredWalletApplication(currentAppID, currentAppQualifier);
            } else {
                Log.d(TAG, "BaseActivity - getCurrentlySelectedKey: No active keys");
            }
        } catch (NullPointerException npe) {
            // Ignore this as there are currently no keys
        } catch (PersistentStoreException e) {
            Log.e(TAG, "Problem retrieving data from persistent store", e);
        } catch (WalletApplicationNotFoundException wae) {
            Log.w(TAG, "No matching WalletApplication found in persistent store", wae);
        } catch (DataIncompatibleException die)
        {
            Log.e(TAG, "Data Incompatible Exception", die);
        }

        return activeWalletApplication;
    }

    /**
     * Returns "N/A" unless the selected key passes isKeyValid, which guarantees the "roomnumber"
     * value below is a non-null String and makes the cast succeed.
     */
    public static String getCurrentlySelectedRoomNumber(Context context) {
        String activeRoomNumber = "N/A";
        WalletApplication activeWalletApplication = getCurrentlySelectedKey(context);
        if (isKeyValid(activeWalletApplication)) {
            Map<String, Object> activeKeyMetadata = activeWalletApplication.getMetadata().getCustomParameters();
            activeRoomNumber = (String) activeKeyMetadata.get("roomnumber");
        }

        return activeRoomNumber;
    }

    /**
     * A match needs both the wallet app ID and the qualifier to be equal; keyToCompare must be
     * non-null whenever a selection exists.
     */
    public static boolean isCurrentlySelectedKey(WalletApplication keyToCompare, Context context) {
        WalletApplication activeWalletApplication = getCurrentlySelectedKey(context);
        boolean isCurrentKey = false;
        if(activeWalletApplication != null) {
            boolean appIdsMatch = activeWalletApplication.getWalletAppId().equals(keyToCompare.getWalletAppId());
            boolean appQualifiersMatch = activeWalletApplication.getQualifier() == keyToCompare.getQualifier();
            isCurrentKey = (appIdsMatch && appQualifiersMatch);
        }

        return isCurrentKey;
    }

    /**
     * True only when the stored selection can still be loaded from the persistent store; expiry is
     * not checked here.
     */
    public static boolean hasCurrentlySelectedKey(Context context) {
        boolean currentlySelectedKey = false;
        WalletApplication activeWalletApplication = getCurrentlySelectedKey(context);
        if(activeWalletApplication != null) {
            currentlySelectedKey = true;
        }
        return currentlySelectedKey;
    }

    /**
     * A key is valid only if "roomnumber" is a non-null String and "checkoutdate" is a String that
     * parses; for example a checkout of "2-3" fails the parse and gives false.
     */
    private static boolean isKeyValid(WalletApplication key) {
        boolean isKeyValid = false;
        Map<String, Object> keyMetadata;

        if (key != null && key.getMetadata() != null && key.getMetadata().getCustomParameters() != null) {
            keyMetadata = key.getMetadata().getCustomParameters();
            if (keyMetadata.containsKey("roomnumber") && keyMetadata.get("roomnumber") != null) {
                if (keyMetadata.get("roomnumber") instanceof String) {
                    if (keyMetadata.containsKey("checkoutdate") && keyMetadata.get("checkoutdate") != null) {
                        if (keyMetadata.get("checkoutdate") instanceof String) {
                            Date keyCheckoutDate = getKeyCheckoutDate(key);
                            if (keyCheckoutDate != null) {
                                isKeyValid = true;
                            }
                        }
                    } else {
                        // Logged only when the room number is a String but the checkout date is
                        // missing or null.
                        Log.w("KABA-KEY", "No Checkout Date found");
                    }
                }
            } else {
                Log.w("KABA-KEY", "No Room Number found");
            }
        }
        return isKeyValid;
    }

    /**
     * Clears the old selection first, so passing null simply leaves no key selected.
     */
    public static void saveNewSelectedKey(WalletApplication standardRoomKey, Context context) {
        //Clear current active key
        clearActiveKey(context);

        //Save new key
        if (standardRoomKey != null) {
            SharedPreferences preferences = context.getSharedPreferences("PREFS_KABA", Context.MODE_PRIVATE);
            // The ID and qualifier are committed in two separate edits.
            preferences.edit().putString("PREFS_ACTIVE_APPID", standardRoomKey.getWalletAppId()).commit();
            preferences.edit().putInt("PREFS_ACTIVE_QUAL", standardRoomKey.getQualifier()).commit();
        }
    }

    /**
     * Re-selects a key when none is stored or the stored pair is no longer in the filtered
     * deployed list, for example after it expires or is removed on sync.
     */
    private static void checkForNewActiveKey(Context context) {
        if (getCardManager() != null) {
            boolean activeKeyRemoved = false;
            boolean activeKeyExists = false;
            List<WalletApplication> keys = getDeployedKeys(false);

            SharedPreferences preferences = context.getSharedPreferences("PREFS_KABA", Context.MODE_PRIVATE);
            String currentAppID = preferences.getString("PREFS_ACTIVE_APPID", null);
            int currentAppQualifier = preferences.getInt("PREFS_ACTIVE_QUAL", 0);

            if (currentAppID != null && !currentAppID.isEmpty()) {
                for (WalletApplication key : keys) {
                    if (key.getWalletAppId().equals(currentAppID) && key.getQualifier() == currentAppQualifier) {
                        activeKeyExists = true;
                    }
                }
                activeKeyRemoved = !activeKeyExists;
            } else {
                activeKeyRemoved = true;
            }

            // If no deployed key qualifies, setCorrectActiveRoomKey writes nothing and the old
            // preference values stay.
            if (activeKeyRemoved) {
                setCorrectActiveRoomKey(context);
            }
        }
    }

    /**
     * Removes both parts of the selection so getCurrentlySelectedKey reads no app ID afterwards.
     */
    private static void clearActiveKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PREFS_KABA", Context.MODE_PRIVATE);
        preferences.edit().remove("PREFS_ACTIVE_APPID").commit();
        preferences.edit().remove("PREFS_ACTIVE_QUAL").commit();
    }

    /**
     * Returns true if the current key is still unexpired; otherwise it tries to select another one
     * and returns whether one was found.
     */
    public static boolean checkForExpiredKey(Context context) {
        boolean activeRoomPass = true;
        WalletApplication currentActiveKey = getCurrentlySelectedKey(context);
        if (currentActiveKey != null) {
            //Check if the active key has expired
            if (hasCheckoutExpired(currentActiveKey)) {
                // The expired selection is cleared before re-selecting, so if no replacement
                // exists the result is no selection at all.
                clearActiveKey(context);
                activeRoomPass = setCorrectActiveRoomKey(context);
            }
        } else {
            // With no loadable selection, the stored values are not cleared first; they are only
            // overwritten if a replacement is found.
            activeRoomPass = setCorrectActiveRoomKey(context);
        }

        return activeRoomPass;
    }

    /**
     * The serverSync flag is not read; keys always come from the manager's local getAllCards, and
     * any failure or missing manager gives an empty list.
     */
    public static List<WalletApplication> getDeployedKeys(boolean serverSync) {
        List<WalletApplication> matchingKeys = new ArrayList<>();
        List<WalletApplication> allKeys;

        try {
            if (getCardManager() != null) {
                allKeys = getCardManager().getAllCards();
                matchingKeys = filterKeysForDeployedParentsOnly(allKeys);
            }
        } catch (DataIncompatibleException die) {
            Log.e(TAG, "Data Incompatible Exception - resynchronize", die);
        } catch (PersistentStoreException e) {
            Log.e(TAG, "Problem retrieving deployed keys", e);
        }
        return matchingKeys;
    }

    /**
     * Keeps a key only if it is a parent room key, has status DEPLOYED, passes isKeyValid and has
     * not passed its checkout; a null input list gives an empty result.
     */
    private static List<WalletApplication> filterKeysForDeployedParentsOnly(List<WalletApplication> completeKeyList) {
        List<WalletApplication> filteredList = new ArrayList<>();

        if (completeKeyList != null) {
            for (WalletApplication key : completeKeyList) {
                //if it is a parent
                boolean isRoomKey = true;
                // A parent ID of null, empty or the literal text "null" all mark a top-level room
                // key.
                if (key.getParentId() != null && !key.getParentId().isEmpty() &&
                        !key.getParentId().equals("null")) {
                    isRoomKey = false;
                }

                boolean isDeployed = key.getAppStatus().equals(AppStatus.DEPLOYED);

                //add to list
                if (isRoomKey && isDeployed && isKeyValid(key) && !hasCheckoutExpired(key)) {
                    filteredList.add(key);
                }
            }
        }
        return filteredList;
    }

    /**
     * The flag is set even when nothing is selected or activation throws, which lets a later
     * deactivateKey call go ahead.
     */
    public static void activateKey(Context context) {
        WalletApplication currentlySelectedKey = getCurrentlySelectedKey(context);
        if (currentlySelectedKey != null) {
            try {
                getCardManager().activateCard(currentlySelectedKey.getWalletAppId(), currentlySelectedKey.getQualifier());
            } catch (SeConnectionException sece) {
                Log.w(TAG, "Issue activating card", sece);
            } catch (WalletApplicationNotFoundException wanfe) {
                Log.w(TAG, "Cannot find WalletApplication for activation", wanfe);
            } catch (SETypeNotSupportedException setnse) {
                Log.w(TAG, "The SE Type is not supported", setnse);
            }
        }
        isKeyActive = true;
    }

    public static void deactivateKey(Context context) {
        if (isKeyActive) {
            // The selection is read before deactivateAllCards and written back after it, so the
            // chosen key survives deactivation; a null selection leaves preferences cleared.
            WalletApplication currentlySelectedKey = getCurrentlySelectedKey(context);
            getCardManager().deactivateAllCards();
            saveNewSelectedKey(currentlySelectedKey, context);
            isKeyActive = false;
        }
    }

    /**
     * Saves ten generated keys, then sets an active state for "Room 100" with qualifier 0; a store
     * failure returns without logging.
     */
    private static void saveDummyKeys() {
        try {
            getCardManager().getPersistentStore().saveWalletApplications(createDummyKeys(10));
            getCardManager().getPersistentStore().saveWalletApplicationActiveState("Room " + String.valueOf(100), 0);
        } catch (PersistentStoreException pse) {
            return;
        }
    }

    /**
     * Room numbers and checkout days step up together from 100 and 11, so i = 0 gives "Room 100"
     * checking out on day 11 and i = 1 gives "Room 101" on day 12.
     */
    private static List<WalletApplication> createDummyKeys(int numOfKeysRequired) {
        List<WalletApplication> keys = new ArrayList<>();
        int roomNumber = 100;
        int checkoutDay = 11;
        String roomNumberText;
        String checkoutDayText;
        for (int i = 0; i < numOfKeysRequired; i++) {
            roomNumberText = String.valueOf(roomNumber);
            roomNumber++;
            checkoutDayText = String.valueOf(checkoutDay);
            checkoutDay++;
            Map<String, Object> customParameters = new HashMap<>();
            WalletMetadata metadata = new WalletMetadata();
            customParameters.put("RoomNumber", roomNumberText);
            customParameters.put("CheckoutDate", "2015-12-" + checkoutDayText + " 12:01");
            metadata.setCustomParameters(customParameters);
            // The room text becomes the wallet app ID, every qualifier is 0 and every key is a
            // deployed BLE key.
            WalletApplication key = new WalletApplication("Room " + roomNumberText, "", AppStatus.DEPLOYED, "", metadata, Technologies.BLE, SeType.BLE, 0);
            keys.add(i, key);
        }

        return keys;
    }

    /**
     * Chooses the earliest-checkout key among the filtered deployed keys and stores it; the return
     * value says whether one was chosen.
     */
    public static boolean setCorrectActiveRoomKey(Context context) {
        WalletApplication standardRoomKey = null;
        boolean keyExists = false;
        Date keyCheckoutDate;
        Date firstKeyToCheckout = null;

        List<WalletApplication> currentSelectedKeys = getDeployedKeys(false);
        if (currentSelectedKeys.size() > 0) {
            // This call's result is discarded; the manager was already reached through
            // getDeployedKeys above.
            getCardManager();
            Log.d("KABA-KEY", "Setting Active Room Key");
            //check if the cards are valid still
            for (WalletApplication key : currentSelectedKeys) {
                //Check if the given key has expired
                if (!hasCheckoutExpired(key)) {
                    Log.d("KABA-KEY", "Key has not expired");
                    //Find the key with the nearest checkout
                    keyCheckoutDate = getKeyCheckoutDate(key);
                    if (firstKeyToCheckout == null) {
                        Log.d("KABA-KEY", "Setting initial key found to active");
                        //This is the first non-expired key
                        firstKeyToCheckout = keyCheckoutDate;
                        standardRoomKey = key;
                    } else {
                        Log.d("KABA-KEY", "Comparing keys");
                        // A key replaces the current pick only on a strictly earlier checkout, so
                        // with checkouts at 11:00, 09:00 and 09:00 the first 09:00 key wins and
                        // ties keep list order.
                        if (firstKeyToCheckout.after(keyCheckoutDate)) {
                            Log.d("KABA-KEY", "New key to activate");
                            //Update the active key
                            firstKeyToCheckout = keyCheckoutDate;
                            standardRoomKey = key;
                        }
                    }
                } else {
                    Log.d("KABA-KEY", "Key has expired");
                }
            }

            if (standardRoomKey != null) {
                Log.d("KABA-KEY", "CheckoutUtilities: Saving new Key");
                // Mode 0 is Context.MODE_PRIVATE, so this writes the same preference file that the
                // other methods read.
                SharedPreferences preferences = context.getSharedPreferences("PREFS_KABA", 0);
                preferences.edit().putString("PREFS_ACTIVE_APPID", standardRoomKey.getWalletAppId()).commit();
                preferences.edit().putInt("PREFS_ACTIVE_QUAL", standardRoomKey.getQualifier()).commit();
            }
        }
        if(standardRoomKey != null) {
            keyExists = true;
        }

        return keyExists;
    }

    /**
     * A missing or unparsable checkout date counts as expired, so such keys are never selected.
     */
    public static boolean hasCheckoutExpired(WalletApplication key) {
        Log.d("KABA-KEY", "Checking if key has expired");
        boolean hasExpired = false;
        Date checkoutDate = getKeyCheckoutDate(key);
        if (checkoutDate == null) {
            hasExpired = true;
        } else {
            Calendar currentCal = Calendar.getInstance();
            Date currentDate = currentCal.getTime();
            // A checkout equal to the current instant is not yet expired, since before() is
            // strict.
            hasExpired = checkoutDate.before(currentDate);
        }
        return hasExpired;
    }

    /**
     * The key itself must be non-null; only its metadata and parameter map are checked for null.
     */
    private static Date getKeyCheckoutDate(WalletApplication key) {
        // Null when the metadata, its parameter map or a String checkout date is missing.
        Object keyCheckoutDate = (key.getMetadata() == null || key.getMetadata().getCustomParameters() == null) ? null
                : key.getMetadata().getCustomParameters().get("checkoutdate");
        Date checkoutDate = null;
        try {
            if (keyCheckoutDate instanceof String) {
                // SimpleDateFormat is lenient by default, so out-of-range fields such as a month
                // of 13 roll over into a later date instead of failing.
                checkoutDate = checkoutDateFormat.parse((String) keyCheckoutDate);
            }
        } catch (ParseException e) {
            //Ignore - Key should have been sorted before this with isKeyValid
        }
        return checkoutDate;
    }

    public static double getLastKeyCount() {
        return lastKeyCount;
    }

    /**
     * The count is stored as a double, so whole key counts pass through unchanged.
     */
    public static void setLastKeyCount(double lastCount) {
        lastKeyCount = lastCount;
    }
}
