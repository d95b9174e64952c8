package com.telmerex.bleplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.telmerex.ble.core.BleLibTypes;
import com.telmerex.ble.extensions.SdkListener;

import java.util.Date;
import java.util.LinkedList;

/**
 * Singleton manager class for the settings of the BLE plugin between the PluginConnection
 * and the BLE Library.
 */
public class SettingsManager {

    private final static String PREFS_DEVICE_ID = "deviceId";
    public final static String COMMUNICATION_MODE_PRESELECT_FILE = "preselected_file";
    public final static String COMMUNICATION_MODE_ALL_FILES = "all_files";
    public final static int MIN_RSSI_VALUE = -60;
    private byte[] deviceId;
    private static volatile SettingsManager _instance = null;
    private byte[] versionNumber;
    /**
     * Messages are taken out first in, first out; release sets this list to null, so queue calls
     * on the released instance would throw.
     */
    private LinkedList<byte[]> messageQueue = new LinkedList<byte[]>();
    private BLECommunicationModes communicationMode;
    private Context context;
    private SharedPreferences preferences;
    private Date lastApduTime;
    private SdkListener sdkListener;

    /**
     * Synchronized on the class, the same lock getInstance uses to create the instance.
     */
    private static synchronized void clearInstance()
    {
        _instance = null;
    }

    private SettingsManager()
    {
        super();
        String versionString = "1.0.2.0";
        String[] versionStrings = versionString.split("\\.");
        versionNumber = new byte[4];
        int maxVersionElements = 4;
        int length = versionStrings.length > maxVersionElements ? maxVersionElements : versionStrings.length;
        for (int index = 0; index < length; index++) {
            // The cast keeps only the low 8 bits, so a part above 127 shows up as a negative byte.
            versionNumber[index] = (byte) Integer.parseInt(versionStrings[index]);
        }
        communicationMode = BLECommunicationModes.BLECommunicationModeAllFiles;
    }

    /**
     * @return static instance of the SettingsManager singleton
     */
    public static SettingsManager getInstance()
    {
        if (_instance == null) {
            synchronized (SettingsManager.class) {
                if (_instance == null) {
                    _instance = new  SettingsManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Adds a message to the internal message queue.
     *
     * @param message The message which is added to the queue.
     */
    public void addMessageToQueue(final byte[] message)
    {
        messageQueue.add(message);
    }

    /**
     * Clears the message queue of all messages
     */
    public void clearMessageQueue()
    {
        messageQueue.clear();
    }

    /**
     * @return Used BLE communication mode
     */
    public BLECommunicationModes getBLECommunicationMode()
    {
        return communicationMode;
    }

    /**
     * @return context of the app
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * @return Last stored APDU time.
     */
    public Date getLastAPDUTime()
    {
        return lastApduTime;
    }

    /**
     * @return the next message from the message queue, or an empty array
     * if the queue is empty.
     */
    public  byte[] getNextMessageFromQueue()
    {
        // An empty queue gives a zero-length array, never null, so callers can tell "nothing
        // queued" apart only by length.
        if (messageQueue.size() == 0) {
            return new byte[0];
        }
        return messageQueue.removeFirst();
    }

    public SdkListener getSdkListener()
    {
        return sdkListener;
    }

    /**
     * @return A copy of the unique device id which is used as a unique identifier of the phone.
     */
    public byte[] getUniqueDeviceID()
    {
        if (deviceId == null) {
            return null;
        } else {
            // A copy is returned so callers cannot change the stored ID.
            return deviceId.clone();
        }
    }

    public byte[] getVersionNumber()
    {
        if (versionNumber == null) {
            return null;
        }
        return versionNumber.clone();
    }

    /**
     * Loads the last used unique device ID from the preferences, if one was stored.
     */
    public void loadDeviceId()
    {
        // An empty string stands for "never stored"; in that case deviceId keeps its current
        // value, which may be null.
        String lastStoredId = preferences.getString(PREFS_DEVICE_ID, "");
        if (!lastStoredId.equalsIgnoreCase("")) {
            deviceId = Base64.decode(lastStoredId, Base64.DEFAULT);
        }
    }

    /**
     * Drops the message queue and resets the singleton to uninitialized
     */
    public void release()
    {
        // Only the queue is dropped here; the next getInstance call creates a new instance with a
        // new queue and default mode.
        messageQueue = null;
        clearInstance();
    }

    /**
     * Sets the BLE communication mode according to the used enumeration.
     *
     * @param communicationMode The used communication mode which can be accessed from outside
     * @throws PluginException
     */
    public void setBLECommunicationMode(final BLECommunicationModes communicationMode) throws PluginException
    {
        this.communicationMode = communicationMode;
    }

    /**
     * Sets the BLE communication mode according to the used enumeration.
     *
     * @param communicationModeString The used communication mode as string. This string will be
     *                                transformed to an enumeration value internally.
     * @throws PluginException Is thrown if the given string is no known communication mode
     */
    public void setBLECommunicationModeAsString(final String communicationModeString) throws PluginException
    {
        // A null string is ignored and the current mode is kept; matching is case-insensitive.
        if (communicationModeString != null) {
            BLECommunicationModes communicationMode = null;
            if (communicationModeString.equalsIgnoreCase(COMMUNICATION_MODE_PRESELECT_FILE)) {
                communicationMode = BLECommunicationModes.BLECommunicationModePreselectFile;
            } else if (communicationModeString.equalsIgnoreCase(COMMUNICATION_MODE_ALL_FILES)) {
                communicationMode = BLECommunicationModes.BLECommunicationModeAllFiles;
            } else {
                throw new PluginException(-102, "CONFIG_PARAM_UPDATED: fileselectionmode is not a useful value: " + communicationModeString);
            }
            setBLECommunicationMode(communicationMode);
        }
    }

    /**
     * Stores the context of the app into the settings manager singleton.
     *
     * @param context The context of the app.
     */
    public void setContext(Context context)
    {
        this.context = context;
        // Must be called before loadDeviceId or setDeviceId, which use these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sets a new device ID and stores it in the preferences.
     *
     * @param newDeviceId The new device ID; ignored if null.
     */
    public void setDeviceId(final byte[] newDeviceId)
    {
        if (newDeviceId != null ) {
            deviceId = newDeviceId.clone();
            // apply() writes asynchronously; the in-memory copy is already updated, so reads see
            // the new ID at once.
            preferences.edit().putString(PREFS_DEVICE_ID, Base64.encodeToString(newDeviceId, Base64.DEFAULT)).apply();
        }
    }

    /**
     * Sets the submitted last APDU time to internal storage.
     * @param lastAPDUTime the last time a APDU was exchanged with the app on the phone.
     */
    public void setLastAPDUTime(final Date lastAPDUTime)
    {
        this.lastApduTime = lastAPDUTime;
    }

    /**
     * Sets the power level according to the given string.
     *
     * @param powerLevelString The given power level string matches one of the defined power
     * levels which are defined in the BLE library.
     * @throws PluginException Is thrown if the given power level is no known power level
     */
    public void setPowerLevelAsString(final String powerLevelString) throws PluginException
    {
        if (powerLevelString != null) {
            BleLibTypes.PowerLevel powerLevel = null;
            if (powerLevelString.equalsIgnoreCase("high")) {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelHigh;
            } else if (powerLevelString.equalsIgnoreCase("medium")) {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelMedium;
            } else if (powerLevelString.equalsIgnoreCase("low")) {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelLow;
            } else if (powerLevelString.equalsIgnoreCase("ultralow")) {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelUltraLow;
            } else {
                throw new PluginException(-102, "PowerLevel has an unknown value: "  + powerLevelString);
            }
            // Only a recognised name reaches the BLE library; an unknown one throws before
            // anything changes.
            BleManager.getInstance().setTxPower(powerLevel);
        }
    }

    /**
     * Sets the minimum RSSI according to the given string.
     *
     * @param rssiAsString The given RSSI as string will be transformed to an integer value.
     * @throws PluginException The RSSI value cannot be converted to an integer value.
     */
    public void setRSSIAsString(final String rssiAsString) throws PluginException
    {
        if (rssiAsString != null) {
            int rssiAsInt = 0;
            try {
                rssiAsInt = Integer.parseInt(rssiAsString);
            } catch (NumberFormatException numberFormatException) {
                // Only the text format is checked here; the integer is passed on without a range
                // check.
                throw new PluginException(-102, "RSSI cannot be converted to an integer value: " + rssiAsString);
            }
            BleManager.getInstance().setMinRssi(rssiAsInt);
        }
    }

    /** Register a reference which contains the SdkListener */
    public void setSdkListener(SdkListener sdkListener)
    {
        this.sdkListener = sdkListener;
    }

    public enum BLECommunicationModes {
        BLECommunicationModePreselectFile,
        BLECommunicationModeAllFiles
    }
}
