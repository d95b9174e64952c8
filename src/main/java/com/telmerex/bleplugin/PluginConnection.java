package com.telmerex.bleplugin;

import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.telmerex.ble.extensions.SdkListener;

public class PluginConnection implements SecureElement {

    private BleCommandHandler commandHandler;

    /**
     * The order matters: the context must be set before the device ID is loaded, because loading
     * reads the shared preferences that setContext creates.
     */
    public PluginConnection(Context context, SdkListener sdkListener) throws SeConnectionException {
        //the SettingsManager needs the context to access the shared preferences
        SettingsManager.getInstance().setContext(context);

        //load the DeviceID from the shared preferences
        SettingsManager.getInstance().loadDeviceId();

        // The listener must be registered before the config parameters below are read through it.
        SettingsManager.getInstance().setSdkListener(sdkListener);

        // initialize the storage
        FileStorage fileManager = new FileStorage();
        fileManager.initStorage();

        // initialize the BLE lib with default settings
        BleManager.getInstance().initialize();

        commandHandler = new BleCommandHandler();

        //Load the config parameters from the SDK listener and apply them into the BLE lib
        //Check if filemode exist
        try {
            // Each parameter is applied in its own try block, so a bad or missing value for one
            // leaves the others and construction unaffected.
            String res = SettingsManager.getInstance().getSdkListener().getConfigParam("fileselectionmode");
            if (res != null) {
                //apply the FileSelectionMode (BLECommunicationMode in BLE lib)
                SettingsManager.getInstance().setBLECommunicationModeAsString(res);
            } else {
                //set default FileSelectionMode
                SettingsManager.getInstance().setBLECommunicationMode(SettingsManager.BLECommunicationModes.BLECommunicationModeAllFiles);
            }
        } catch (Exception e) {
                    /* Nothing to do, if can not set the properties */
            }

        //check if RSSI exist
        try {
            // A null value from the listener leaves the current minimum RSSI in place, because
            // setRSSIAsString ignores null.
            String res = SettingsManager.getInstance().getSdkListener().getConfigParam("rssi");
//apply the RSSI into the communication mode
            SettingsManager.getInstance().setRSSIAsString(res);
        } catch (Exception e) {
                    /* Nothing to do, if can not set the properties */
            }

        //check if Powerlevel exist
        try {
            String res = SettingsManager.getInstance().getSdkListener().getConfigParam("powerlevel");
            //apply the Powerlevel into the communication mode
            SettingsManager.getInstance().setPowerLevelAsString(res);
        } catch (Exception e) {
                    /* Nothing to do, if can not set the properties */
                }
    }

    @Override
    public void open(String aid)
            throws SeConnectionException {
        //nothing to do here
    }

    @Override
    public byte[] exchange(String aid,
                           byte[] data) throws SeConnectionException {

        if (commandHandler == null) {
            // Returned when exchange is called after release has cleared the handler.
            return ResponseBuilder.errorResponse(-102);
        }
        return commandHandler.handleMessage(data);
    }

    @Override
    public void close(String aid) throws SeConnectionException {
        //nothing to do here
    }

    @Override
    public int getType() {
        //type of the plugin
        return 0;
    }

    public void registerListener(String tokenId, com.google.gson.b.h listener) {
        //nothing to do here
    }

    public void deregisterListener(String tokenId) {
        //nothing to do here
    }

    @Override
    public void enableContactlessInterface(boolean enable) throws SeConnectionException
    {
    }

    public boolean isWakeupOnEventSupported()
    {
        return false;
    }

    public boolean isCallingBackSupported()
    {
        return false;
    }

    //returning an empty byte array
    @Override
    public byte[] getSelectResponse(String aid)
    {
        return new byte[0];
    }

    @Override
    public void release() {
        // The BLE library is shut down first, then the handler, and the settings singleton is
        // reset last so the next connection builds a fresh one.
        BleManager.getInstance().shutdown();
        if (commandHandler != null) {
            commandHandler.release();
            commandHandler = null;
        }
        SettingsManager.getInstance().release();
    }

}
